/*
 * Reads and writes one boolean, the compatibility install mode, in the private "install_options"
 * preferences file. It reads false until it is set, and writes go through apply(), which does not
 * block the caller.
 */
package vn.talnevan.store.util

import android.content.Context

object InstallModePrefs {
    private const val PREF_INSTALL_OPTIONS = "install_options"
    private const val PREF_COMPATIBILITY_INSTALL_MODE = "compatibility_install_mode"

    fun isCompatibilityModeEnabled(context: Context): Boolean = context
        .getSharedPreferences(PREF_INSTALL_OPTIONS, Context.MODE_PRIVATE)
        .getBoolean(PREF_COMPATIBILITY_INSTALL_MODE, false)

    fun setCompatibilityModeEnabled(context: Context, enabled: Boolean) {
        context
            .getSharedPreferences(PREF_INSTALL_OPTIONS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_COMPATIBILITY_INSTALL_MODE, enabled)
            .apply()
    }
}
