/*
 * Remembers one package awaiting uninstall, both in a volatile field and in private
 * SharedPreferences, and on a later check decides whether the uninstall happened. markPending must
 * run before checkAndShowPopup, which reloads the stored value when memory is empty and then
 * clears the record whether or not the package is gone. Only when the package no longer resolves
 * does it show a toast, update an AppDetailActivity, and fetch and show store popups on the UI
 * thread.
 */
package vn.talnevan.store.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.ui.AppDetailActivity

/**
 * Lưu gói đang chờ gỡ cài đặt (trong bộ nhớ và SharedPreferences).
 * Khi gói đã được gỡ, hiện thông báo và popup của kho.
 */
object PendingUninstallTracker {
    private const val TAG = "PendingUninstall"
    private const val PREFS = "talnevan_store_state"
    private const val KEY_PENDING_PKG = "pending_uninstall_package"

    /**
     * Marked volatile so a value set on one thread is seen by others; a second markPending
     * overwrites the first package.
     */
    @Volatile
    var pendingPackage: String? = null

    fun markPending(context: Context, packageName: String) {
        pendingPackage = packageName
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_PKG, packageName)
            .apply()
    }

    private fun clearStoredPending(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_PKG)
            .apply()
    }

    /** Nạp lại package đang chờ từ SharedPreferences nếu trong bộ nhớ chưa có. */
    private fun restorePendingFromDisk(context: Context) {
        // The in-memory value takes precedence over the stored one.
        if (pendingPackage != null) return
        pendingPackage = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_PKG, null)
    }

    fun checkAndShowPopup(activity: FragmentActivity) {
        restorePendingFromDisk(activity)
        val pkg = pendingPackage
        // Returning here leaves the record in place, so a finishing activity defers the check to a
        // later call.
        if (pkg == null || activity.isFinishing) return
        val stillInstalled = try {
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            Log.w(TAG, "getPackageInfo", e)
            false
        }
        // A package that still resolves means the uninstall did not complete; the record is
        // dropped without any message.
        if (stillInstalled) {
            pendingPackage = null
            clearStoredPending(activity)
            return
        }
        // Gỡ xong: xoá gói đang chờ ngay
        pendingPackage = null
        clearStoredPending(activity)

        val root = activity.window?.decorView
        if (root != null) {
            // Activity state is checked again inside the delayed task because the activity may
            // finish during the 200 ms wait.
            root.postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(
                        activity,
                        R.string.detail_uninstall_done,
                        Toast.LENGTH_LONG,
                    ).show()
                    if (activity is AppDetailActivity) {
                        activity.applyUninstallCompletedUi()
                    }
                }
            }, 200L)
        } else {
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(
                        activity,
                        R.string.detail_uninstall_done,
                        Toast.LENGTH_LONG,
                    ).show()
                    if (activity is AppDetailActivity) {
                        activity.applyUninstallCompletedUi()
                    }
                }
            }
        }
        // Popups are requested after the toast is scheduled; the callback is moved to the UI
        // thread, and errors show nothing.
        StoreApi.getPopups(true) { res ->
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (res is LoadResult.Ok) {
                    StorePopupDialog.showSequence(activity, res.value)
                } else if (res is LoadResult.Err) {
                    // Lỗi: bỏ qua, không hiện popup
                }
            }
        }
    }
}
