package vn.talnevan.store.util

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Chế độ toàn màn: ẩn thanh trạng thái + thanh điều hướng (vuốt để hiện tạm).
 * Nội dung vẽ tràn dưới các thanh hệ thống: setDecorFitsSystemWindows(false).
 */
object SystemUiFullscreen {

    fun apply(activity: Activity) {
        val window = activity.window
        // Content is drawn under the system bars, so layouts must handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // A swipe shows the bars temporarily; they hide again without calling apply() again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
