/*
 * Backs an app detail screen with two horizontal rows, one of related app cards and one of
 * screenshots, plus helpers that unpack a downloaded zip archive and list its APK files. In the
 * rows, the first and last items point their outer focus direction back at themselves, so D-pad
 * focus stops at the row edges. A focused screenshot scrolls its row and then asks the activity to
 * center that row vertically. The extraction helper writes to a fresh timestamped folder next to
 * the archive, and the APK collector reads that folder back in install order.
 */
package vn.talnevan.store.ui

import android.animation.AnimatorInflater
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.presenter.AppCardPresenter
import vn.talnevan.store.util.GlideCmsImages
import java.io.File
import java.util.zip.ZipFile

class AppDetailActivity : AppCompatActivity() {

    private enum class StoreDetailPhase { Idle, Downloading, Installing }

    internal class RelatedAppsAdapter(
        private val activity: AppDetailActivity,
        private val apps: List<StoreApp>,
        private val onItemClick: (StoreApp) -> Unit,
    ) : RecyclerView.Adapter<RelatedAppsAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val ctx = parent.context
            val v = LayoutInflater.from(ctx).inflate(R.layout.item_app_card, parent, false)
            /**
             * The focus wiring in onBindViewHolder names this view's own id, so every card needs a
             * real id, not NO_ID.
             */
            if (v.id == View.NO_ID) {
                v.id = View.generateViewId()
            }
            val gap = ctx.resources.getDimensionPixelSize(R.dimen.detail_related_card_gap)
            val lp = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = gap }
            v.layoutParams = lp
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = apps[position]
            val marginEndPx = holder.itemView.resources.getDimensionPixelSize(R.dimen.detail_related_card_gap)
            (holder.itemView.layoutParams as RecyclerView.LayoutParams).marginEnd =
                if (position == apps.lastIndex) 0 else marginEndPx
            AppCardPresenter.bind(holder.itemView, app)
            holder.itemView.setOnClickListener { onItemClick(app) }
            val lastIdx = apps.lastIndex
            // A self-pointing id keeps focus on the edge card. NO_ID leaves the default focus
            // search in place for inner cards.
            holder.itemView.nextFocusLeftId = if (position == 0) holder.itemView.id else View.NO_ID
            holder.itemView.nextFocusRightId = if (position == lastIdx) holder.itemView.id else View.NO_ID
        }

        override fun onViewRecycled(holder: Holder) {
            // Card bindings are released here before the holder is reused for another app.
            AppCardPresenter.unbindCardView(holder.itemView)
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = apps.size
    }

    private class ScreenshotsAdapter(
        private val activity: AppDetailActivity,
        private val urls: List<String>,
        private val recycler: RecyclerView,
    ) : RecyclerView.Adapter<ScreenshotsAdapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.screenshot_image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_detail_screenshot, parent, false)
            if (v.id == View.NO_ID) {
                v.id = View.generateViewId()
            }
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            Glide.with(activity).load(urls[position])
                .apply(GlideCmsImages.optionsMax1080p)
                .centerCrop()
                .into(holder.image)
            holder.itemView.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                activity,
                R.animator.tv_focus_scale,
            )
            // Width and height are zero until layout, so the pivot is set after layout and the
            // focus scale animation grows from the center.
            holder.itemView.post {
                val iv = holder.itemView
                iv.pivotX = iv.width / 2f
                iv.pivotY = iv.height / 2f
            }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The position is read when the event fires, not captured at bind time,
                    // because the item may have moved since it was bound.
                    val pos = holder.bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        recycler.smoothScrollToPosition(pos)
                    }
                    // Centering waits a frame for the row to start scrolling and is skipped once
                    // the activity is finishing.
                    recycler.post {
                        if (!activity.isFinishing) {
                            activity.scrollDetailMediaRowToVerticalCenter()
                        }
                    }
                }
            }
            holder.itemView.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // The viewer gets the whole URL list and the tapped index.
                    ScreenshotViewerActivity.start(activity, urls.toTypedArray(), pos)
                }
            }
            val lastIdx = urls.lastIndex
            holder.itemView.nextFocusLeftId = if (position == 0) holder.itemView.id else View.NO_ID
            holder.itemView.nextFocusRightId = if (position == lastIdx) holder.itemView.id else View.NO_ID
        }

        override fun getItemCount(): Int = urls.size
    }

    companion object {
        private const val TAG = "AppDetailActivity"
    }

    private fun extractZipArchiveToDirectory(zipFile: File): File? {
        val parent = zipFile.parentFile ?: return null
        // A millisecond timestamp gives each extraction its own folder next to the archive.
        val outDir = File(parent, "xapk_extract_${System.currentTimeMillis()}")
        if (!outDir.isDirectory && !outDir.mkdirs()) return null
        // The trailing separator stops a sibling folder whose name starts the same from passing
        // the prefix check.
        val rootPrefix = outDir.canonicalPath + File.separator
        return try {
            ZipFile(zipFile).use { zip ->
                for (entry in zip.entries()) {
                    if (entry.isDirectory) continue
                    // Backslashes become forward slashes and leading slashes are stripped, so
                    // absolute or Windows-style names land inside outDir.
                    val rel = entry.name.replace('\\', '/').trimStart('/')
                    if (rel.isEmpty()) continue
                    val out = File(outDir, rel)
                    val canon = out.canonicalPath
                    // Reject entries that would resolve outside the extraction directory.
                    if (!canon.startsWith(rootPrefix)) {
                        Log.w(TAG, "Zip entry escapes extract dir: $rel")
                        // Throwing aborts the loop. The catch below then deletes everything
                        // written so far and returns null, so a caller never sees a half-extracted
                        // folder.
                        throw SecurityException("zip-slip:$rel")
                    }
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        out.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
            outDir
        } catch (e: Exception) {
            Log.w(TAG, "extractZipArchiveToDirectory", e)
            outDir.deleteRecursively()
            null
        }
    }

    /**
     * Walks subfolders too. Sorting on false before true puts base.apk first, matched in any case,
     * and the rest follow by lowercase name: config.b.apk, Base.apk, A.apk gives Base.apk, A.apk,
     * config.b.apk.
     */
    private fun collectSplitApksFromDirectory(dir: File): List<File> =
        dir.walkTopDown()
            .filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
            .sortedWith(
                compareBy(
                    { !it.name.equals("base.apk", ignoreCase = true) },
                    { it.name.lowercase() },
                ),
            )
            .toList()

    /**
     * Rounds to the nearest percent and caps the result at 99. For example, 995 of 1000 gives
     * (99500 + 500) / 1000 = 100, which shows as 99. An unknown or zero length shows 0.
     */
    fun downloadPercentShown(totalRead: Long, contentLength: Long): Int {
        if (contentLength <= 0L) return 0
        val pct = ((totalRead * 100L + contentLength / 2L) / contentLength).toInt()
        return pct.coerceIn(0, 99)
    }

    fun formatSize(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        // 1,572,864 bytes gives 1.50 MB. The default locale decides the decimal separator.
        return "%.2f MB".format(bytes / 1_048_576.0)
    }

    private fun updateApp(detail: StoreApi.AppDetail) {
        // Updating passes the same detail straight to the install path.
        installApp(detail)
    }
}
