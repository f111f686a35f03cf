/*
 * Lists the installed non-system apps, other than this one, with label and icon in name order, and
 * hands each row's package to the system uninstall. The list is rebuilt from PackageManager on
 * every onResume. A row button calls the fragment's lambda, which marks the package with
 * PendingUninstallTracker before launching SystemUninstallHelper. InstalledAppsAdapter keeps only
 * the last list it was given and redraws all rows whenever the list changes.
 */
package vn.talnevan.store.ui.tools

import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.talnevan.store.R
import vn.talnevan.store.util.PendingUninstallTracker
import vn.talnevan.store.util.SystemUninstallHelper

/**
 * Lists the user-installed apps; each row's button opens the system uninstall, as the detail
 * screen does.
 */
class InstalledAppsFragment : Fragment() {

    /**
     * One row's data, with label and icon already loaded so binding a row makes no PackageManager
     * calls.
     */
    data class InstalledAppItem(
        val packageName: String,
        val name: String,
        val icon: Drawable,
    )

    /**
     * Created with the fragment rather than with its view, so the same adapter is attached to each
     * new RecyclerView. requireActivity runs only when a button is clicked.
     */
    private val adapter = InstalledAppsAdapter { pkg ->
        // Marked first, so the activity's onResume can tell the uninstall finished.
        PendingUninstallTracker.markPending(requireActivity(), pkg)
        SystemUninstallHelper.launchUninstall(requireActivity(), pkg)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_installed_apps, container, false)
        val rv = v.findViewById<RecyclerView>(R.id.installed_apps_list)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        return v
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each return, so an app uninstalled meanwhile leaves the list.
        loadInstalledApps()
    }

    /**
     * Drops this app and any app with FLAG_SYSTEM set, which includes updated system apps because
     * they keep that flag. An app whose label or icon fails to load is dropped instead of failing
     * the whole list. Sorting on the lowercase label puts "alpha" before "Beta".
     */
    private fun loadInstalledApps() {
        val ctx = requireContext()
        val pm = ctx.packageManager
        val items = pm.getInstalledApplications(0)
            .filter { it.packageName != ctx.packageName && (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .mapNotNull { app ->
                try {
                    InstalledAppItem(app.packageName, app.loadLabel(pm).toString(), app.loadIcon(pm))
                } catch (_: Exception) {
                    null
                }
            }
            .sortedBy { it.name.lowercase() }
        adapter.submitList(items)
    }

    class InstalledAppsAdapter(
        private val onUninstall: (String) -> Unit,
    ) : RecyclerView.Adapter<InstalledAppsAdapter.VH>() {
        private var items: List<InstalledAppItem> = emptyList()

        /**
         * Replaces the list and redraws every row. There is no diffing, so each resume rebinds all
         * rows.
         */
        fun submitList(list: List<InstalledAppItem>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_installed_app, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            holder.packageName.text = item.packageName
            holder.icon.setImageDrawable(item.icon)
            // The listener is set again on each bind, so a recycled holder sends the package of
            // the row it now shows.
            holder.btnUninstall.setOnClickListener { onUninstall(item.packageName) }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up its views once when created, so onBindViewHolder only sets values.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.item_app_icon)
            val name: TextView = v.findViewById(R.id.item_app_name)
            val packageName: TextView = v.findViewById(R.id.item_app_package)
            val btnUninstall: Button = v.findViewById(R.id.item_btn_uninstall)
        }
    }
}
