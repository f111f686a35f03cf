/*
 * Helps this app get permission to install packages. It can open Settings screens, falling back
 * from this app's own unknown-sources toggle to broader pages, or it can run the appops command
 * through su on rooted devices. canRequestInstallPackages reports the current state, so it can be
 * checked after either route, since neither attempt confirms the permission was actually granted.
 * adbSuggestedCommands builds the same appops command as plain text for the user to run by hand.
 */
package vn.talnevan.store.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object UnknownSourcesSettingsHelper {

    /** Mở màn hình cài ứng dụng từ nguồn không rõ (API 26+). Trả về true nếu có intent hợp lệ được startActivity. */
    fun tryOpenInstallPermissionSettings(activity: Activity): Boolean {
        // The per-app unknown-sources screen only exists from API 26, so older devices get false
        // without any attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val pkg = activity.packageName
        // The order runs from most specific to least: this app's own toggle, then the general
        // unknown-sources list, then the app details page.
        val candidates = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$pkg")
                // FLAG_ACTIVITY_NEW_TASK lets the Settings screen start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$pkg")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        for (intent in candidates) {
            // The first intent that starts without throwing wins. Exceptions such as a missing
            // activity on some devices are swallowed so the next candidate is tried.
            try {
                activity.startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        }
        // Reached only when all three intents threw.
        return false
    }

    /** Chỉ mở chi tiết ứng dụng trong Cài đặt (không thử màn hình «cài từ nguồn không xác định»). */
    fun tryOpenApplicationDetailsSettings(activity: Activity): Boolean {
        // Same as the last fallback above, used alone. Any exception becomes false.
        return try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Gợi ý lệnh adb / shell (cùng tác dụng với Settings khi đã có thiết bị debug hoặc root). */
    fun adbSuggestedCommands(packageName: String): String = buildString {
        // Every line, including the last, ends with a newline from appendLine. packageName is
        // inserted as given into both command lines.
        appendLine("# Trên PC (thiết bị đã adb devices) hoặc shell trên máy có quyền:")
        appendLine("adb shell appops set $packageName REQUEST_INSTALL_PACKAGES allow")
        appendLine("# Trên máy root (tương đương adb shell, không cần PC):")
        appendLine("su -c 'appops set $packageName REQUEST_INSTALL_PACKAGES allow'")
        appendLine("# Nếu không được, mở Cài đặt → Ứng dụng → Talnevan Store → bật «Cài từ nguồn này» / Unknown sources.")
    }

    /**
     * Cố gắng cấp `REQUEST_INSTALL_PACKAGES` qua appops khi app có quyền root (su).
     * Không đảm bảo OEM/SELinux vẫn cho phép; người dùng có thể vẫn cần bật tay trong Cài đặt.
     * Chỉ hiệu lực đáng kể trên Android 8+ (API 26).
     */
    fun tryGrantRequestInstallPackagesViaRoot(packageName: String): Boolean {
        // Same API 26 gate as the Settings route, since the per-app install permission does not
        // exist earlier.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val cmd = "appops set $packageName REQUEST_INSTALL_PACKAGES allow"
        // The variants cover su builds that take a command string with -c, builds that take a uid
        // and separate arguments, and su binaries that are not on PATH.
        val candidates = listOf(
            arrayOf("su", "-c", cmd),
            arrayOf("su", "0", "appops", "set", packageName, "REQUEST_INSTALL_PACKAGES", "allow"),
            arrayOf("/system/xbin/su", "-c", cmd),
            arrayOf("/system/bin/su", "-c", cmd),
        )
        for (cmdArr in candidates) {
            try {
                // exec with an array does no shell splitting itself. Only the -c variants hand cmd
                // to su as one string.
                val p = Runtime.getRuntime().exec(cmdArr)
                // Closing stdin gives su end-of-input instead of leaving it waiting for more
                // commands.
                p.outputStream?.close()
                // waitFor blocks the calling thread until su exits. Only exit code 0 counts as
                // success, and any other code moves on to the next candidate.
                val exitCode = p.waitFor()
                // destroy closes the process's streams, which are otherwise left open.
                p.destroy()
                if (exitCode == 0) {
                    return true
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    fun canRequestInstallPackages(context: Context): Boolean {
        // Before API 26 there is no per-app check, so this always returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }
}
