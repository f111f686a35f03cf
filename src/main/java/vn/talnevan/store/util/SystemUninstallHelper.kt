/*
 * Starts removal of a package through a chain of fallbacks and stops at the first step that does
 * not throw. The chain tries the uninstall and delete intents, then PackageInstaller.uninstall on
 * API 28+, then the app's settings page with a hint toast. If even that throws, it shows a failure
 * toast. The PackageInstaller route reports back through a broadcast PendingIntent to
 * UninstallResultReceiver, which handles the user confirmation step.
 */
package vn.talnevan.store.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import vn.talnevan.store.R

object SystemUninstallHelper {

    /**
     * Mở luồng gỡ cài hệ thống: thử ACTION_UNINSTALL_PACKAGE rồi ACTION_DELETE,
     * sau đó PackageInstaller (API 28+), cuối cùng mở trang cài đặt ứng dụng.
     */
    fun launchUninstall(context: Context, packageName: String) {
        val pm = context.packageManager
        val uri = Uri.parse("package:$packageName")
        val activityContext = context is Activity
        // From an Activity, each intent is tried first without FLAG_ACTIVITY_NEW_TASK and then
        // with it. Other contexts need the flag to start an activity, so only the flagged pass
        // runs.
        val flagSets: List<Boolean> = if (activityContext) {
            listOf(false, true)
        } else {
            listOf(true)
        }
        // For an Activity the order is uninstall, delete, uninstall with new task, then delete
        // with new task; any exception moves on to the next try.
        for (withNewTask in flagSets) {
            val intents = listOf(
                buildUninstallIntent(uri, withNewTask),
                buildDeleteIntent(uri, withNewTask),
            )
            for (i in intents) {
                try {
                    context.startActivity(i)
                    // A start that does not throw counts as success; what the user then picks on
                    // the system screen is not observed here.
                    return
                } catch (_: Exception) {
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val app = context.applicationContext
                val apiFlags =
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        // API 31+ requires a mutability flag; FLAG_MUTABLE lets the installer add
                        // its status extras to the broadcast intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE
                        } else {
                            0
                        }
                // The request code is the package name's hash masked to 16 bits (0 to 65535).
                // Different packages usually get separate PendingIntents, while
                // FLAG_UPDATE_CURRENT reuses the one for the same package.
                val cb = PendingIntent.getBroadcast(
                    app,
                    packageName.hashCode() and 0xFFFF,
                    Intent(app, UninstallResultReceiver::class.java),
                    apiFlags,
                )
                pm.packageInstaller.uninstall(packageName, cb.intentSender)
                return
            } catch (_: Exception) {
            }
        }
        try {
            val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = uri
            }
            // Only a non-Activity context needs NEW_TASK to open the settings screen.
            if (activityContext) {
                context.startActivity(settings)
            } else {
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settings)
            }
            Toast.makeText(
                context.applicationContext,
                R.string.uninstall_open_app_settings_hint,
                Toast.LENGTH_LONG,
            ).show()
        } catch (_: Exception) {
            // Reached only when the settings screen cannot be started either.
            Toast.makeText(context.applicationContext, R.string.uninstall_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun buildDeleteIntent(uri: Uri, newTask: Boolean): Intent =
        Intent(Intent.ACTION_DELETE).apply {
            data = uri
            addCategory(Intent.CATEGORY_DEFAULT)
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    private fun buildUninstallIntent(uri: Uri, newTask: Boolean): Intent =
        Intent(Intent.ACTION_UNINSTALL_PACKAGE).apply {
            data = uri
            addCategory(Intent.CATEGORY_DEFAULT)
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
}
