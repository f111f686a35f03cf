/*
 * Shows a support screen with a back button and, once the store config request answers, contact
 * values, an optional intro, up to two QR images and a list of location rows. onCreate inflates
 * the layout, starts the request and passes the result to bind, or null on error. bind sets every
 * view it touches, so values from an earlier call do not remain. The focus-scale animator loaded
 * in onCreate is applied to the back button and cloned for each location row.
 */
package vn.talnevan.store.ui

import android.animation.AnimatorInflater
import android.animation.StateListAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.util.Locale
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityTechnicalSupportBinding
import vn.talnevan.store.util.GlideCmsImages

/**
 * CSKH / hotline / địa điểm — dữ liệu từ [StoreApi.getStoreConfig].
 */
class TechnicalSupportActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; the API callback and bind both read it, so it must exist
     * before the request starts.
     */
    private lateinit var binding: ActivityTechnicalSupportBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTechnicalSupportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This instance stays on the back button; bind only receives it as a template for the
        // clones it gives to location rows.
        val scale = AnimatorInflater.loadStateListAnimator(this, R.animator.tv_focus_scale)
        binding.btnTechSupportBack.stateListAnimator = scale
        binding.btnTechSupportBack.setOnClickListener { finish() }

        StoreApi.getStoreConfig { res ->
            // Destroyed without finishing means recreated: the new instance asks again.
            if (isFinishing || isDestroyed) return@getStoreConfig
            // Progress is swapped for content on both success and error, so the screen never stays
            // on the spinner once an answer arrives.
            binding.techSupportProgress.visibility = View.GONE
            binding.techSupportScroll.visibility = View.VISIBLE
            val cfg = when (res) {
                is LoadResult.Ok -> res.value
                is LoadResult.Err -> {
                    Toast.makeText(this, R.string.tech_support_load_error, Toast.LENGTH_LONG).show()
                    // A null config still goes through bind, which then shows the default contact
                    // values and hides the intro, QR images and locations.
                    null
                }
            }
            bind(cfg, scale)
            // Posted, so the focus request runs on a later message-loop pass, after the view
            // changes bind just made.
            binding.btnTechSupportBack.post {
                binding.btnTechSupportBack.requestFocus()
            }
        }
    }

    private fun bind(cfg: StoreApi.StoreConfigData?, scale: StateListAnimator) {
        val support = cfg?.support
        // Blank values also fall back: a zalo of "  " trims to "", takeUnless turns it into null,
        // and the default string is used. A null support object gives both defaults.
        val zaloText = support?.zalo?.trim().takeUnless { it.isNullOrEmpty() }
            ?: getString(R.string.support_default_zalo)
        val hotlineText = support?.hotline?.trim().takeUnless { it.isNullOrEmpty() }
            ?: getString(R.string.support_default_hotline)

        binding.techSupportZaloValue.text = zaloText
        binding.techSupportHotlineValue.text = hotlineText

        support?.intro?.trim()?.takeIf { it.isNotEmpty() }?.let { intro ->
            binding.techSupportIntro.visibility = View.VISIBLE
            binding.techSupportIntro.text = intro
        } ?: run {
            // The text is cleared as well as hidden, so a second bind with no intro leaves no old
            // text.
            binding.techSupportIntro.visibility = View.GONE
            binding.techSupportIntro.text = ""
        }

        val qrUrl = support?.qrImageUrl?.trim()?.takeIf { it.isNotEmpty() }
        val guideQrUrl = support?.guideQrImageUrl?.trim()?.takeIf { it.isNotEmpty() }
        // The support QR section and its column both follow qrUrl, while the guide row follows
        // only guideQrUrl, so the guide QR can show without the support QR.
        val hasSupportQr = qrUrl != null
        binding.techSupportQrSupportSection.visibility = if (hasSupportQr) View.VISIBLE else View.GONE
        binding.techSupportQrColumn.visibility = if (hasSupportQr) View.VISIBLE else View.GONE
        binding.techSupportGuideQrRow.visibility =
            if (guideQrUrl != null) View.VISIBLE else View.GONE
        qrUrl?.let { url ->
            Glide.with(this).load(url).apply(GlideCmsImages.optionsMax1080p).fitCenter()
                .into(binding.techSupportQr)
        } ?: run {
            // Clearing the drawable keeps a QR from an earlier bind from staying on screen.
            binding.techSupportQr.setImageDrawable(null)
        }
        guideQrUrl?.let { url ->
            Glide.with(this).load(url).apply(GlideCmsImages.optionsMax1080p).fitCenter()
                .into(binding.techSupportQrGuide)
        } ?: run {
            binding.techSupportQrGuide.setImageDrawable(null)
        }

        // Locations with a null or blank address are dropped here, which is what makes the
        // non-null assertion on address below hold.
        val locations = support?.locations?.filter { !it.address.isNullOrBlank() } ?: emptyList()
        // Old rows are removed before new ones are added, so repeated binds do not duplicate
        // locations.
        binding.techSupportLocationsContainer.removeAllViews()
        if (locations.isEmpty()) {
            binding.techSupportLocationsHeading.visibility = View.GONE
        } else {
            binding.techSupportLocationsHeading.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(this)
            locations.forEachIndexed { index, loc ->
                val row = inflater.inflate(
                    R.layout.item_tech_support_location,
                    binding.techSupportLocationsContainer,
                    false,
                )
                // Each row gets its own copy: an animator has one target view.
                row.stateListAnimator = scale.clone()
                val badge = row.findViewById<TextView>(R.id.location_kind_badge)
                val labelTv = row.findViewById<TextView>(R.id.location_label)
                val addrTv = row.findViewById<TextView>(R.id.location_address)
                val divider = row.findViewById<View>(R.id.location_bottom_divider)
                // Every row except the last shows a divider: with three locations, indexes 0 and 1
                // show it and index 2 hides it.
                divider.visibility = if (index < locations.lastIndex) View.VISIBLE else View.GONE
                // Matched after trimming and lowercasing, so " Warranty " counts as warranty; null
                // or any other value, such as "shop", gets the store label.
                val kindLabel = when (loc.kind?.trim()?.lowercase(Locale.ROOT)) {
                    "warranty" -> getString(R.string.tech_support_kind_warranty)
                    "both" -> getString(R.string.tech_support_kind_both)
                    else -> getString(R.string.tech_support_kind_store)
                }
                badge.text = kindLabel
                loc.label?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    labelTv.visibility = View.VISIBLE
                    labelTv.text = it
                } ?: run {
                    labelTv.visibility = View.GONE
                    labelTv.text = ""
                }
                addrTv.text = loc.address!!.trim()
                binding.techSupportLocationsContainer.addView(row)
                // Scale from the left edge once the row has been laid out
                row.post {
                    row.post {
                        // A zero height after both posts leaves the pivot at its default.
                        if (row.height > 0) {
                            row.pivotX = 0f
                            row.pivotY = row.height / 2f
                        }
                    }
                }
            }
        }
    }
}
