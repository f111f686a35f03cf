/*
 * Shows system RAM use and a list of installed, non-system apps that have running processes, and
 * lets the user ask the system to kill an app's background processes or open its settings page.
 * ActivityManager.getMemoryInfo feeds the RAM labels and progress bar, while runningAppProcesses
 * feeds collectCandidatePackages, whose filtered and sorted package names become rows for
 * BackgroundAdapter. The kill and boost actions first record available memory and call
 * killBackgroundProcesses. After a short delay they read memory again, toast the difference and
 * refresh both the RAM panel and the list. The adapter only holds callbacks, so every system call
 * stays in the fragment.
 */
package vn.talnevan.store.ui.tools

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import vn.talnevan.store.R

/**
 * Hiển thị RAM hệ thống + app nền thường có tiến trình đang chạy; mỗi app có nút giết và cài đặt hệ thống.
 */
class BackgroundAppsFragment : Fragment() {

    /**
     * Created once per fragment instance, so the row buttons call back into this fragment with the
     * row's package name.
     */
    private val adapter = BackgroundAdapter(
        onKill = { pkg -> killBackgroundForPackage(pkg) },
        onOpenSettings = { pkg -> openAppSettings(pkg) },
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_background, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = view.findViewById<RecyclerView>(R.id.background_list)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        view.findViewById<Button>(R.id.background_btn_clear_ram).setOnClickListener { boostRam() }
        // Fills the RAM panel and the list once the view exists, and onResume repeats the same two
        // calls so the data is fresh again after returning from the settings screen.
        updateRamUi()
        loadRunningApps()
    }

    override fun onResume() {
        super.onResume()
        updateRamUi()
        loadRunningApps()
    }

    private fun selfPackage(): String = requireContext().packageName

    /**
     * Used memory is derived, not read, so it is always total minus available at the moment of the
     * snapshot.
     */
    private data class RamStats(val total: Long, val avail: Long) {
        val used: Long get() = total - avail
    }

    private fun readRamStats(ctx: Context): RamStats {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        return RamStats(mi.totalMem, mi.availMem)
    }

    /**
     * Divides by 2^30, so 3,221,225,472 bytes prints as "3.00 GB", and String.format uses the
     * default locale's decimal separator.
     */
    private fun formatRamGb(bytes: Long): String =
        String.format("%.2f GB", bytes / 1_073_741_824.0)

    /**
     * Switches precision at 100 MB: 157,286,400 bytes gives "150 MB", while 52,428,800 bytes gives
     * "50.0 MB".
     */
    private fun formatRamMb(bytes: Long): String {
        val mb = bytes / 1_048_576.0
        return if (mb >= 100) {
            String.format("%.0f MB", mb)
        } else {
            String.format("%.1f MB", mb)
        }
    }

    /** MemoryInfo sau giết tiến trình; đổi sang MB (không âm). */
    private fun toApproxMb(deltaBytes: Long): Int =
        maxOf(0, (deltaBytes / 1_048_576.0).roundToInt())

    private fun updateRamUi() {
        // Returns quietly when the fragment has no view, before creation or after it is destroyed.
        val root = view ?: return
        val ctx = requireContext()
        val s = readRamStats(ctx)
        root.findViewById<TextView>(R.id.background_ram_used).text =
            getString(R.string.background_ram_used_label, formatRamGb(s.used))
        root.findViewById<TextView>(R.id.background_ram_total).text =
            getString(R.string.background_ram_total_label, formatRamGb(s.total))
        root.findViewById<TextView>(R.id.background_ram_avail).text =
            getString(R.string.background_ram_avail_label, formatRamMb(s.avail))
        // Integer percentage of used memory: 3 GB used of 8 GB gives 37. The zero-total branch
        // avoids a division by zero.
        val pct = if (s.total > 0L) {
            (s.used * 100L / s.total).toInt().coerceIn(0, 100)
        } else {
            0
        }
        root.findViewById<ProgressBar>(R.id.background_ram_bar).progress = pct
    }

    private fun collectCandidatePackages(am: ActivityManager, pm: PackageManager): List<String> {
        // A null process list yields no candidates, so the list shows empty and boost reports that
        // nothing can be cleared.
        val procs = am.runningAppProcesses ?: return emptyList()
        val pkgs = mutableSetOf<String>()
        for (p in procs) {
            // Without a package list, the process name is cut at ':', so "com.example.app:remote"
            // becomes "com.example.app". Names without a dot are dropped, and the set removes
            // duplicates across processes.
            if (!p.pkgList.isNullOrEmpty()) {
                for (pk in p.pkgList!!) pkgs.add(pk)
            } else {
                val name = p.processName.substringBefore(':')
                if (name.contains('.')) pkgs.add(name)
            }
        }
        val self = selfPackage()
        return pkgs
            .filter { it != self }
            .filter { pkg ->
                try {
                    // Packages the PackageManager cannot resolve throw and are excluded, and so
                    // are apps with FLAG_SYSTEM, leaving only user-installed apps other than this
                    // one.
                    val ai = pm.getApplicationInfo(pkg, 0)
                    (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                } catch (_: Exception) {
                    false
                }
            }
            .sorted()
    }

    private fun loadRunningApps() {
        val ctx = requireContext()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pm = ctx.packageManager
        val candidates = collectCandidatePackages(am, pm)
        // mapNotNull drops a package whose label or icon lookup throws, for example one
        // uninstalled after it was collected.
        val items = candidates.mapNotNull { pkg ->
            try {
                val ai = pm.getApplicationInfo(pkg, 0)
                BackgroundAppItem(
                    packageName = pkg,
                    name = pm.getApplicationLabel(ai).toString(),
                    icon = pm.getApplicationIcon(ai),
                )
            } catch (_: Exception) {
                null
            }
        }
        // Replaces the whole adapter list, so the rows always mirror the latest scan.
        adapter.submitList(items)
    }

    private fun killBackgroundForPackage(packageName: String) {
        val ctx = requireContext()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Snapshot taken before the kill, so the delayed callback can compare it with memory after
        // the system has reclaimed it.
        val availBefore = readRamStats(ctx).avail
        try {
            am.killBackgroundProcesses(packageName)
            // The 450 ms delay gives the system time to free memory. The isAdded check stops
            // requireContext from throwing if the fragment was detached meanwhile, and with no
            // view nothing is posted at all.
            view?.postDelayed({
                if (!isAdded) return@postDelayed
                val availAfter = readRamStats(requireContext()).avail
                // A drop or no change in available memory clamps to 0 and selects the fallback
                // message that names the package.
                val mb = toApproxMb(availAfter - availBefore)
                val msg = if (mb > 0) {
                    getString(R.string.background_kill_toast_mb, mb)
                } else {
                    getString(R.string.background_kill_toast_fallback, packageName)
                }
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                updateRamUi()
                loadRunningApps()
            }, 450L)
        } catch (_: SecurityException) {
            // Only SecurityException is caught here, the case where the app may not kill other
            // apps' processes.
            Toast.makeText(requireContext(), R.string.background_kill_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun boostRam() {
        val ctx = requireContext()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pm = ctx.packageManager
        val candidates = collectCandidatePackages(am, pm)
        if (candidates.isEmpty()) {
            Toast.makeText(ctx, R.string.background_ram_clear_none, Toast.LENGTH_SHORT).show()
            return
        }
        val availBefore = readRamStats(ctx).avail
        // Counts calls that returned without throwing, not processes actually ended, and that
        // count is what the toast reports.
        var requested = 0
        for (pkg in candidates) {
            try {
                // Errors for single packages are swallowed so that one failure does not stop the
                // loop over the remaining candidates.
                am.killBackgroundProcesses(pkg)
                requested++
            } catch (_: Exception) {
            }
        }
        // Uses a longer 600 ms delay than the single-app kill because many packages were requested
        // at once.
        view?.postDelayed({
            if (!isAdded) return@postDelayed
            val availAfter = readRamStats(requireContext()).avail
            val deltaMb = toApproxMb(availAfter - availBefore)
            val msg = if (deltaMb > 0) {
                getString(R.string.background_boost_toast, deltaMb, requested)
            } else {
                // When no gain is measured, the toast shows the request count and the available
                // memory re-read at this moment.
                getString(
                    R.string.background_boost_toast_no_mb,
                    requested,
                    formatRamMb(readRamStats(requireContext()).avail),
                )
            }
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
            updateRamUi()
            loadRunningApps()
        }, 600L)
    }

    private fun openAppSettings(packageName: String) {
        try {
            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The "package:" URI tells the settings screen which app's details page to open.
                data = Uri.parse("package:$packageName")
            }
            startActivity(i)
        } catch (_: Exception) {
            Toast.makeText(requireContext(), "Không mở được cài đặt", Toast.LENGTH_SHORT).show()
        }
    }

    data class BackgroundAppItem(
        val packageName: String,
        val name: String,
        val icon: Drawable,
    )

    class BackgroundAdapter(
        private val onKill: (String) -> Unit,
        private val onOpenSettings: (String) -> Unit,
    ) : RecyclerView.Adapter<BackgroundAdapter.VH>() {

        private var items: List<BackgroundAppItem> = emptyList()

        /**
         * notifyDataSetChanged rebinds every visible row, because the list is swapped wholesale
         * without a diff.
         */
        fun submitList(list: List<BackgroundAppItem>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_background_app, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            holder.packageName.text = item.packageName
            holder.icon.setImageDrawable(item.icon)
            // Listeners are set again on each bind so that a recycled holder always acts on its
            // current item's package.
            holder.btnKill.setOnClickListener { onKill(item.packageName) }
            holder.btnSettings.setOnClickListener { onOpenSettings(item.packageName) }
            // Tapping the row body does the same as pressing the kill button.
            holder.content.setOnClickListener { holder.btnKill.performClick() }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the child views once per inflated row so that binding does not search the view
         * tree again.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val content: View = v.findViewById(R.id.bg_item_content)
            val icon: ImageView = v.findViewById(R.id.bg_app_icon)
            val name: TextView = v.findViewById(R.id.bg_app_name)
            val packageName: TextView = v.findViewById(R.id.bg_app_package)
            val btnKill: Button = v.findViewById(R.id.bg_btn_kill)
            val btnSettings: Button = v.findViewById(R.id.bg_btn_settings)
        }
    }
}
