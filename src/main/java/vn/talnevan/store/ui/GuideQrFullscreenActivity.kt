/*
 * Shows a fullscreen guide QR image taken from the store config, with staged fade and scale
 * entrance animations and a looping scan-line animation. onCreate inflates the layout, wires the
 * close button, then asks StoreApi for the config. An Ok result with a non-blank guide URL reveals
 * the content, starts the text and panel fades, schedules the scan line and hands the URL to
 * Glide, whose listener reveals the image card and close button once the image is ready. A missing
 * URL, an Err result or a failed image load shows a toast and finishes. scanLineAnimator is the
 * only animator kept in a field, so onDestroy cancels it.
 */
package vn.talnevan.store.ui

import android.animation.AnimatorInflater
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityGuideQrFullscreenBinding
import vn.talnevan.store.util.GlideCmsImages

class GuideQrFullscreenActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGuideQrFullscreenBinding
    /**
     * Holds the infinite scan-line animator so a restart or onDestroy can cancel it; it is null
     * before the first start and after destroy.
     */
    private var scanLineAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGuideQrFullscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Attaches the state-list animator from R.animator.tv_focus_scale, so the close button's
        // appearance follows its view state.
        binding.guideQrClose.stateListAnimator =
            AnimatorInflater.loadStateListAnimator(this, R.animator.tv_focus_scale)
        binding.guideQrClose.setOnClickListener { finish() }

        // The callback can arrive after the user has left or the screen was recreated; returning
        // early when finishing or destroyed avoids toasts, view changes and image loads there.
        StoreApi.getStoreConfig { res ->
            if (isFinishing || isDestroyed) return@getStoreConfig
            when (res) {
                is LoadResult.Ok -> {
                    // A null config, support section or URL, or a URL that is only whitespace, all
                    // end up null here; for example "  " trims to "" and takeIf turns it into
                    // null.
                    val url = res.value?.support?.guideQrImageUrl?.trim()?.takeIf { it.isNotEmpty() }
                    if (url == null) {
                        binding.guideQrProgress.visibility = View.GONE
                        Toast.makeText(this, R.string.guide_qr_missing, Toast.LENGTH_LONG).show()
                        finish()
                        return@getStoreConfig
                    }
                    binding.guideQrProgress.visibility = View.GONE
                    binding.guideQrContent.visibility = View.VISIBLE
                    binding.guideQrRightPanel.visibility = View.VISIBLE
                    // Title, instruction, panel and card start fully transparent, and the card
                    // starts at 88% size, so the animations below have a starting point; the card
                    // stays hidden until the image is ready.
                    binding.guideQrTitle.alpha = 0f
                    binding.guideQrInstruction.alpha = 0f
                    binding.guideQrRightPanel.alpha = 0f
                    binding.guideQrCard.alpha = 0f
                    binding.guideQrCard.scaleX = 0.88f
                    binding.guideQrCard.scaleY = 0.88f
                    // Staggered fades: the title runs from 0 ms for 280 ms, the instruction from
                    // 90 ms (ending at 430 ms) and the panel from 120 ms (ending at 500 ms).
                    binding.guideQrTitle.animate().alpha(1f).setDuration(280).setInterpolator(DecelerateInterpolator()).start()
                    binding.guideQrInstruction.animate().alpha(1f).setStartDelay(90).setDuration(340).setInterpolator(DecelerateInterpolator()).start()
                    binding.guideQrRightPanel.animate().alpha(1f).setStartDelay(120).setDuration(380).setInterpolator(DecelerateInterpolator()).start()
                    // Posting defers the loop until the container has been laid out after becoming
                    // visible, so its height is known; startScanLineLoop posts once more before
                    // measuring.
                    binding.guideIllustrationInner.post { startScanLineLoop() }
                    Glide.with(this)
                        .load(url)
                        .apply(GlideCmsImages.optionsMax1080p)
                        // fitCenter giữ toàn bộ vùng ảnh (không crop).
                        .fitCenter()
                        .listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
                            // Returning true marks the failure as handled, so Glide does not pass
                            // it on to the target; the screen closes with a toast instead.
                            override fun onLoadFailed(
                                e: com.bumptech.glide.load.engine.GlideException?,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Toast.makeText(this@GuideQrFullscreenActivity, R.string.tech_support_load_error, Toast.LENGTH_LONG).show()
                                finish()
                                return true
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: com.bumptech.glide.request.target.Target<Drawable>?,
                                dataSource: com.bumptech.glide.load.DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                // The pivot is set inside post so the card's measured size is
                                // used; the card then grows from 0.88 to 1 around its centre over
                                // 420 ms, with a hardware layer during the animation.
                                binding.guideQrCard.post {
                                    binding.guideQrCard.pivotX = binding.guideQrCard.width / 2f
                                    binding.guideQrCard.pivotY = binding.guideQrCard.height / 2f
                                    binding.guideQrCard.animate()
                                        .alpha(1f)
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .setDuration(420)
                                        .setInterpolator(DecelerateInterpolator())
                                        .withLayer()
                                        .start()
                                }
                                // The close button is made visible only once the image is ready;
                                // focus is requested in a post so the newly visible button can
                                // take it after layout.
                                binding.guideQrClose.visibility = View.VISIBLE
                                binding.guideQrClose.post { binding.guideQrClose.requestFocus() }
                                // Returning false lets Glide go on to set the drawable into
                                // guideQrImage.
                                return false
                            }
                        })
                        .into(binding.guideQrImage)
                }
                is LoadResult.Err -> {
                    binding.guideQrProgress.visibility = View.GONE
                    Toast.makeText(this, R.string.tech_support_load_error, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    private fun startScanLineLoop() {
        val line = binding.guideScanLine
        val container = binding.guideIllustrationInner
        container.post {
            // Cancels any earlier loop so that repeated calls leave only one animator running.
            scanLineAnimator?.cancel()
            line.translationY = 0f
            // The travel distance leaves 12 px at the bottom and never drops below 12; for example
            // a 300 px container with a 4 px line gives 284, while a 20 px container gives 4,
            // which is raised to 12.
            val height = (container.height - line.height - 12).coerceAtLeast(12).toFloat()
            scanLineAnimator = ObjectAnimator.ofFloat(line, View.TRANSLATION_Y, 0f, height).apply {
                duration = 1500L
                repeatCount = ObjectAnimator.INFINITE
                // INFINITE with REVERSE makes each 1500 ms pass alternate down and up at constant
                // speed.
                repeatMode = ObjectAnimator.REVERSE
                interpolator = LinearInterpolator()
                start()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops the infinite animator from driving the line view after the
        // activity is destroyed.
        scanLineAnimator?.cancel()
        scanLineAnimator = null
        super.onDestroy()
    }

    companion object {
        const val MENU_TYPE = "guide_qr_fullscreen"
    }
}
