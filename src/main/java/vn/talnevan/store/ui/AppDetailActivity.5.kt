/*
 * Shows one app's store details and keeps its action buttons, status badge and D-pad focus in step
 * with the store release and the installed package. updateActionButton compares the installed
 * version code and name with the store's current version. It then picks Install, Update or
 * Open/Uninstall and sets the badge. After that it calls syncDetailSizeBadgeRow,
 * updateDetailFocusChain and requestPrimaryActionFocus in that order, since each one reads view
 * visibility set by the steps before it.
 */
package vn.talnevan.store.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.StoreVsInstalledVersion

class AppDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAppDetailBinding

    /**
     * The shared row is shown when either the size or the badge is visible, and the divider only
     * when both are. For example, size visible with the badge gone gives a visible row with no
     * divider.
     */
    private fun syncDetailSizeBadgeRow() {
        val sizeVisible = binding.detailSize.visibility == View.VISIBLE
        val badgeVisible = binding.detailStatusBadge.visibility == View.VISIBLE
        binding.detailSizeStatusRow.visibility =
            if (sizeVisible || badgeVisible) View.VISIBLE else View.GONE
        binding.detailSizeBadgeDivider.visibility =
            if (sizeVisible && badgeVisible) View.VISIBLE else View.GONE
    }

    internal fun updateActionButton(detail: StoreApi.AppDetail) {
        // App has no release yet — never show install/update/open/uninstall (nothing to act on).
        val current = detail.current_version
        if (current == null) {
            bindActionWhenNoStoreVersion(detail)
            requestPrimaryActionFocus()
            return
        }

        // Restores the primary button's enabled look before the branches below, which change only
        // its visibility, text and click listener.
        binding.btnAction.isEnabled = true
        binding.btnAction.isClickable = true
        binding.btnAction.setBackgroundResource(R.drawable.btn_detail_primary_selector)
        binding.btnAction.setTextColor(ContextCompat.getColor(this, R.color.detail_action_button_text))
        val pm = packageManager
        val installedInfo = packageInfoOrNull(detail.package_name)
        // With no package info the code becomes -1, which every check below treats as not
        // installed. API 28 and later read longVersionCode; older versions widen the int
        // versionCode.
        val installedVC = installedInfo?.let {
            if (Build.VERSION.SDK_INT >= 28) {
                it.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                it.versionCode.toLong()
            }
        } ?: -1L
        val installedVN = installedInfo?.versionName
        val storeNewer =
            StoreVsInstalledVersion.storeOffersNewerBuild(
                installedVC,
                current.version_code,
                installedVN,
                current.version_name,
            )
        // True only when the app is installed and the store build is not newer. For example,
        // installedVC 12 with storeNewer false gives Open/Uninstall only, while installedVC -1
        // always gives false whatever storeNewer says.
        val canOpenAfterInstall = installedVC >= 0 && !storeNewer
        when {
            installedVC < 0L -> {
                binding.detailStatusBadge.visibility = View.GONE
            }
            storeNewer -> {
                binding.detailStatusBadge.visibility = View.VISIBLE
                binding.detailStatusBadge.text = getString(R.string.card_has_update)
            }
            else -> {
                binding.detailStatusBadge.visibility = View.VISIBLE
                binding.detailStatusBadge.text = getString(R.string.card_installed)
            }
        }

        if (canOpenAfterInstall) {
            // Installed and no newer store build — hide install/update; Open and Uninstall only.
            binding.btnAction.visibility = View.GONE
            binding.detailInstalledActions.visibility = View.VISIBLE
            bindOpenUninstallRow(detail, pm)
        } else if (installedVC >= 0L && storeNewer) {
            // Update available — show Update + Open + Uninstall.
            binding.btnAction.visibility = View.VISIBLE
            binding.btnAction.isEnabled = true
            binding.btnAction.text = getString(R.string.detail_update)
            binding.btnAction.setOnClickListener { updateApp(detail) }
            binding.detailInstalledActions.visibility = View.VISIBLE
            bindOpenUninstallRow(detail, pm)
        } else {
            // Not installed: Open and Uninstall are hidden, but the container stays visible
            // because wireDetailActionRowFocus skips every button, btnAction included, when the
            // container is hidden.
            binding.btnOpen.visibility = View.GONE
            binding.btnUninstall.visibility = View.GONE
            binding.detailInstalledActions.visibility = View.VISIBLE
            binding.btnAction.visibility = View.VISIBLE
            binding.btnAction.isEnabled = true
            binding.btnAction.text = getString(R.string.detail_install)
            binding.btnAction.setOnClickListener { installApp(detail) }
        }
        // Runs after the badge is set so the row and divider match it; focus wiring then follows
        // the final button visibility.
        syncDetailSizeBadgeRow()
        updateDetailFocusChain()
        requestPrimaryActionFocus()
    }

    /**
     * Wires next-focus ids for D-pad navigation using the button row and section visibility.
     */
    internal fun updateDetailFocusChain() {
        val descEntry = descriptionFocusEntryId()
        val descExit = descriptionFocusExitId()
        val isDesc = binding.detailDescription.visibility == View.VISIBLE
        // Down from the description goes to the first visible section below it: screenshots, else
        // related apps, else the end-of-scroll button.
        val belowDesc = when {
            binding.detailMediaSection.visibility == View.VISIBLE -> R.id.detail_screenshots_list
            binding.detailRelatedSection.visibility == View.VISIBLE -> R.id.detail_related_list
            else -> detailEndOfScrollPrimaryButtonId()
        }
        // Up from the related list goes to the screenshots when media is shown, otherwise straight
        // to the description's exit target.
        val upFromMediaToDesc =
            if (binding.detailMediaSection.visibility == View.VISIBLE) {
                R.id.detail_screenshots_list
            } else {
                descExit
            }

        wireDetailActionRowFocus(descEntry)

        val cancelRowId = detailEndOfScrollPrimaryButtonId()
        binding.btnCancelDownload.nextFocusDownId = descEntry
        // Left and right point at the cancel button itself, so horizontal presses keep focus
        // there.
        binding.btnCancelDownload.nextFocusLeftId = R.id.btn_cancel_download
        binding.btnCancelDownload.nextFocusRightId = R.id.btn_cancel_download

        val descAnchor = heroFocusIdAboveDescriptionRow()
        if (isDesc && binding.detailDescription.isFocusable) {
            binding.detailDescription.nextFocusUpId = descAnchor
            binding.detailDescription.nextFocusDownId = belowDesc
        }
        wireDescriptionCopyChipsIfAny(descAnchor, belowDesc)

        binding.detailScreenshotsList.nextFocusUpId = descExit
        // Down from the screenshots goes to related apps when that section is shown, otherwise to
        // the end-of-scroll button.
        binding.detailScreenshotsList.nextFocusDownId =
            if (binding.detailRelatedSection.visibility == View.VISIBLE) {
                R.id.detail_related_list
            } else {
                cancelRowId
            }

        binding.detailRelatedList.nextFocusUpId = upFromMediaToDesc
        binding.detailRelatedList.nextFocusDownId = cancelRowId
    }

    private fun wireDetailActionRowFocus(descEntry: Int) {
        // Returns early, leaving earlier focus ids untouched, when the row is hidden or none of
        // its buttons is visible.
        if (binding.detailInstalledActions.visibility != View.VISIBLE) return
        val candidates = mutableListOf<Button>()
        if (binding.btnAction.visibility == View.VISIBLE) candidates.add(binding.btnAction)
        if (binding.btnOpen.visibility == View.VISIBLE) candidates.add(binding.btnOpen)
        if (binding.btnUninstall.visibility == View.VISIBLE) candidates.add(binding.btnUninstall)
        val row = candidates.toList()
        if (row.isEmpty()) return

        val backId = R.id.btn_detail_back
        row.forEachIndexed { index, button ->
            button.nextFocusUpId = backId
            button.nextFocusDownId = descEntry
            // Ends point at themselves so left and right never leave the row. For example, with
            // Action hidden the row is Open, Uninstall: Open goes left to itself and right to
            // Uninstall; Uninstall goes left to Open and right to itself.
            button.nextFocusLeftId =
                if (index == 0) button.id else row[index - 1].id
            button.nextFocusRightId =
                if (index == row.lastIndex) button.id else row[index + 1].id
        }
        // Down from the back button lands on the first visible button in the row.
        binding.btnDetailBack.nextFocusDownId = row.first().id
    }

    /** Falls back to the Leanback launch intent when there is no regular launch intent. */
    private fun resolveLaunchIntent(pm: PackageManager, packageName: String): Intent? =
        pm.getLaunchIntentForPackage(packageName)
            ?: pm.getLeanbackLaunchIntentForPackage(packageName)
}
