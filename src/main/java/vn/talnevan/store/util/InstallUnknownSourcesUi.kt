/*
 * Builds the UI for getting the install-unknown-apps permission. It shows a dialog with suggested
 * ADB commands and copy, try-root and close buttons, and it binds the buttons of a permission
 * card, whose ADB button opens that dialog. The dialog is widened after it is shown. The root
 * attempt runs on a background thread and reports its result back on the UI thread.
 */
package vn.talnevan.store.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import kotlin.concurrent.thread

import vn.talnevan.store.R

/** Dialog hướng dẫn ADB / auto-root + khối nút với màn xin quyền riêng (card). */
object InstallUnknownSourcesUi {

    fun applyWideToolDialogWindow(activity: Activity, dialog: AlertDialog) {
        dialog.window?.let { w ->
            w.setGravity(Gravity.CENTER)
            // Posting to the decor view defers resizing until the view's next message-queue pass,
            // and the isFinishing check avoids touching a closing activity.
            w.decorView.post {
                if (activity.isFinishing) return@post
                val dm = activity.resources.displayMetrics
                val minPx = (240f * dm.density).toInt().coerceAtLeast(1)
                // The width is 65% of the screen, at least 240 dp and at most the full screen
                // width. For example, 1080 px at density 3 gives 702, which is raised to the 720
                // px minimum.
                val targetW = (dm.widthPixels * 0.65f).toInt().coerceIn(minPx, dm.widthPixels)
                w.setLayout(targetW, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    fun showAdbCommandsDialog(activity: Activity) {
        if (activity.isFinishing) return
        val pkg = activity.packageName
        val cmds = UnknownSourcesSettingsHelper.adbSuggestedCommands(pkg)
        // The view is inflated with no parent because the AlertDialog supplies its own container
        // through setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_install_unknown_sources_adb, null)
        val tvCmds = view.findViewById<TextView>(R.id.install_adb_commands)
        val btnCopy = view.findViewById<Button>(R.id.install_adb_btn_copy)
        val btnRoot = view.findViewById<Button>(R.id.install_adb_btn_try_root)
        val btnClose = view.findViewById<Button>(R.id.install_adb_btn_close)
        tvCmds.text = cmds

        val dialog = AlertDialog.Builder(activity, R.style.Theme_TalnevanStore_AppCompat_Dialog)
            .setView(view)
            .setCancelable(true)
            .create()

        btnCopy.setOnClickListener {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), cmds))
            Toast.makeText(activity, R.string.permission_install_unknown_adb_copied, Toast.LENGTH_SHORT).show()
        }

        btnRoot.setOnClickListener {
            // The button stays disabled until the result comes back, so repeated taps cannot start
            // overlapping root attempts.
            btnRoot.isEnabled = false
            thread {
                val rootOk = UnknownSourcesSettingsHelper.tryGrantRequestInstallPackagesViaRoot(pkg)
                // Success depends on the permission check made after the attempt. rootOk without
                // nowOk means the root command reported success but the permission is still not
                // granted, which shows the partial message.
                val nowOk = UnknownSourcesSettingsHelper.canRequestInstallPackages(activity)
                activity.runOnUiThread {
                    // The button is re-enabled before the isFinishing check, so it is restored
                    // even when no message is shown.
                    btnRoot.isEnabled = true
                    if (activity.isFinishing) return@runOnUiThread
                    if (nowOk) {
                        Toast.makeText(activity, R.string.permission_install_unknown_root_success, Toast.LENGTH_LONG).show()
                        dialog.dismiss()
                    } else if (rootOk) {
                        Toast.makeText(activity, R.string.permission_install_unknown_root_partial, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, R.string.permission_install_unknown_root_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // This is called after show(), so the posted resize runs once the dialog's window is
        // displayed.
        applyWideToolDialogWindow(activity, dialog)
        btnCopy.requestFocus()
    }

    fun bindInstallUnknownSourcesActionCard(
        activity: Activity,
        root: View,
        onOpenSuccess: (() -> Unit)? = null,
        onOpenFailed: (() -> Unit)? = null,
        onLater: (() -> Unit)? = null,
    ) {
        val btnOpen = root.findViewById<Button>(R.id.install_perm_btn_open_settings)
        val btnAdb = root.findViewById<Button>(R.id.install_perm_btn_adb)
        val btnLater = root.findViewById<Button>(R.id.install_perm_btn_later)
        btnOpen.setOnClickListener {
            // onOpenSuccess runs only when the helper reports that the settings screen was opened.
            if (UnknownSourcesSettingsHelper.tryOpenInstallPermissionSettings(activity)) {
                onOpenSuccess?.invoke()
            } else {
                // A supplied onOpenFailed replaces the default toast rather than adding to it.
                if (onOpenFailed != null) {
                    onOpenFailed.invoke()
                } else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.permission_install_unknown_open_failed),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        btnAdb.setOnClickListener { showAdbCommandsDialog(activity) }
        btnLater.setOnClickListener { onLater?.invoke() }
    }
}
