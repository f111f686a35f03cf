/*
 * Hosts one device tool screen chosen by the EXTRA_TOOL_TYPE string extra. onCreate maps that
 * string to a title and a Fragment, then places the Fragment in device_tools_container. A missing
 * extra counts as cleanup. An unrecognised value gets the generic tools title but still shows
 * CleanupFragment. onResume runs the pending-uninstall check each time the screen comes back to
 * the foreground.
 */
package vn.talnevan.store.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import vn.talnevan.store.R
import vn.talnevan.store.ui.tools.BackgroundAppsFragment
import vn.talnevan.store.ui.tools.CleanupFragment
import vn.talnevan.store.ui.tools.DeviceInfoWarrantyFragment
import vn.talnevan.store.ui.tools.InstalledAppsFragment
import vn.talnevan.store.ui.tools.PermissionsFragment
import vn.talnevan.store.util.PendingUninstallTracker

/**
 * Container Activity chứa Fragment cho từng mục Device Tools.
 */
class DeviceToolsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_tools)

        val toolType = intent.getStringExtra(EXTRA_TOOL_TYPE) ?: TYPE_CLEANUP
        val title = getString(
            when (toolType) {
                TYPE_CLEANUP -> R.string.cleanup_title
                TYPE_INSTALLED_APPS -> R.string.installed_apps_title
                TYPE_BACKGROUND -> R.string.background_title
                TYPE_PERMISSIONS -> R.string.permissions_title
                TYPE_HEALTH -> R.string.tool_health
                else -> R.string.tools_row_title
            }
        )
        setTitle(title)

        val fragment: Fragment = when (toolType) {
            TYPE_CLEANUP -> CleanupFragment()
            TYPE_INSTALLED_APPS -> InstalledAppsFragment()
            TYPE_BACKGROUND -> BackgroundAppsFragment()
            TYPE_PERMISSIONS -> PermissionsFragment()
            TYPE_HEALTH -> DeviceInfoWarrantyFragment()
            else -> CleanupFragment()
        }

        // On recreation the FragmentManager restores the Fragment already in the container. The
        // one built above is then discarded rather than replacing it a second time.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.device_tools_container, fragment)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        PendingUninstallTracker.checkAndShowPopup(this)
    }

    companion object {
        const val EXTRA_TOOL_TYPE = "tool_type"
        const val TYPE_CLEANUP = "cleanup"
        const val TYPE_INSTALLED_APPS = "installed_apps"
        const val TYPE_BACKGROUND = "background"
        const val TYPE_PERMISSIONS = "permissions"
        /**
         * TYPE_TECH_SUPPORT and TYPE_INSTALL_COMPAT have no branch in onCreate, so they get the
         * generic title and CleanupFragment.
         */
        const val TYPE_TECH_SUPPORT = "tech_support"
        const val TYPE_HEALTH = "health"
        const val TYPE_INSTALL_COMPAT = "install_compat"
    }
}
