/*
 * Displays one screenshot at a time from a list of image URLs passed in the launching intent, with
 * D-pad left and right paging. start() rejects an empty list and clamps the index before
 * launching. onCreate reads the extras again, finishes on an empty list and clamps the index, then
 * loadIndex loads the current URL through Glide and updates the counter. onKeyDown moves the index
 * by one within bounds and reloads; other keys, and moves past either end, go to the default
 * handling.
 */
package vn.talnevan.store.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import vn.talnevan.store.R
import vn.talnevan.store.databinding.ActivityScreenshotViewerBinding
import vn.talnevan.store.util.GlideCmsImages

class ScreenshotViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScreenshotViewerBinding
    /**
     * Set in onCreate from the intent; it is non-empty whenever onCreate gets past the empty
     * check.
     */
    private lateinit var urls: Array<String>
    private var index: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScreenshotViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        urls = intent.getStringArrayExtra(EXTRA_URLS) ?: emptyArray()
        // Negative indices become 0 here; indices that are too large are cut to the last index
        // only after the empty check, because lastIndex of an empty array is -1.
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceAtLeast(0)
        if (urls.isEmpty()) {
            finish()
            return
        }
        if (index >= urls.size) index = urls.lastIndex

        window.statusBarColor = Color.TRANSPARENT
        loadIndex()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // At the first item the key is not consumed and falls through to super; the right
                // key behaves the same way at the last item.
                if (index > 0) {
                    index--
                    loadIndex()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (index < urls.lastIndex) {
                    index++
                    loadIndex()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadIndex() {
        // Clamping again keeps urls[index] within range whatever value index holds.
        index = index.coerceIn(0, urls.lastIndex)
        Glide.with(this)
            .load(urls[index])
            .apply(GlideCmsImages.optionsMax1080p)
            // fitCenter giữ toàn bộ bố cục ảnh (không crop) — tránh mất rìa nội dung.
            .fitCenter()
            .into(binding.screenshotFullImage)
        // The counter is one-based: index 0 of 5 URLs passes 1 and 5 to the format string.
        binding.screenshotFullCounter.text = getString(R.string.detail_screenshot_counter, index + 1, urls.size)
    }

    companion object {
        private const val EXTRA_URLS = "screenshot_urls"
        private const val EXTRA_INDEX = "screenshot_index"

        fun start(context: Context, urls: Array<String>, startIndex: Int) {
            // An empty list opens nothing; with 3 URLs a startIndex of 7 becomes 2 and -1 becomes
            // 0.
            if (urls.isEmpty()) return
            val safeIndex = startIndex.coerceIn(0, urls.lastIndex)
            context.startActivity(
                Intent(context, ScreenshotViewerActivity::class.java).apply {
                    putExtra(EXTRA_URLS, urls)
                    putExtra(EXTRA_INDEX, safeIndex)
                }
            )
        }
    }
}
