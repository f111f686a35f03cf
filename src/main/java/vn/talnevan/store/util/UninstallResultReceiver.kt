/*
 * Handles the status broadcast from PackageInstaller.uninstall, which SystemUninstallHelper
 * starts. Success does nothing, and a pending-user-action status launches the system's
 * confirmation intent. Any other status, or a failure to launch that intent, shows the
 * uninstall-failed toast.
 */
package vn.talnevan.store.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import vn.talnevan.store.R

/** Nhận kết quả gỡ cài (API 28+) */
class UninstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // A missing status extra defaults to STATUS_FAILURE, so it ends in the failure toast.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system's confirmation screen; started from a receiver, so in a new task.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The typed getter is used on API 33+; older versions use the deprecated
                    // untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // runCatching turns a throwing startActivity into false, so a null intent and an
                // unlaunchable one both lead to the toast.
                val started = confirm != null &&
                    runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
                if (!started) Toast.makeText(context, R.string.uninstall_failed, Toast.LENGTH_LONG).show()
            }
            else -> Toast.makeText(context, R.string.uninstall_failed, Toast.LENGTH_LONG).show()
        }
    }
}
