/*
 * Lists the apps the user installed (excluding this app), each with its icon, its label and up to
 * five of its requested permissions in short form, plus a button that opens the system app-details
 * screen for that package. Above the list, a card asks for permission to install unknown apps; it
 * shows only on Android O and later, while that permission is missing and the card has not been
 * dismissed during the current view. onViewCreated binds the card, sets its visibility and loads
 * the list once, on the calling thread. onResume re-checks only the card, and the adapter reports
 * row button taps back through the fragment's lambda.
 */
package vn.talnevan.store.ui.tools

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import vn.talnevan.store.R
import vn.talnevan.store.util.InstallUnknownSourcesUi

class PermissionsFragment : Fragment() {

    data class PermissionAppItem(
        val packageName: String,
        val name: String,
        val icon: Drawable,
        val permissionSummary: String
    )

    /**
     * Holds only for the current view: it is cleared in onDestroyView and whenever the install
     * permission is found granted, so the card can reappear later.
     */
    private var installStoreHintDismissed = false

    /**
     * Tapping a row's button opens the details screen for that package; if starting the activity
     * throws, a short toast is shown instead.
     */
    private val adapter = PermissionsAdapter { pkg ->
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$pkg")
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Không mở được cài đặt", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_permissions, container, false)
        val rv = v.findViewById<RecyclerView>(R.id.permissions_list)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val installSection = view.findViewById<View>(R.id.permissions_install_store_section)
        // The trailing lambda is the dismiss action; it sets the flag and hides the section at
        // once rather than waiting for the next visibility check.
        InstallUnknownSourcesUi.bindInstallUnknownSourcesActionCard(
            requireActivity(),
            installSection,
            null,
            null
        ) {
            installStoreHintDismissed = true
            installSection.visibility = View.GONE
        }
        // Runs right after binding so the card starts in the state that matches the current
        // permission.
        updateInstallStoreSectionVisibility(view)
        loadAppsWithPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Re-checking on every resume picks up a permission granted in system settings while this
        // screen was in the background.
        view?.let { updateInstallStoreSectionVisibility(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        installStoreHintDismissed = false
    }

    private fun updateInstallStoreSectionVisibility(root: View) {
        val section = root.findViewById<View>(R.id.permissions_install_store_section) ?: return
        // canRequestPackageInstalls is only available from API 26 (O), so the section stays hidden
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            section.visibility = View.GONE
            return
        }
        if (requireContext().packageManager.canRequestPackageInstalls()) {
            // Resetting here means that if the permission is later revoked, the card shows again
            // even if it was dismissed before.
            installStoreHintDismissed = false
            section.visibility = View.GONE
        } else {
            section.visibility = if (installStoreHintDismissed) View.GONE else View.VISIBLE
        }
    }

    private fun loadAppsWithPermissions() {
        val pm = requireContext().packageManager
        // Only user-installed apps, excluding this app itself
        val installedApps = pm.getInstalledApplications(0)
            .filter { it.packageName != requireContext().packageName && (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
        // Package info is fetched per app; any exception, such as a package removed between
        // listing and lookup, makes that app yield null and drop out.
        val items = installedApps.mapNotNull { app ->
            try {
                val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA)
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA)
                }
                // For example, "android.permission.READ_CONTACTS" becomes "READ_CONTACTS", then
                // "READ CONTACTS", then "read contacts". A null permission array gives an empty
                // list.
                val permList = pkgInfo.requestedPermissions?.map { perm ->
                    perm.substringAfterLast(".").replace("_", " ").lowercase()
                } ?: emptyList()
                val name = app.loadLabel(pm).toString()
                val icon = app.loadIcon(pm)
                // Only the first five names, in the order the package reports them, are kept; an
                // app with none shows a dash.
                PermissionAppItem(
                    packageName = app.packageName,
                    name = name,
                    icon = icon,
                    permissionSummary = permList.take(5).joinToString(", ").ifEmpty { "—" }
                )
            } catch (e: Exception) {
                null
            }
        }.sortedBy { it.name.lowercase() }
        adapter.submitList(items)
    }

    class PermissionsAdapter(
        private val onOpenSettings: (String) -> Unit
    ) : RecyclerView.Adapter<PermissionsAdapter.VH>() {
        private var items: List<PermissionAppItem> = emptyList()

        /**
         * Replaces the whole list and redraws every row, with no diffing.
         */
        fun submitList(list: List<PermissionAppItem>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_permission_app, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            holder.permissions.text = item.permissionSummary
            holder.icon.setImageDrawable(item.icon)
            // The listener is set again on each bind, so a recycled holder opens the package of
            // the row it currently shows.
            holder.btnSettings.setOnClickListener { onOpenSettings(item.packageName) }
        }

        override fun getItemCount() = items.size

        /**
         * Child views are looked up once per holder, not on each bind.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.perm_app_icon)
            val name: TextView = v.findViewById(R.id.perm_app_name)
            val permissions: TextView = v.findViewById(R.id.perm_app_permissions)
            val btnSettings: Button = v.findViewById(R.id.perm_btn_settings)
        }
    }
}
