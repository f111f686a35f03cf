/*
 * Leanback presenter for store app cards that fills a title, a version and status subtitle, a
 * cover and an icon from a StoreApp. The status compares the installed build with the store build
 * through StoreVsInstalledVersion. It falls back to the category name when the package is not
 * installed. Images load through Glide with placeholders. Unbinding clears both image requests and
 * hides the subtitle, so a recycled card shows no stale content. bind and unbindCardView live in
 * the companion, so they work on any view that has the same ids.
 */
package vn.talnevan.store.presenter

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide

import vn.talnevan.store.R
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.util.GlideCmsImages
import vn.talnevan.store.util.StoreVsInstalledVersion

class AppCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_app_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        if (item == null) return
        // Any non-null item must be a StoreApp, or this cast throws ClassCastException.
        bind(viewHolder.view, item as StoreApp)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        unbindCardView(viewHolder.view)
    }

    companion object {
        fun bind(cardView: View, app: StoreApp) {
            val cover = cardView.findViewById<ImageView>(R.id.card_cover)
            val icon = cardView.findViewById<ImageView>(R.id.card_icon)
            val title = cardView.findViewById<TextView>(R.id.card_title)
            val subtitle = cardView.findViewById<TextView>(R.id.card_subtitle)
            title.text = app.name
            cardView.contentDescription = app.name

            val ctx = cardView.context
            val pm = ctx.packageManager
            // A missing store versionCode is compared as 0.
            val storeVer = app.versionCode ?: 0L
            val status: String = try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which lands in the catch below.
                val pi = pm.getPackageInfo(app.package_name, 0)
                val installedVer =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
                val installedName = pi.versionName
                if (StoreVsInstalledVersion.storeOffersNewerBuild(
                        installedVer,
                        storeVer,
                        installedName,
                        app.versionName,
                    )
                ) {
                    ctx.getString(R.string.card_has_update)
                } else {
                    ctx.getString(R.string.card_installed)
                }
            } catch (_: Exception) {
                // Not installed: show the category name instead
                app.category?.name ?: ctx.getString(R.string.store_free)
            }
            // Example: " 1.2 " becomes "v1.2", "V2" stays "V2", and a null or blank versionName
            // gives no label.
            val storeVerLabel = app.versionName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
                if (s.startsWith("v", ignoreCase = true)) s else "v$s"
            }
            // Example: "v1.2 · " followed by the status text. An empty status, such as an empty
            // category name, leaves only the label.
            val line2 = when {
                storeVerLabel != null && status.isNotEmpty() -> "$storeVerLabel · $status"
                storeVerLabel != null -> storeVerLabel
                else -> status
            }
            subtitle.text = line2
            // This must be set on every bind because unbindCardView sets it to GONE.
            subtitle.visibility = View.VISIBLE
            val iconUrl =
                app.icon?.takeIf { it.isNotBlank() }
            // The cover is null only when both the cover and the icon are missing or blank.
            val coverUrl = app.cover?.takeIf { it.isNotBlank() } ?: iconUrl

            // ── Cover / banner, falling back to the icon URL ──
            if (coverUrl != null) {
                Glide.with(ctx)
                    .load(coverUrl)
                    .centerCrop()
                    .placeholder(R.color.tool_card_bg)
                    .error(R.color.tool_card_bg)
                    .into(cover)
            } else {
                Glide.with(ctx).load(R.drawable.default_app_icon).centerCrop().into(cover)
            }

            // ── App icon ──
            if (iconUrl != null) {
                Glide.with(ctx)
                    .load(iconUrl)
                    .apply(GlideCmsImages.optionsAppCardIcon)
                    .fitCenter()
                    .placeholder(R.drawable.default_app_icon)
                    .error(R.drawable.default_app_icon)
                    .into(icon)
            } else {
                Glide.with(ctx).load(R.drawable.default_app_icon).fitCenter().into(icon)
            }
        }

        fun unbindCardView(cardView: View) {
            // The application context avoids Glide's checks on a destroyed Activity. If clear
            // still throws, the drawable is dropped directly.
            val ctx = cardView.context.applicationContext
            (cardView.findViewById<ImageView>(R.id.card_cover))?.let { img ->
                runCatching { Glide.with(ctx).clear(img) }.onFailure {
                    img.setImageDrawable(null)
                }
            }
            (cardView.findViewById<ImageView>(R.id.card_icon))?.let { img ->
                runCatching { Glide.with(ctx).clear(img) }.onFailure {
                    img.setImageDrawable(null)
                }
            }
            (cardView.findViewById<TextView>(R.id.card_subtitle))?.visibility = View.GONE
        }
    }
}
