/*
 * Handles part of the app detail screen: the D-pad focus targets around the description area, the
 * hero preview image, a dialog that copies description text to the clipboard, and the action
 * buttons when the store has no version of the app. The focus helpers read which views are visible
 * right now. They return correct ids only after the hero buttons, media section and related
 * section have been shown or hidden. wireDescriptionCopyChipsIfAny takes ids from those helpers
 * and chains the description rows between them. Every installed check asks PackageManager and
 * treats NameNotFoundException as not installed.
 */
package vn.talnevan.store.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import java.io.File
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.GlideCmsImages

class AppDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Caps only the preview in the copy dialog; the clipboard always receives the full text.
         */
        private const val COPY_DIALOG_PREVIEW_MAX_CHARS = 400
    }

    private lateinit var binding: ActivityAppDetailBinding

    /** Focus khi rời vùng mô tả: mô tả nếu hiện và focus được; không thì hàng con khác; cuối cùng nhảy tới nút chính hợp lệ. */
    private fun descriptionFocusExitId(): Int {
        if (binding.detailDescription.visibility == View.VISIBLE && binding.detailDescription.isFocusable) {
            return R.id.detail_description
        }
        val container = binding.detailDescriptionContainer
        // Walks the children from last to first, so the bottom-most visible focusable row wins;
        // for children [hidden description, chipA, chipB] this returns chipB's id.
        for (i in container.childCount - 1 downTo 0) {
            val c = container.getChildAt(i)
            if (c.id == R.id.detail_description) continue
            if (c.visibility == View.VISIBLE && c.isFocusable) {
                return c.id
            }
        }
        // Used when no row in the description container can take focus.
        return heroFocusIdAboveDescriptionRow()
    }

    /**
     * Tries screenshots first, then related apps, then a primary button.
     */
    private fun focusTargetBelowDescriptionSection(): Int = when {
        binding.detailMediaSection.visibility == View.VISIBLE -> R.id.detail_screenshots_list
        binding.detailRelatedSection.visibility == View.VISIBLE -> R.id.detail_related_list
        else -> detailEndOfScrollPrimaryButtonId()
    }

    /**
     * The order is action, open, uninstall; back is the final fallback, so a valid focus id is
     * always returned.
     */
    private fun detailEndOfScrollPrimaryButtonId(): Int = when {
        binding.btnAction.visibility == View.VISIBLE -> R.id.btn_action
        binding.btnOpen.visibility == View.VISIBLE -> R.id.btn_open
        binding.btnUninstall.visibility == View.VISIBLE -> R.id.btn_uninstall
        else -> R.id.btn_detail_back
    }

    /**
     * Cancel download counts only when both the progress section and its button are visible;
     * uninstall comes before open and action here, the reverse of
     * detailEndOfScrollPrimaryButtonId.
     */
    private fun heroFocusIdAboveDescriptionRow(): Int = when {
        binding.detailProgressSection.visibility == View.VISIBLE &&
            binding.btnCancelDownload.visibility == View.VISIBLE -> R.id.btn_cancel_download
        binding.btnUninstall.visibility == View.VISIBLE -> R.id.btn_uninstall
        binding.btnOpen.visibility == View.VISIBLE -> R.id.btn_open
        binding.btnAction.visibility == View.VISIBLE -> R.id.btn_action
        else -> R.id.btn_detail_back
    }

    /** Chuỗi focus các hàng mô tả khi TextView gốc bị ẩn hoặc không focus được. */
    private fun wireDescriptionCopyChipsIfAny(upFromDescription: Int, belowDescription: Int) {
        // When the main description TextView can take focus, no chain is built and the existing
        // focus order stays as it is.
        if (binding.detailDescription.visibility == View.VISIBLE && binding.detailDescription.isFocusable) {
            return
        }
        val chips = mutableListOf<View>()
        val container = binding.detailDescriptionContainer
        // Collects rows in child order, top to bottom, keeping only visible, focusable TextViews.
        for (i in 0 until container.childCount) {
            val c = container.getChildAt(i)
            if (c.id == R.id.detail_description) continue
            if (c is TextView && c.visibility == View.VISIBLE && c.isFocusable) {
                chips.add(c)
            }
        }
        if (chips.isEmpty()) return
        // With rows A, B, C: A goes up to upFromDescription and down to B, and C goes down to
        // belowDescription; left and right point back at the same row, so horizontal presses keep
        // focus on it.
        chips.forEachIndexed { i, v ->
            v.nextFocusUpId = if (i == 0) upFromDescription else chips[i - 1].id
            v.nextFocusDownId = if (i == chips.lastIndex) belowDescription else chips[i + 1].id
            v.nextFocusLeftId = v.id
            v.nextFocusRightId = v.id
        }
    }

    /** Luôn dùng ảnh preview (bìa CMS hoặc [StoreApi.AppDetail.screenshots][0]) cho vùng hero chi tiết. */
    private fun bindDetailHeroCover(detail: StoreApi.AppDetail) {
        // A cover that is blank or only whitespace counts as missing, so the first screenshot is
        // used instead; no later screenshot is ever tried.
        val fromCover = detail.cover?.trim()?.takeIf { it.isNotEmpty() }
        val fromFirstScreenshot = detail.screenshots?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        val url = fromCover ?: fromFirstScreenshot
        if (url != null) {
            binding.detailHeroCoverFrame.visibility = View.VISIBLE
            Glide.with(this)
                .load(url)
                .apply(GlideCmsImages.optionsMax1080p)
                .fitCenter()
                .into(binding.detailHeroCover)
        } else {
            framingHeroCoverEmpty()
        }
    }

    /** Không có URL bìa/ảnh hợp lệ — ẩn khung và xoá ảnh. */
    private fun framingHeroCoverEmpty() {
        binding.detailHeroCoverFrame.visibility = View.GONE
        // Clearing the drawable stops a previously loaded image from staying in the hidden view.
        binding.detailHeroCover.setImageDrawable(null)
    }

    private fun showCopyFromDescriptionDialog(fullText: String) {
        // No dialog is built once the activity is finishing.
        if (isFinishing) return
        val max = COPY_DIALOG_PREVIEW_MAX_CHARS
        // For 1000 characters the preview is the first 400 with trailing whitespace trimmed, plus
        // an ellipsis, so it is at most 401 characters.
        val preview = if (fullText.length <= max) {
            fullText
        } else {
            fullText.take(max).trimEnd() + "…"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_copy_dialog_title)
            .setMessage(getString(R.string.detail_copy_dialog_message, preview))
            .setPositiveButton(R.string.detail_copy_dialog_confirm) { _, _ ->
                copyPlainTextToClipboard(fullText)
            }
            .setNegativeButton(R.string.detail_copy_dialog_cancel, null)
            .show()
    }

    private fun copyPlainTextToClipboard(fullText: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The app name serves as the clip label.
        val label = getString(R.string.app_name)
        cm.setPrimaryClip(ClipData.newPlainText(label, fullText))
        Toast.makeText(this, R.string.detail_copy_success, Toast.LENGTH_SHORT).show()
    }

    /**
     * Chưa có phiên bản trên store: vẫn hiện Mở/Gỡ nếu đã cài;
     * không thì nút giữa hiện chế độ mờ, không bấm được.
     */
    private fun bindActionWhenNoStoreVersion(detail: StoreApi.AppDetail) {
        // The listener is cleared first, so a tap on the action button does nothing in either
        // branch.
        binding.btnAction.setOnClickListener(null)
        val pm = packageManager
        // -1 means not installed; any code returned by getPackageInfo, including 0, counts as
        // installed.
        var installedVersionCode = -1L
        try {
            @Suppress("DEPRECATION")
            val pi = pm.getPackageInfo(detail.package_name, 0)
            // longVersionCode is used on API 28 and above; older versions use the int versionCode.
            installedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
        } catch (_: PackageManager.NameNotFoundException) {
            /* chưa cài */
        }
        if (installedVersionCode >= 0L) {
            binding.btnAction.visibility = View.GONE
            // The hidden button is re-enabled here, so it does not keep the disabled state that
            // the other branch sets.
            binding.btnAction.isEnabled = true
            binding.btnAction.isClickable = true
            binding.detailInstalledActions.visibility = View.VISIBLE
            binding.detailStatusBadge.visibility = View.VISIBLE
            binding.detailStatusBadge.text = getString(R.string.card_installed)
            bindOpenUninstallRow(detail, pm)
        } else {
            binding.btnOpen.visibility = View.GONE
            binding.btnUninstall.visibility = View.GONE
            binding.detailInstalledActions.visibility = View.VISIBLE
            binding.detailStatusBadge.visibility = View.GONE
            // Not installed: only a muted action button with the pending-update text is shown, and
            // with isEnabled and isClickable both false it ignores taps.
            binding.btnAction.visibility = View.VISIBLE
            binding.btnAction.isEnabled = false
            binding.btnAction.isClickable = false
            binding.btnAction.text = getString(R.string.detail_app_pending_update)
            binding.btnAction.setBackgroundResource(R.drawable.btn_disabled_muted)
            binding.btnAction.setTextColor(ContextCompat.getColor(this, R.color.detail_action_disabled_text))
        }
        // The size badge row is synced after either branch.
        syncDetailSizeBadgeRow()
    }

    private fun packageInfoOrNull(packageName: String): PackageInfo? =
        try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

    private fun isPackageInstalledCompat(packageName: String?): Boolean {
        // A null, empty or whitespace-only name returns false without asking PackageManager; any
        // other name is trimmed before the lookup.
        val n = packageName?.trim().orEmpty()
        if (n.isEmpty()) return false
        return packageInfoOrNull(n) != null
    }

    /**
     * Uses the message from precheckSingleApkBeforeInstall when it is non-null, and the generic
     * install error string otherwise.
     */
    private fun inferInstallCancelMessage(installApks: List<File>, expectedPackageName: String): String =
        precheckSingleApkBeforeInstall(installApks, expectedPackageName)
            ?: getString(R.string.detail_install_error)

}
