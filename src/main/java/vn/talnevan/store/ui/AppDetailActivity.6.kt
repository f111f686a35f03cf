/*
 * Runs an app's store detail screen for remote-control navigation. It decides whether the Open and
 * Uninstall buttons appear, and it steers focus and scrolling. A phase field gates focus
 * restoration, which happens only in the Idle phase. The action buttons share a focus-scale
 * animator and a focus listener that scrolls the page to the top. The screenshots row can be
 * centred on screen. Through a single stored global focus listener, the page scrolls to its bottom
 * when focus enters the related-apps list. All scroll math assumes the root is a ScrollView with
 * one content child; otherwise those helpers return 0 or do nothing.
 */
package vn.talnevan.store.ui

import android.Manifest
import android.animation.AnimatorInflater
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.PendingUninstallTracker
import vn.talnevan.store.util.SystemUninstallHelper

class AppDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAppDetailBinding
    private var appDetail: StoreApi.AppDetail? = null
    private var relatedRowGlobalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    /**
     * Starts as Idle and is reset to Idle by applyUninstallCompletedUi; requestPrimaryActionFocus
     * does nothing in any other phase.
     */
    private var detailPhase: StoreDetailPhase = StoreDetailPhase.Idle

    private enum class StoreDetailPhase {
        Idle,
        Downloading,
        Installing
    }

    /**
     * Uninstall is always shown here, but Open is shown only when a launch intent resolves for the
     * package. Clicking Uninstall records the package as pending before the system uninstall flow
     * starts.
     */
    private fun bindOpenUninstallRow(detail: StoreApi.AppDetail, pm: PackageManager) {
        binding.btnUninstall.visibility = View.VISIBLE
        val launchIntent = resolveLaunchIntent(pm, detail.package_name)
        if (launchIntent != null) {
            binding.btnOpen.visibility = View.VISIBLE
            binding.btnOpen.setOnClickListener { startActivity(launchIntent) }
        } else {
            binding.btnOpen.visibility = View.GONE
        }
        binding.btnUninstall.setOnClickListener {
            PendingUninstallTracker.markPending(this, detail.package_name)
            SystemUninstallHelper.launchUninstall(this, detail.package_name)
        }
    }

    private fun hasSystemInstallPermission(): Boolean {
        return checkSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Always false below API 26; on newer versions it is true only when the app can neither
     * request package installs nor holds INSTALL_PACKAGES.
     */
    private fun needsUnknownSourceInstallSetting(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls() &&
            !hasSystemInstallPermission()
    }

    internal fun applyUninstallCompletedUi() {
        if (isFinishing) return
        // The phase must be Idle before requestPrimaryActionFocus runs at the end, or that call
        // returns without moving focus.
        detailPhase = StoreDetailPhase.Idle
        hideInstallingSection()
        appDetail?.let { updateActionButton(it) }
        requestPrimaryActionFocus()
    }

    private fun requestPrimaryActionFocus() {
        if (detailPhase != StoreDetailPhase.Idle) return
        // There are two nested posts: the first scrolls to the top after pending layout, and the
        // second chooses focus after that scroll. Preference runs Action, then Open, then
        // Uninstall; if none of them is visible, no focus is requested.
        binding.root.post {
            if (isFinishing) return@post
            (binding.root as? ScrollView)?.scrollTo(0, 0)
            binding.root.post {
                if (isFinishing) return@post
                when {
                    binding.btnAction.visibility == View.VISIBLE ->
                        binding.btnAction.requestFocus()
                    binding.btnOpen.visibility == View.VISIBLE ->
                        binding.btnOpen.requestFocus()
                    binding.btnUninstall.visibility == View.VISIBLE ->
                        binding.btnUninstall.requestFocus()
                }
            }
        }
    }

    private fun attachDetailTvFocusMotion() {
        // One animator is loaded and set on all five buttons so they scale the same way on focus.
        val anim = AnimatorInflater.loadStateListAnimator(this, R.animator.tv_focus_scale)
        binding.btnDetailBack.stateListAnimator = anim
        binding.btnAction.stateListAnimator = anim
        binding.btnOpen.stateListAnimator = anim
        binding.btnUninstall.stateListAnimator = anim
        binding.btnCancelDownload.stateListAnimator = anim
    }

    private fun attachScrollToTopForActionButtons() {
        // A single listener is shared by every action button; gaining focus scrolls to the top,
        // and losing focus does nothing.
        val listener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                scrollDetailToTop()
            }
        }
        binding.btnDetailBack.onFocusChangeListener = listener
        binding.btnAction.onFocusChangeListener = listener
        binding.btnOpen.onFocusChangeListener = listener
        binding.btnUninstall.onFocusChangeListener = listener
        binding.btnCancelDownload.onFocusChangeListener = listener
    }

    private fun scrollDetailToTop() {
        binding.root.post {
            if (isFinishing) return@post
            (binding.root as? ScrollView)?.scrollTo(0, 0)
        }
    }

    /**
     * Adds each view's top while walking up the parents until the content child is reached. For
     * example, a row with top 40 inside a section with top 600 gives 640.
     */
    private fun verticalOffsetInDetailScrollContent(v: View): Int {
        val sv = binding.root as? ScrollView ?: return 0
        val content = sv.getChildAt(0) ?: return 0
        var y = 0
        var cur: View? = v
        while (cur != null && cur !== content) {
            y += cur.top
            cur = cur.parent as? View
        }
        return y
    }

    private fun clampDetailScrollY(sv: ScrollView, y: Int): Int {
        val content = sv.getChildAt(0) ?: return 0
        // The largest valid scroll is content height minus viewport height, floored at 0. With
        // content 2000 and viewport 1080, max is 920, so -50 becomes 0 and 1200 becomes 920.
        val max = (content.height - sv.height).coerceAtLeast(0)
        return y.coerceIn(0, max)
    }

    private fun scrollDetailMediaRowToVerticalCenter() {
        val sv = binding.root as? ScrollView ?: return
        if (isFinishing) return
        if (binding.detailMediaSection.visibility != View.VISIBLE) return
        sv.post {
            if (isFinishing) return@post
            val r = binding.detailScreenshotsList
            val rowCenterY = verticalOffsetInDetailScrollContent(r) + r.height / 2
            // With a row offset of 1200, height 300 and viewport 1080, the centre is 1350 and the
            // target is 810, before clamping.
            val target = rowCenterY - sv.height / 2
            sv.smoothScrollTo(0, clampDetailScrollY(sv, target))
        }
    }

    /**
     * Chỉ cuộn trang khi focus **đi từ ngoài vào** vùng gợi ý.
     */
    private fun attachDetailRelatedListScrollOnlyOnVerticalEntry() {
        val vto = binding.root.viewTreeObserver
        if (!vto.isAlive) return
        // The previous listener is removed first so that repeated calls do not stack several
        // listeners.
        relatedRowGlobalFocusListener?.let { old ->
            if (vto.isAlive) vto.removeOnGlobalFocusChangeListener(old)
        }
        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (isFinishing) return@OnGlobalFocusChangeListener
            if (binding.detailRelatedSection.visibility != View.VISIBLE) return@OnGlobalFocusChangeListener
            val wasIn = isViewUnderDetailRelatedList(oldFocus)
            val nowIn = isViewUnderDetailRelatedList(newFocus)
            // Only a move from outside into the list scrolls the page; moving between items inside
            // the list does not.
            if (nowIn && !wasIn) {
                scrollDetailRelatedSectionToBottom()
            }
        }
        relatedRowGlobalFocusListener = listener
        vto.addOnGlobalFocusChangeListener(listener)
    }

    /**
     * Walks up the parents from v; a null view, or one outside the list, gives false.
     */
    private fun isViewUnderDetailRelatedList(v: View?): Boolean {
        val list = binding.detailRelatedList
        var cur: View? = v
        while (cur != null) {
            if (cur === list) return true
            cur = cur.parent as? View
        }
        return false
    }

    /** Cuộn tới đáy layout — luôn thấy hàng ứng dụng liên quan khi focus vào RecyclerView. */
    private fun scrollDetailRelatedSectionToBottom() {
        val sv = binding.root as? ScrollView ?: return
        if (isFinishing) return
        if (binding.detailRelatedSection.visibility != View.VISIBLE) return
        sv.post {
            if (isFinishing) return@post
            val content = sv.getChildAt(0) ?: return@post
            val max = (content.height - sv.height).coerceAtLeast(0)
            // The deadband is 10dp and at least 4px. At density 2 it is 20px, so a scroll position
            // already within 20px of the bottom is left alone.
            val deadband = (10f * resources.displayMetrics.density).toInt().coerceAtLeast(4)
            if (kotlin.math.abs(sv.scrollY - max) <= deadband) return@post
            sv.scrollTo(0, max)
        }
    }

}
