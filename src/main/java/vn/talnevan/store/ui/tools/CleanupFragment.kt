/*
 * Shows how much space the app's cache directories use and clears them on request. Counting and
 * deleting run on plain background threads and post back to the UI thread, where isAdded is
 * checked before views are touched. A clear deletes the internal and external cache directories,
 * then top-level files prefixed download_ or install_ in the external files and cache directories.
 * It then wipes the warranty result cache and form prefs and recounts.
 */
package vn.talnevan.store.ui.tools

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.File
import kotlin.concurrent.thread
import vn.talnevan.store.R
import vn.talnevan.store.util.WarrantyFormPrefs
import vn.talnevan.store.util.WarrantyResultCache

class CleanupFragment : Fragment() {

    private lateinit var cacheInfo: TextView
    private lateinit var btnClear: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_cleanup, container, false)
        cacheInfo = view.findViewById(R.id.cleanup_cache_info)
        btnClear = view.findViewById(R.id.cleanup_btn_clear)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateCacheInfo()
        btnClear.setOnClickListener { clearCache() }
        // Posting defers the focus request until the view is attached and laid out.
        view.post { btnClear.requestFocus() }
    }

    private fun updateCacheInfo() {
        thread {
            // A null context means the fragment detached before the thread ran, so there is
            // nothing to measure.
            val ctx = context ?: return@thread
            val size = getAppCacheSize(ctx)
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                cacheInfo.text = getString(R.string.cleanup_cache_info, formatSize(size))
            }
        }
    }

    private fun getAppCacheSize(context: Context): Long {
        var size = 0L
        try {
            // If walking cacheDir throws, size stays 0; if only the external walk throws, the
            // internal total is kept.
            size = dirSize(context.cacheDir)
            context.externalCacheDir?.let { size += dirSize(it) }
        } catch (_: Exception) {
        }
        return size
    }

    /**
     * Trong thư mục getExternalFilesDir của app + cache — lấy các file có prefix
     * `download_` hoặc `install_`.
     */
    private fun getDownloadedApkZipFiles(context: Context): Pair<Long, List<File>> {
        var size = 0L
        val files: MutableList<File> = mutableListOf()
        // getExternalFilesDir can return null when external storage is unavailable, so it is
        // dropped. Only direct children are scanned, not subfolders.
        val dirs = listOf(context.getExternalFilesDir(null), context.cacheDir).filterNotNull()
        for (dir in dirs) {
            dir.listFiles()?.forEach { f ->
                if (f.isFile && (f.name.startsWith("download_") || f.name.startsWith("install_"))) {
                    size += f.length()
                    files.add(f)
                }
            }
        }
        return Pair(size, files)
    }

    private fun dirSize(dir: File): Long {
        // A plain file counts as its own length, and an unreadable directory whose listFiles is
        // null counts as 0.
        if (!dir.isDirectory) return dir.length()
        return dir.listFiles()?.sumOf { f ->
            if (f.isDirectory) dirSize(f) else f.length()
        } ?: 0L
    }

    private fun clearCache() {
        thread {
            try {
                val ctx = context ?: return@thread
                val cacheDir = ctx.cacheDir
                // deleteDir also removes cacheDir itself, so any download_ or install_ files there
                // are already gone before the scan below, which then mostly finds files in the
                // external files dir.
                deleteDir(cacheDir)
                ctx.externalCacheDir?.let { deleteDir(it) }
                for (f in getDownloadedApkZipFiles(ctx).second) {
                    try {
                        // A false return from delete is ignored, and the loop moves on to the next
                        // file.
                        f.delete()
                    } catch (_: Exception) {}
                }
                // Xoá cache kết quả và prefs của form bảo hành.
                WarrantyResultCache.clearAll(ctx)
                WarrantyFormPrefs.clearAll(ctx)
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    Toast.makeText(ctx, getString(R.string.cleanup_done), Toast.LENGTH_SHORT).show()
                    // Recounting shows the size that is left after the clear.
                    updateCacheInfo()
                }
            } catch (e: Exception) {
                // Any exception stops the remaining steps of the clear and shows its message
                // instead of the done toast.
                activity?.runOnUiThread {
                    context?.let { Toast.makeText(it, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    private fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory) {
            // Children go first because File.delete fails on a non-empty directory; their results
            // are ignored and only the top-level delete is returned.
            dir.listFiles()?.forEach { child -> deleteDir(child) }
        }
        return dir.delete()
    }

    /**
     * 1536 gives "1 KB" by integer division, and 5,242,880 gives "5.0 MB". The MB and GB forms use
     * the default locale, so the decimal separator may be a comma.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
        else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
    }
}
