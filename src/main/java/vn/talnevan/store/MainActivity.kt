/*
 * Shows a launch splash overlay above the browse fragment and checks whether the store server
 * looks reachable while it is up. On a fresh start it fetches the store config, which decides
 * between a remote splash image and the bundled logo. Either branch schedules dismissLaunchSplash,
 * whose fade ends in onLaunchSplashOverlayFullyGone. That method requests missing startup
 * permissions and notifies MainBrowseFragment. On a restored instance the overlay is hidden at
 * once and the same cleanup runs directly; launchSplashCleanupDone keeps that cleanup to once per
 * activity instance.
 */
package vn.talnevan.store

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.network.Reachability
import vn.talnevan.store.util.GlideCmsImages
import vn.talnevan.store.util.RuntimePermissions

class MainActivity : FragmentActivity() {

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The grant result is ignored: the request is only made, never
     * acted on here.
     */
    private val requestStartupPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    /**
     * Set by onLaunchSplashOverlayFullyGone so later calls on the same instance return early.
     */
    private var launchSplashCleanupDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Phải gọi trước super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        runConnectivityHintOnSplash()
        // A null bundle means a fresh start. On recreation the FragmentManager restores the
        // existing fragment, so only a fresh start adds one and shows the splash.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MainBrowseFragment())
                .commit()
            setupLaunchSplashOverlay()
        } else {
            findViewById<View>(R.id.launch_splash_overlay).visibility = View.GONE
            onLaunchSplashOverlayFullyGone()
        }
        setupRootBackToExitWithConfirm()
    }

    /**
     * Tại màn gốc (không còn fragment trong back stack): Back mở hộp thoại thoát app.
     * Khi back stack còn fragment: chuyển Back xuống fragment / FragmentManager.
     */
    private fun setupRootBackToExitWithConfirm() {
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the next enabled handler (the fragment back stack) instead of
                    // calling this method again. It is re-enabled right after.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                } else {
                    showExitConfirmDialog()
                }
            }
        })
    }

    private fun showExitConfirmDialog() {
        // Skips the dialog while the activity is finishing or destroyed, since there is no live
        // window to attach it to.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this, R.style.Theme_TalnevanStore_AppCompat_Dialog)
            .setTitle(R.string.exit_app_title)
            .setMessage(R.string.exit_app_message)
            .setPositiveButton(R.string.exit_app_confirm) { _, _ ->
                if (!isFinishing) finish()
            }
            .setNegativeButton(R.string.exit_app_cancel, null)
            .show()
    }

    /** Banner báo lỗi kết nối. */
    fun setBrowseNetworkBanner(show: Boolean, @StringRes messageRes: Int = R.string.network_error_check_connection) {
        // Text is set only when showing, so hiding leaves the last message in place for the next
        // show.
        val tv = findViewById<TextView>(R.id.main_network_banner)
        tv.visibility = if (show) View.VISIBLE else View.GONE
        if (show) tv.setText(messageRes)
    }

    /** Kiểm tra nhanh kết nối tới máy chủ store trong lúc splash. */
    private fun runConnectivityHintOnSplash() {
        val hint = findViewById<TextView>(R.id.launch_network_status)
        hint.visibility = View.VISIBLE
        hint.setText(R.string.network_optimizing_connection)
        // lifecycleScope resumes on the main thread, so the hint can be updated after the IO
        // check. The coroutine is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                Reachability.hasInternetLikely(StoreApi.getBaseUrl())
            }
            // On failure the error text stays visible until dismissLaunchSplash hides the hint.
            if (!ok) {
                hint.setText(R.string.network_error_check_connection)
            } else {
                hint.visibility = View.GONE
            }
        }
    }

    private fun setupLaunchSplashOverlay() {
        val overlay = findViewById<View>(R.id.launch_splash_overlay)
        val logo = findViewById<ImageView>(R.id.launch_splash_logo)
        val hint = findViewById<TextView>(R.id.launch_network_status)

        StoreApi.getStoreConfig { res ->
            // A reply that arrives after this activity was destroyed (recreated or closed during
            // the splash) is dropped: Glide refuses loads for a destroyed activity.
            if (isDestroyed) return@getStoreConfig
            when (res) {
                is LoadResult.Ok -> {
                    val cfg = res.value
                    // A blank or whitespace-only URL counts as absent; for example "  " trims to
                    // "" and becomes null, so the bundled logo is shown.
                    val imgUrl = cfg?.splashImageUrl?.trim()?.takeIf { it.isNotEmpty() }
                    if (imgUrl == null) {
                        showDefaultThenDismiss(logo, overlay, hint, this@MainActivity)
                    } else {
                        Glide.with(this@MainActivity)
                            .load(imgUrl)
                            .apply(GlideCmsImages.optionsMax1080p)
                            .centerCrop()
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean,
                                ): Boolean {
                                    showDefaultThenDismiss(logo, overlay, hint, this@MainActivity)
                                    // Returning true tells Glide the failure is handled, so it
                                    // does not apply its own error drawable over the default logo
                                    // set here.
                                    return true
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean,
                                ): Boolean {
                                    logo.scaleType = ImageView.ScaleType.CENTER_CROP
                                    // The display time starts only once the image is ready, so a
                                    // slow download lengthens the splash rather than shortening
                                    // the time the image is visible.
                                    val delayMs = resolveDisplayMs(cfg)
                                    logo.postDelayed({ dismissLaunchSplash(overlay, hint, this@MainActivity) }, delayMs)
                                    // Returning false lets Glide set the loaded drawable into the
                                    // logo view.
                                    return false
                                }
                            })
                            .into(logo)
                    }
                }
                is LoadResult.Err -> {
                    showDefaultThenDismiss(logo, overlay, hint, this@MainActivity)
                }
            }
        }
    }

    private fun dismissLaunchSplash(overlay: View, hint: TextView, activity: MainActivity) {
        // The overlay stays VISIBLE during the fade and becomes GONE only in the end action. After
        // that, any later scheduled dismissal does nothing.
        if (overlay.visibility != View.VISIBLE) return
        hint.visibility = View.GONE
        // Once the overlay no longer consumes clicks, touches during the 220 ms fade reach the
        // content underneath.
        overlay.isClickable = false
        overlay.isFocusable = false
        overlay.animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction {
                overlay.visibility = View.GONE
                // Cleanup is triggered only after the fade completes, not when it starts.
                activity.onLaunchSplashOverlayFullyGone()
            }
            .start()
    }

    private fun showDefaultThenDismiss(
        logo: ImageView,
        overlay: View,
        hint: TextView,
        activity: MainActivity,
        delayMs: Long = DEFAULT_LOGO_SPLASH_DISPLAY_MS,
    ) {
        logo.setImageResource(R.drawable.logo_talnevan)
        logo.scaleType = ImageView.ScaleType.FIT_CENTER
        // The floor keeps any delay of at least 100 ms: the default 450 passes unchanged, while 0
        // becomes 100.
        logo.postDelayed({ dismissLaunchSplash(overlay, hint, activity) }, delayMs.coerceAtLeast(100L))
    }

    private fun resolveDisplayMs(cfg: StoreApi.StoreConfigData?): Long {
        // A null config or a missing value falls back to 4000 ms, then is clamped: 200 becomes
        // 500, and 60000 becomes 15000.
        val raw = cfg?.splashDisplayMs ?: DEFAULT_CMS_SPLASH_DISPLAY_MS
        return raw.coerceIn(MIN_SPLASH_DISPLAY_MS, MAX_SPLASH_DISPLAY_MS)
    }

    companion object {
        private const val DEFAULT_CMS_SPLASH_DISPLAY_MS = 4000L
        private const val MIN_SPLASH_DISPLAY_MS = 500L
        private const val MAX_SPLASH_DISPLAY_MS = 15000L
        /** Thời gian hiển thị logo mặc định trước khi ẩn overlay (ms). */
        private const val DEFAULT_LOGO_SPLASH_DISPLAY_MS = 450L
    }

    /** Sau khi splash ẩn: xin các quyền lúc khởi động còn thiếu (trạng thái điện thoại / bộ nhớ cũ). */
    private fun requestStartupRuntimePermissionsIfNeeded() {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // A linked set drops duplicates while keeping the order the permissions were added in.
        val missing = linkedSetOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_PHONE_STATE)
        }
        // Each permission returned by RuntimePermissions that is not yet granted joins the
        // request.
        for (p in RuntimePermissions.legacyStoragePermissionsIfNeeded()) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p)
            }
        }
        // With nothing missing, no system permission dialog is shown.
        if (missing.isEmpty()) return
        requestStartupPermissions.launch(missing.toTypedArray())
    }

    private fun onLaunchSplashOverlayFullyGone() {
        if (launchSplashCleanupDone) return
        launchSplashCleanupDone = true
        // Posting defers the request until the current call returns, such as onCreate on the
        // restore path or the fade's end action.
        findViewById<View>(android.R.id.content).post {
            requestStartupRuntimePermissionsIfNeeded()
        }
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as? MainBrowseFragment)?.takeIf {
            it.isAdded
        }?.notifyLaunchSplashDismissed()
    }
}
