package vn.talnevan.store.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Nhận kết quả gỡ cài (API 28+) */
class UninstallResultReceiver : BroadcastReceiver() {
    /**
     * Receives the PendingIntent broadcast that packageInstaller.uninstall sends back with the
     * uninstall result.
     */
    override fun onReceive(context: Context, intent: Intent?) {
    }
}
