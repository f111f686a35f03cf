/*
 * Shows the detail screen for one store app and drives its download and install flow. onCreate
 * resolves the lookup key from the intent, registers package added and removed receivers, wires
 * focus and scroll behaviour, then loads the detail. detailPhase records whether the screen is
 * idle, downloading or installing, and onResume uses it to restore the matching UI section. The
 * install result comes back through onActivityResult, which resets the pending install state,
 * reports success or an inferred failure, then deletes the downloaded files. An install that was
 * waiting on the unknown-sources setting is restarted from onResume once that setting no longer
 * blocks it.
 */
package vn.talnevan.store.ui

import android.Manifest
import android.animation.AnimatorInflater
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Layout
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.presenter.AppCardPresenter
import vn.talnevan.store.util.DetailDescriptionCopyMarkup
import vn.talnevan.store.util.GlideCmsImages
import vn.talnevan.store.util.InstallModePrefs
import vn.talnevan.store.util.InstallUnknownSourcesUi
import vn.talnevan.store.util.PackageDownloadNaming
import vn.talnevan.store.util.PendingUninstallTracker
import vn.talnevan.store.util.RuntimePermissions
import vn.talnevan.store.util.SplitApkSelector
import vn.talnevan.store.util.StoreVsInstalledVersion
import vn.talnevan.store.util.SystemUninstallHelper
import vn.talnevan.store.util.XapkManifestParser
import vn.talnevan.store.util.XapkObbHelper
import vn.talnevan.store.util.XapkPackageResolver

/**
 * App Detail page. The root view is a ScrollView.
 */
class AppDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_APP_KEY = "app_key"
        const val EXTRA_APP_NAME = "app_name"
        private const val TAG = "AppDetailActivity"
        private const val REQUEST_STORAGE_PERMISSION = 1001
        /**
         * onActivityResult only handles results that carry this request code.
         * Passed to startActivityForResult in installViaIntent so the installer's result can be
         * matched when it comes back.
         */
        private const val INSTALL_REQUEST_CODE = 1002
        /**
         * Request code passed to startIntentSenderForResult when the installer's confirmation
         * arrives as an IntentSender rather than an Intent.
         */
        private const val REQUEST_INSTALL_INTENT_SENDER = 1002
        /**
         * Caps only the preview in the copy dialog; the clipboard always receives the full text.
         */
        private const val COPY_DIALOG_PREVIEW_MAX_CHARS = 400
    }

    /**
     * Read before assignment, this lateinit property throws UninitializedPropertyAccessException,
     * so every method below needs it to be set first.
     */
    internal lateinit var binding: ActivityAppDetailBinding
    /**
     * Empty means no usable app was passed, and onCreate finishes at once.
     * Read only when loadDetail runs, so it must hold the wanted key before that call.
     */
    private var appLookupKey: String = ""
    /**
     * Chi tiết app đang hiển thị.
     * Stays null until an Ok result with a non-null value arrives; only that path assigns it.
     * May be null, so every updateActionButton call is guarded with let and is skipped until the
     * detail is loaded.
     */
    internal var appDetail: StoreApi.AppDetail? = null
    internal var downloadCancelled = false
    /**
     * Khi đặt, kết quả trả về từ trình cài đặt được bỏ qua một lần.
     * Set to true just before the confirmation is launched through an IntentSender, and back to
     * false if that launch throws.
     */
    private var installAwaitingPackageInstallerUserAction = false
    private var installResultReceiver: BroadcastReceiver? = null
    /**
     * Set only while the storage dialog or its permission request is outstanding.
     */
    private var pendingInstallDetail: StoreApi.AppDetail? = null
    /** Gói đang chờ cài, dùng khi nhận kết quả từ trình cài đặt. */
    private var pendingInstallPackageName: String? = null
    /**
     * Danh sách file đã tải, dùng để suy ra thông báo khi cài không thành công.
     * Set by proceedToPackageInstaller before its preflight check, and emptied again when that
     * check fails or a split install is refused.
     * Files and package name of the install in flight; cleared on success, on a final failure
     * without fallback, and when the session cannot be set up.
     * Files of the install in flight; the aborted-install fallback applies only when this holds
     * exactly one file.
     */
    private var pendingInstallApkFiles: List<File> = emptyList()
    /**
     * Sau khi mở cài đặt "Cho phép kho này" khi cài APK, sẽ tự [installApp] lại trong [onResume].
     * Holds the detail while the unknown-sources dialog is open; cancel and Later clear it.
     */
    private var pendingInstallAfterUnknownSources: StoreApi.AppDetail? = null
    /**
     * Số OBB đã copy sang `Android/obb` cho lần cài gần nhất.
     * Số file OBB/data vừa copy cho lần cài gần nhất (để toast hoàn tất).
     * Reports the OBB copy result of the most recent unpack; installFromFile resets it at the
     * start so a value from an earlier install is never reused.
     */
    internal var obbCopiedForLastInstall: Int = 0
    /**
     * Cài split nhưng `obb_required=true` mà không có OBB nào được copy → cảnh báo cho user biết game có thể không chạy.
     * true nếu OBB chưa đầy đủ khi cài (để toast hoàn tất có cảnh báo).
     */
    internal var pendingObbIncompleteWarning: Boolean = false
    /**
     * Read by onResume to choose which UI to restore, and it also gates file deletion and the
     * resumed install, which run only when Idle.
     * Starts as Idle and is reset to Idle by applyUninstallCompletedUi; requestPrimaryActionFocus
     * does nothing in any other phase.
     */
    internal var detailPhase: StoreDetailPhase = StoreDetailPhase.Idle
    /**
     * APK tải hoặc gói .apks sau khi giải nén — gỡ sau khi cài xong hoặc thoát màn, không giữ trên máy.
     * File tải về → xóa sau khi cài xong để không giữ lại local.
     * Các file cần xóa sau khi install xong (file tải về .zip/.xapk và file APK đã copy).
     */
    internal val filesToDeleteAfterInstall = mutableListOf<File>()
    private var packageAddedReceiver: BroadcastReceiver? = null
    private var packageRemovedReceiver: BroadcastReceiver? = null
    private var relatedRowGlobalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    /**
     * A single snap helper is kept for the activity's life, so the screenshot list snaps one page
     * per fling across repeated loads.
     */
    private val screenshotsPagerSnap = PagerSnapHelper()

    /**
     * Tracks what the detail screen is doing; startDownload sets Downloading and the hide helpers
     * set Idle.
     * Coarse state of the detail screen; every install result path shown here sets it back to
     * Idle, except the fallback path, which leaves it unchanged.
     */
    internal enum class StoreDetailPhase { Idle, Downloading, Installing }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A trimmed, non-empty EXTRA_APP_KEY wins; otherwise a positive EXTRA_APP_ID becomes its
        // decimal string, e.g. key "  " with id 42 gives "42", and id 0 or missing gives "".
        appLookupKey = intent.getStringExtra(EXTRA_APP_KEY)?.trim()?.takeIf { it.isNotEmpty() }
            ?: intent.getLongExtra(EXTRA_APP_ID, 0L).takeIf { it > 0L }?.toString().orEmpty()
        // The activity finishes before any receiver is registered or any listener is attached.
        if (appLookupKey.isEmpty()) {
            finish()
            return
        }

        registerPackageAddedReceiver()
        registerPackageRemovedReceiver()

        binding.btnDetailBack.setOnClickListener { finish() }
        attachScrollToTopForActionButtons()
        attachDetailTvFocusMotion()
        binding.detailDescription.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && v.isFocusable) scrollDetailDescriptionBlockIntoView(v)
        }
        loadDetail()
    }

    override fun finish() {
        super.finish()
        // Applies the close transition on every exit through finish, including the back button.
        overridePendingTransition(R.anim.nav_close_enter, R.anim.nav_close_exit)
    }

    override fun onResume() {
        super.onResume()
        PendingUninstallTracker.checkAndShowPopup(this)
        // Chỉ đồng bộ nút thao tác khi đang idle; khi đang tải / cài thì khôi phục phần giao diện tương ứng.
        when (detailPhase) {
            StoreDetailPhase.Idle -> {
                hideInstallingSection()
                appDetail?.let { updateActionButton(it) }
            }
            StoreDetailPhase.Downloading -> {
                binding.detailInstallingSection.visibility = View.GONE
                binding.btnAction.visibility = View.GONE
                binding.detailInstalledActions.visibility = View.GONE
                binding.detailProgressSection.visibility = View.VISIBLE
                // Posting defers the focus request until after the visibility changes are laid
                // out, and it is skipped if the activity is already closing.
                binding.root.post {
                    if (!isFinishing) binding.btnCancelDownload.requestFocus()
                }
            }
            StoreDetailPhase.Installing -> {
                binding.detailProgressSection.visibility = View.GONE
                binding.detailInstallingSection.visibility = View.VISIBLE
                binding.detailInstallingTitle.text = getString(R.string.detail_state_installing_short)
                binding.detailInstallingSubtitle.visibility = View.GONE
                binding.btnAction.visibility = View.GONE
                binding.detailInstalledActions.visibility = View.GONE
            }
        }
        // Downloaded files are deleted only while Idle, so an APK that is still downloading or is
        // in use by the installer is kept.
        if (detailPhase == StoreDetailPhase.Idle) {
            deletePendingInstallFiles()
        }
        // Runs after the UI for the current phase is restored, so a resumed install starts from a
        // consistent screen.
        tryResumePendingInstallAfterReturn()
    }

    /**
     * Sau khi từ trang Cài đặt lùi về: tiếp tục cài APK đã chờ "Chấp nhận từ kho này".
     */
    private fun tryResumePendingInstallAfterReturn() {
        if (isFinishing) return
        val d = pendingInstallAfterUnknownSources ?: return
        // While the setting still blocks installs, the pending detail is kept, so the next
        // onResume tries again.
        if (needsUnknownSourceInstallSetting()) return
        if (detailPhase != StoreDetailPhase.Idle) return
        // Cleared before installApp so that a later onResume cannot start the same install a
        // second time.
        pendingInstallAfterUnknownSources = null
        installApp(d)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALL_REQUEST_CODE) {
            // This skips one result and clears the flag, while the pending package and file list
            // stay set for the next result.
            if (installAwaitingPackageInstallerUserAction) {
                installAwaitingPackageInstallerUserAction = false
                return
            }
            // Copied into locals because the fields are reset below, before the outcome is
            // reported.
            val pkg = pendingInstallPackageName
            val installedApks = pendingInstallApkFiles
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallPackageName = null
            pendingInstallApkFiles = emptyList()
            pendingObbIncompleteWarning = false
            // A result code that is not OK still counts as success if the pending package is now
            // installed.
            val ok = resultCode == RESULT_OK || isPackageInstalledCompat(pkg)
            if (ok) {
                val msg = getString(R.string.detail_installed_success)
                showInstallToast(msg, false)
            } else {
                // The failure message is built from the captured file list and package name.
                val msg = inferInstallCancelMessage(installedApks, pkg)
                showInstallToast(msg, true)
            }
            deletePendingInstallFiles()
        }
    }

    /*
     * Shows one store app's detail screen: loadDetail asks StoreApi for the app named by appLookupKey,
     * and its callback either reports an error and closes the screen or fills every section from the
     * result. The filled sections are the title, description, icon, hero cover, version and size, the
     * category and developer lines, the action button and a screenshot carousel. It then starts a
     * second request for other apps in the same category. appDetail keeps the last loaded result.
     * updateDetailFocusChain runs after each visibility change, and focus goes to the primary action
     * once the bound views have been posted.
     */

    private fun loadDetail() {
        StoreApi.getAppDetail(appLookupKey) { res ->
            // A reply after the screen was closed is dropped: Glide refuses loads for a destroyed
            // activity.
            if (isDestroyed) return@getAppDetail
            when (res) {
                is LoadResult.Err -> {
                    // A network failure gets a connection hint; any other error gets the generic
                    // load-error text.
                    val msg = if (res.isNetworkFailure) {
                        getString(R.string.network_error_check_connection)
                    } else {
                        getString(R.string.detail_load_error)
                    }
                    showInstallToast(msg, true)
                    // The screen closes 400 ms after the toast, and the isFinishing check skips
                    // finish when the activity is already closing.
                    binding.root.postDelayed({ if (!isFinishing) finish() }, 400)
                    return@getAppDetail
                }
                is LoadResult.Ok -> {
                    val detail = res.value
                    // An Ok result with no value is handled exactly like an error: toast, then a
                    // delayed close.
                    if (detail == null) {
                        showInstallToast(getString(R.string.detail_load_error), true)
                        binding.root.postDelayed({ if (!isFinishing) finish() }, 400)
                        return@getAppDetail
                    }
            appDetail = detail

            binding.detailTitle.text = detail.name
            bindDetailDescription(detail.description)
            binding.detailDeveloper.text = detail.developer ?: "—"

            binding.detailIcon.contentDescription = detail.name
            // A missing or blank URL loads the bundled default icon instead; with a URL, that same
            // default shows while loading and on failure.
            val iconUrl = detail.icon?.takeIf { it.isNotBlank() }
            if (iconUrl != null) {
                Glide.with(this)
                    .load(iconUrl)
                    .apply(GlideCmsImages.optionsDetailIcon)
                    .fitCenter()
                    .placeholder(R.drawable.default_app_icon)
                    .error(R.drawable.default_app_icon)
                    .into(binding.detailIcon)
            } else {
                Glide.with(this)
                    .load(R.drawable.default_app_icon)
                    .into(binding.detailIcon)
            }

            bindDetailHeroCover(detail)

            // Thông tin kích thước & phiên bản
            detail.current_version?.let { version ->
                binding.detailVersion.text = getString(R.string.detail_version_label, version.version_name)
                // With a version but no size, only the size row is hidden; with no version, the
                // version text becomes a placeholder and size is hidden too.
                version.size?.let { size ->
                    binding.detailSize.visibility = View.VISIBLE
                    binding.detailSize.text = getString(R.string.detail_size_label, formatSize(size.toLong()))
                } ?: run {
                    binding.detailSize.visibility = View.GONE
                }
            } ?: run {
                binding.detailVersion.text = getString(R.string.detail_no_version)
                binding.detailSize.visibility = View.GONE
            }

            // A name that trims to empty counts as missing, so "  " shows the dash; the top meta
            // line uses trimmed values, while the developer field above uses the raw value with
            // its own "—" fallback.
            val categoryName = detail.category?.name?.trim()?.takeIf { it.isNotEmpty() }
            binding.detailCategory.text = categoryName ?: getString(R.string.detail_placeholder_dash)
            val developerLine = detail.developer?.trim()?.takeIf { it.isNotEmpty() }
                ?: getString(R.string.detail_placeholder_dash)
            val categoryLine = categoryName ?: getString(R.string.detail_placeholder_dash)
            binding.detailTopMeta.text = getString(R.string.detail_top_meta_line, categoryLine, developerLine)

            updateActionButton(detail)

            val shots = detail.screenshots?.takeIf { it.isNotEmpty() }
            if (shots != null) {
                binding.detailScreenshotsList.visibility = View.VISIBLE
                binding.detailScreenshotsList.setHasFixedSize(true)
                binding.detailScreenshotsList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false).apply {
                    isSmoothScrollbarEnabled = true
                }
                // Detaching first clears any earlier attachment before the helper is bound to the
                // list again.
                screenshotsPagerSnap.attachToRecyclerView(null)
                screenshotsPagerSnap.attachToRecyclerView(binding.detailScreenshotsList)
                binding.detailScreenshotsList.adapter = ScreenshotsAdapter(this, shots, binding.detailScreenshotsList)
            } else {
                binding.detailScreenshotsList.visibility = View.GONE
            }
            // The media section is shown only when there are screenshots, matching the list's own
            // visibility.
            binding.detailMediaSection.visibility =
                if (shots.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Called after each section visibility change so focus navigation follows what is
            // shown; the related section changes later, so each of its branches calls it again.
            updateDetailFocusChain()

            detail.category?.let { category ->
                StoreApi.getAppsByCategory(category.id, RelatedAppsResultHandler(this, detail))
            } ?: run {
                binding.detailRelatedSection.visibility = View.GONE
                updateDetailFocusChain()
            }

            // Posted so the focus request runs on a later main-thread pass, after the views bound
            // above; it does not wait for the related-apps request.
            binding.root.post {
                requestPrimaryActionFocus()
            }
        }
    }
    }
    }

    /*
     * Renders an app's description on a detail screen, either as one plain text block or as a run of
     * plain text views and focusable copy chips built from the segments of
     * DetailDescriptionCopyMarkup. Each chip opens a copy dialog when clicked, gains elevation while
     * focused, and asks the root ScrollView to centre the description card. The centring runs through
     * posted callbacks, so it happens after layout, and retries while the card has no height yet. On a
     * D-pad up or down press, a chip first centres the card and only lets focus move on a later press.
     * Each rebuild clears the dynamic children and then calls updateDetailFocusChain, and
     * descriptionFocusEntryId chooses where focus enters the block.
     */

    // ── Description ───────────────────────────────────────────────────────────

    private fun bindDetailDescription(raw: String?) {
        // Null, empty or whitespace-only input falls back to the detail_no_description string, so
        // the text shown is never blank.
        val display = (raw?.trim()?.takeIf { it.isNotEmpty() } ?: getString(R.string.detail_no_description))
        val segs = DetailDescriptionCopyMarkup.parseSegments(display)
        val hasCopyChips = segs.any { it is DetailDescriptionCopyMarkup.Segment.Copy && it.text.isNotEmpty() }
        // The plain path is taken when there is no copy markup, or when there is markup but every
        // Copy segment is empty, which leaves nothing to turn into a chip.
        if (!DetailDescriptionCopyMarkup.containsCopyMarkup(display) || !hasCopyChips) {
            clearDynamicDescriptionChildren()
            binding.detailDescription.visibility = View.VISIBLE
            binding.detailDescription.isFocusable = false
            binding.detailDescription.isFocusableInTouchMode = false
            // With markup but no usable chip, the tags are stripped so raw markup never reaches
            // the user.
            binding.detailDescription.text = if (DetailDescriptionCopyMarkup.containsCopyMarkup(display)) {
                DetailDescriptionCopyMarkup.stripCopyTags(display)
            } else {
                display
            }
            updateDetailFocusChain()
            return
        }

        // The static description view is hidden, made unfocusable and emptied, so only the
        // generated children below show the text and take focus.
        binding.detailDescription.visibility = View.GONE
        binding.detailDescription.isFocusable = false
        binding.detailDescription.isFocusableInTouchMode = false
        binding.detailDescription.text = ""
        clearDynamicDescriptionChildren()

        val container = binding.detailDescriptionContainer
        val padH = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_pad_h)
        val padV = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_pad_v)
        val drawablePadPx = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_drawable_pad)
        val iconPx = resources.getDimensionPixelSize(R.dimen.detail_copy_clip_icon_size)
        val minH = resources.getDimensionPixelSize(R.dimen.tv_min_focus_height)
        val marginTopPx = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_margin_top)
        // For example, on a 1920 px wide display the first bound is 1075 px (1920 × 0.56 = 1075.2,
        // truncated). The smaller of that and the max-width dimen is then raised to at least the
        // minimum focus width.
        val maxChipW = minOf(
            (resources.displayMetrics.widthPixels * 0.56f).toInt(),
            resources.getDimensionPixelSize(R.dimen.detail_copy_chip_max_width),
        ).coerceAtLeast(resources.getDimensionPixelSize(R.dimen.tv_min_focus_width))
        val bodyTextPx = resources.getDimension(R.dimen.type_detail_body)
        val ctx: Context = this
        val teal = ContextCompat.getColor(ctx, R.color.primary)

        for (seg in segs) {
            when (seg) {
                is DetailDescriptionCopyMarkup.Segment.Plain -> {
                    // Empty segments add no view, so an empty Plain segment never leaves a blank
                    // gap.
                    if (seg.text.isEmpty()) continue
                    val tv = TextView(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        text = seg.text
                        setTextColor(ContextCompat.getColor(ctx, R.color.text_body_neutral))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextPx)
                        setLineSpacing(0f, 1.5f)
                        typeface = Typeface.SANS_SERIF
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                        }
                        isFocusable = false
                    }
                    container.addView(tv)
                }
                is DetailDescriptionCopyMarkup.Segment.Copy -> {
                    if (seg.text.isEmpty()) continue
                    val label = seg.text
                    // mutate() gives this chip its own drawable state, so the teal tint does not
                    // carry over to other users of the same clipboard icon.
                    val clip: Drawable? = ContextCompat.getDrawable(ctx, R.drawable.ic_detail_clipboard)?.mutate()?.apply {
                        setTint(teal)
                        setBounds(0, 0, iconPx, iconPx)
                    }
                    val tv = TextView(ctx).apply {
                        id = View.generateViewId()
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            topMargin = marginTopPx
                            gravity = Gravity.START
                        }
                        text = label
                        maxWidth = maxChipW
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTextColor(ContextCompat.getColor(ctx, R.color.primary))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextPx)
                        setLineSpacing(0f, 1.5f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        minHeight = minH
                        setPaddingRelative(padH, padV, padH, padV)
                        gravity = Gravity.CENTER_VERTICAL
                        compoundDrawablePadding = drawablePadPx
                        setCompoundDrawablesRelative(clip, null, null, null)
                        isFocusable = true
                        isFocusableInTouchMode = true
                        isClickable = true
                        background = ContextCompat.getDrawable(ctx, R.drawable.bg_detail_copy_chip)
                        // With the state list animator cleared, the elevation change comes from
                        // the focus listener below, and the outline follows the chip background.
                        stateListAnimator = null
                        outlineProvider = ViewOutlineProvider.BACKGROUND
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            defaultFocusHighlightEnabled = false
                        }
                        // label is captured per chip, so each click opens the dialog with that
                        // chip's own text.
                        setOnClickListener { showCopyFromDescriptionDialog(label) }
                        val focusElev = resources.getDimension(R.dimen.detail_copy_chip_elevation_focus)
                        onFocusChangeListener = View.OnFocusChangeListener { v, has ->
                            ViewCompat.setElevation(v, if (has) focusElev else 0f)
                            if (has) scrollDetailDescriptionBlockIntoView(v)
                        }
                        // This must come after the chip's own listeners are set, because it
                        // installs the key listener that does the scroll priming.
                        attachDetailCopyChipVerticalScrollPriming(this)
                    }
                    container.addView(tv)
                }
            }
        }
        // Both paths end here, after the container's children are final, so the focus chain is
        // rebuilt from the current set of views.
        updateDetailFocusChain()
    }

    /**
     * The first child is kept and the rest are removed from the end. For example, with 4 children
     * the views at indices 3, 2 and 1 are removed.
     */
    private fun clearDynamicDescriptionChildren() {
        val c = binding.detailDescriptionContainer
        while (c.childCount > 1) c.removeViewAt(c.childCount - 1)
    }

    /**
     * The root is a ScrollView only in some layouts. Otherwise nothing scrolls. isFinishing is
     * checked again inside the post, because the activity may start finishing before the callback
     * runs.
     */
    private fun scrollDetailDescriptionBlockIntoView(focused: View) {
        val sv = binding.root as? ScrollView ?: return
        if (isFinishing) return
        sv.post {
            if (isFinishing) return@post
            scrollDetailDescriptionCardVerticallyCentered(sv)
        }
    }

    /** Dung sai (px) khi coi thẻ mô tả đã nằm giữa khung cuộn. */
    private fun descriptionCardVerticalCenterSlopPx(): Int =
        (28 * resources.displayMetrics.density).toInt().coerceAtLeast(16)

    /**
     * A hidden card, or one not laid out yet, counts as centred, so the key listener does not
     * consume the key. For example, with scrollY 500 and a viewport of 1080 px the viewport centre
     * is 1040, and at density 2 the slop is 56 px.
     */
    private fun isDescriptionCardVerticallyCenteredInScroll(sv: ScrollView): Boolean {
        val card = binding.detailDescriptionCard
        if (card.visibility != View.VISIBLE || card.height <= 0) return true
        val cardCenterAbs = verticalOffsetInDetailScrollContent(card) + card.height / 2
        val viewportCenterAbs = sv.scrollY + sv.height / 2
        return abs(cardCenterAbs - viewportCenterAbs) <= descriptionCardVerticalCenterSlopPx()
    }

    /**
     * Up to 5 reposts are made while the card height is 0, so there are at most 6 tries. For
     * example, with an offset of 1200, a height of 400 and a viewport of 1080, the target is 1400
     * − 540 = 860, before clamping.
     */
    private fun scrollDetailDescriptionCardVerticallyCentered(sv: ScrollView) {
        val card = binding.detailDescriptionCard
        if (card.visibility != View.VISIBLE) return
        var attempts = 0
        fun tryScroll() {
            if (isFinishing) return
            val h = card.height
            if (h <= 0 && attempts++ < 5) {
                card.post { tryScroll() }
                return
            }
            if (h <= 0) return
            val cardCenterAbs = verticalOffsetInDetailScrollContent(card) + h / 2
            val viewportH = sv.height
            val desired = clampDetailScrollY(sv, cardCenterAbs - viewportH / 2)
            sv.scrollTo(0, desired)
        }
        card.post { tryScroll() }
    }

    /**
     * Chip COPY trong mô tả: dùng **ACTION_DOWN** + DPAD lên/xuống để kịp scroll thẻ **Mô tả** vào giữa
     * rồi mới cho hệ thống chuyển focus.
     */
    private fun attachDetailCopyChipVerticalScrollPriming(chip: View) {
        // Only ACTION_DOWN of D-pad up or down is handled. Returning true when the card is off
        // centre uses up that press, so the scroll happens first and focus moves on a later press
        // once the card is within the slop.
        chip.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return@setOnKeyListener false
            }
            val sv = binding.root as? ScrollView ?: return@setOnKeyListener false
            if (isDescriptionCardVerticallyCenteredInScroll(sv)) {
                return@setOnKeyListener false
            }
            scrollDetailDescriptionCardVerticallyCentered(sv)
            true
        }
    }

    /**
     * Đầu chuỗi focus của block mô tả: [TextView] mô tả nếu còn focus; không thì child container đầu tiên có focus;
     * không thì mục focus bên dưới phần mô tả.
     */
    private fun descriptionFocusEntryId(): Int {
        // The static description is chosen only if it is both visible and focusable. After either
        // bind path it is not focusable, so in those states the search goes on to the container's
        // children.
        if (binding.detailDescription.visibility == View.VISIBLE && binding.detailDescription.isFocusable) {
            return R.id.detail_description
        }
        val c = binding.detailDescriptionContainer
        for (i in 0 until c.childCount) {
            val v = c.getChildAt(i)
            // The static description is skipped here, because the check above already ruled it
            // out.
            if (v.id == R.id.detail_description) continue
            if (v.visibility == View.VISIBLE && v.isFocusable) return v.id
        }
        // When no child can take focus, such as when all children are plain text, entry moves to
        // the target below the section.
        return focusTargetBelowDescriptionSection()
    }

    /*
     * Handles part of the app detail screen: the D-pad focus targets around the description area, the
     * hero preview image, a dialog that copies description text to the clipboard, and the action
     * buttons when the store has no version of the app. The focus helpers read which views are visible
     * right now. They return correct ids only after the hero buttons, media section and related
     * section have been shown or hidden. wireDescriptionCopyChipsIfAny takes ids from those helpers
     * and chains the description rows between them. Every installed check asks PackageManager and
     * treats NameNotFoundException as not installed.
     */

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
            hideHeroCover()
        }
    }

    /** Không có URL bìa/ảnh hợp lệ — ẩn khung và xoá ảnh. */
    private fun hideHeroCover() {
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
    private fun inferInstallCancelMessage(installApks: List<File>, expectedPackageName: String?): String =
        precheckSingleApkBeforeInstall(installApks, expectedPackageName)
            ?: getString(R.string.detail_install_error)

    /*
     * Shows one app's store details and keeps its action buttons, status badge and D-pad focus in step
     * with the store release and the installed package. updateActionButton compares the installed
     * version code and name with the store's current version. It then picks Install, Update or
     * Open/Uninstall and sets the badge. After that it calls syncDetailSizeBadgeRow,
     * updateDetailFocusChain and requestPrimaryActionFocus in that order, since each one reads view
     * visibility set by the steps before it.
     */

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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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

        val endOfScrollButtonId = detailEndOfScrollPrimaryButtonId()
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
                endOfScrollButtonId
            }

        binding.detailRelatedList.nextFocusUpId = upFromMediaToDesc
        binding.detailRelatedList.nextFocusDownId = endOfScrollButtonId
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

    /*
     * Runs an app's store detail screen for remote-control navigation. It decides whether the Open and
     * Uninstall buttons appear, and it steers focus and scrolling. A phase field gates focus
     * restoration, which happens only in the Idle phase. The action buttons share a focus-scale
     * animator and a focus listener that scrolls the page to the top. The screenshots row can be
     * centred on screen. Through a single stored global focus listener, the page scrolls to its bottom
     * when focus enters the related-apps list. All scroll math assumes the root is a ScrollView with
     * one content child; otherwise those helpers return 0 or do nothing.
     */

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

    internal fun requestPrimaryActionFocus() {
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
    internal fun attachDetailRelatedListScrollOnlyOnVerticalEntry() {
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
            if (abs(sv.scrollY - max) <= deadband) return@post
            sv.scrollTo(0, max)
        }
    }

    /*
     * Runs the install flow for one store app on a detail screen. installApp first checks the
     * unknown-sources setting, then any missing legacy storage permissions; when either is needed, it
     * parks the detail in a pending field and shows a dialog. startDownload resets the progress UI,
     * removes older downloads for the package and hands off to downloadApp on the IO
     * dispatcher. Request code 1001 links the storage dialog to onRequestPermissionsResult, which
     * resumes the parked download. detailPhase and downloadCancelled are shared between the UI and the
     * background download, and the two hide helpers return the screen to Idle.
     */

    /** Nhấn Install → kiểm tra quyền rồi tải xuống. */
    private fun installApp(detail: StoreApi.AppDetail) {
        // The unknown-sources check runs first and returns early, so storage permissions are not
        // checked until a later installApp call.
        if (needsUnknownSourceInstallSetting()) {
            pendingInstallAfterUnknownSources = detail
            showInstallPermissionDialog()
            return
        }
        // Only permissions not yet granted are kept; if the legacy list is empty, the download
        // starts directly.
        val missing = RuntimePermissions.legacyStoragePermissionsIfNeeded()
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            pendingInstallDetail = detail
            showStoragePermissionDialog(missing)
            return
        }
        startDownload(detail)
    }

    private fun startDownload(detail: StoreApi.AppDetail) {
        // A detail without current_version returns silently and leaves the UI untouched.
        val version = detail.current_version ?: return
        val downloadUrl = version.download_url

        // The flag is cleared so an earlier cancel cannot stop this new download. The cancel
        // button only sets the flag, so the download code has to poll it.
        downloadCancelled = false
        detailPhase = StoreDetailPhase.Downloading
        binding.detailInstallingSection.visibility = View.GONE
        binding.btnAction.visibility = View.GONE
        binding.detailInstalledActions.visibility = View.GONE
        binding.detailStoreStatus.visibility = View.VISIBLE
        binding.detailStoreStatus.text = getString(R.string.detail_downloading, 0)
        binding.detailProgressSection.visibility = View.VISIBLE
        binding.detailProgressBar.progress = 0
        binding.detailProgressPercent.text = "0%"
        binding.detailProgressSpeed.text = getString(R.string.detail_progress_speed, "—")
        binding.detailProgressSize.text = "0 MB / 0 MB"
        binding.btnCancelDownload.visibility = View.VISIBLE
        binding.btnCancelDownload.setOnClickListener { downloadCancelled = true }
        // Posting defers the focus request until after layout, and it is skipped if the activity
        // is finishing.
        binding.root.post { if (!isFinishing) binding.btnCancelDownload.requestFocus() }

        // Falls back to cacheDir when external files storage is unavailable.
        val dir = getExternalFilesDir(null) ?: cacheDir
        // Removes earlier downloads of the same package by prefix. The trailing underscore keeps
        // "download_com.a_" from matching files of "com.ab". A null listFiles result skips this
        // step.
        dir.listFiles()?.filter { it.isFile && it.name.startsWith("download_${detail.package_name}_") }?.forEach { it.delete() }
        // The millisecond timestamp makes each file name unique, for example
        // download_com.example_<millis> followed by the extension derived from package_type and
        // the URL.
        val opaqueStem = "download_${detail.package_name}_${System.currentTimeMillis()}"
        val saveFile = File(dir, opaqueStem + PackageDownloadNaming.fileExtensionFromVersion(version.package_type, downloadUrl))

        // Launched in lifecycleScope, so the work ends with the activity, and it runs off the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) {
            downloadApp(this@AppDetailActivity, downloadUrl, Ref.ObjectRef<File>().apply { element = saveFile }, dir, opaqueStem, version.package_type, detail)
        }
    }

    /**
     * Returns to Idle and hides all progress views. The action button is refreshed only when
     * appDetail is set.
     */
    internal fun hideProgressAndRestoreButton() {
        detailPhase = StoreDetailPhase.Idle
        hideInstallingSection()
        binding.detailProgressSection.visibility = View.GONE
        binding.detailStoreStatus.visibility = View.GONE
        binding.btnCancelDownload.visibility = View.GONE
        appDetail?.let { updateActionButton(it) }
    }

    /**
     * Puts the screen back into the same Idle state as hideProgressAndRestoreButton.
     */
    internal fun hideProgressAndShowError() {
        detailPhase = StoreDetailPhase.Idle
        hideInstallingSection()
        binding.detailProgressSection.visibility = View.GONE
        binding.detailStoreStatus.visibility = View.GONE
        binding.btnCancelDownload.visibility = View.GONE
        appDetail?.let { updateActionButton(it) }
    }

    /**
     * Uses applicationContext so the toast does not hold the activity. Errors show for the long
     * duration and other messages for the short one.
     */
    internal fun showInstallToast(message: String, isError: Boolean) {
        // Hiện toast sau 280ms, bỏ qua nếu activity đang finish
        val appCtx = applicationContext
        binding.root.postDelayed({
            if (isFinishing) return@postDelayed
            try {
                Toast.makeText(appCtx, message, if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                // Bỏ qua lỗi khi hiện toast
            }
        }, 280)
    }

    /** Dialog yêu cầu cho phép cài từ nguồn không xác định (Unknown sources). */
    private fun showInstallPermissionDialog() {
        if (isFinishing) return
        val dlgView = layoutInflater.inflate(R.layout.dialog_install_unknown_sources, null)
        val dialog = AlertDialog.Builder(this, R.style.Theme_TalnevanStore_AppCompat_Dialog)
            .setView(dlgView)
            .setCancelable(true)
            .create()
        // Clearing the pending detail on cancel means nothing resumes after the dialog is
        // dismissed this way.
        dialog.setOnCancelListener { pendingInstallAfterUnknownSources = null }
        InstallUnknownSourcesUi.bindInstallUnknownSourcesActionCard(this, dlgView,
            onOpenSuccess = DismissDialogAction(dialog),
            onOpenFailed = {
                showInstallToast(getString(R.string.permission_install_unknown_open_failed), true)
            },
            onLater = {
                pendingInstallAfterUnknownSources = null
                dialog.dismiss()
            })
        dialog.show()
        // Called after show(), because the dialog window exists only once the dialog is shown.
        InstallUnknownSourcesUi.applyWideToolDialogWindow(this, dialog)
        dlgView.findViewById<Button>(R.id.install_perm_btn_open_settings).requestFocus()
    }

    /** Dialog xin quyền bộ nhớ khi cài từ in-app. */
    private fun showStoragePermissionDialog(missingPermissions: List<String>) {
        // Does nothing when there is no missing permission to ask for.
        if (isFinishing || missingPermissions.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_storage_title)
            .setMessage(R.string.permission_storage_message)
            .setPositiveButton(R.string.permission_btn_allow) { _, _ ->
                ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), REQUEST_STORAGE_PERMISSION)
            }
            .setNegativeButton(R.string.permission_btn_later) { _, _ ->
                pendingInstallDetail = null
                showInstallToast(getString(R.string.detail_install_error), true)
            }
            .setCancelable(true)
            .setOnCancelListener { pendingInstallDetail = null }
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_STORAGE_PERMISSION) return
        // A result with no parked detail is ignored. Clearing the detail before acting stops a
        // repeated result from starting a second download.
        val detail = pendingInstallDetail ?: return
        pendingInstallDetail = null
        // An empty grantResults array counts as a denial, as does any single permission not
        // granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startDownload(detail)
        } else {
            showInstallToast(getString(R.string.detail_install_error), true)
        }
    }

    /**
     * Each file is deleted on its own so a failure does not stop the rest. The list is cleared
     * afterwards even for files that could not be removed.
     */
    private fun deletePendingInstallFiles() {
        for (file in filesToDeleteAfterInstall) {
            try {
                if (file.exists()) {
                    file.deleteRecursively()
                }
            } catch (_: Exception) {
                // Bỏ qua file không xóa được
            }
        }
        filesToDeleteAfterInstall.clear()
    }

    /*
     * Installs a downloaded store package from the detail screen. Files that are not .zip, .xapk or
     * .apks go straight to proceedToPackageInstaller. An archive that zipIsSingleApk accepts is copied
     * to a .apk file and installed. Other archives are unpacked on the IO dispatcher, filtered to this
     * device's splits and given a resolved package name, and their OBB files are copied before the
     * selected APKs reach the installer. detailPhase, the installing section and the action button are
     * reset together on every failure path, and filesToDeleteAfterInstall gathers the temporary files
     * the install leaves behind.
     */

    /**
     * Chooses one of three routes by the file name's extension and the zipIsSingleApk check; only
     * the unpacking route runs off the main thread.
     */
    fun installFromFile(downloadedFile: File, detail: StoreApi.AppDetail) {
        obbCopiedForLastInstall = 0
        pendingObbIncompleteWarning = false
        filesToDeleteAfterInstall.clear()

        // Stops before touching any file, so the download is not queued for deletion, and returns
        // the screen to Idle before the permission dialog opens.
        if (needsUnknownSourceInstallSetting()) {
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            binding.detailProgressSection.visibility = View.GONE
            binding.detailStoreStatus.visibility = View.GONE
            appDetail?.let { updateActionButton(it) }
            showInstallPermissionDialog()
            return
        }

        val name = downloadedFile.name
        // The checks ignore case, so "Game.XAPK" takes the archive route.
        val isXapkOrZip = name.endsWith(".zip", ignoreCase = true) || name.endsWith(".xapk", ignoreCase = true)
        val isSplitApks = name.endsWith(".apks", ignoreCase = true)
        // Everything else is installed as is, and the downloaded file itself is queued for
        // deletion.
        if (!isXapkOrZip && !isSplitApks) {
            filesToDeleteAfterInstall.add(downloadedFile)
            proceedToPackageInstaller(listOf(downloadedFile), detail, installingUiAlreadyShown = false)
            return
        }

        // The copy keeps the archive's bytes but gives the installer a file whose name ends in
        // .apk.
        if (zipIsSingleApk(downloadedFile)) {
            val copyDir = downloadedFile.parentFile
            // parentFile is null for a bare relative path, so there is nowhere to put the copy and
            // the install ends with an error toast.
            if (copyDir == null) {
                detailPhase = StoreDetailPhase.Idle
                showInstallToast(getString(R.string.detail_install_error), isError = true)
                appDetail?.let { updateActionButton(it) }
                return
            }
            // The timestamp suffix keeps this copy from colliding with earlier ones, and overwrite
            // covers a leftover file that has the same name.
            val copyFile = File(copyDir, "install_${System.currentTimeMillis()}.apk")
            downloadedFile.copyTo(copyFile, overwrite = true)
            // Xóa file APK tạm đã copy và file .zip tải về sau khi install
            filesToDeleteAfterInstall.add(downloadedFile)
            filesToDeleteAfterInstall.add(copyFile)
            proceedToPackageInstaller(listOf(copyFile), detail, installingUiAlreadyShown = false)
            return
        }

        // The phase becomes Installing before the coroutine starts, so the screen reflects the
        // unpacking while it runs in the background.
        detailPhase = StoreDetailPhase.Installing
        binding.detailStoreStatus.visibility = View.GONE
        binding.detailProgressSection.visibility = View.GONE
        showInstallingProgress(
            getString(R.string.detail_xapk_title_unpacking),
            getString(R.string.detail_xapk_sub_unpacking),
        )
        // The coroutine is tied to the activity's lifecycle, and all UI changes switch back to the
        // main thread with withContext.
        lifecycleScope.launch(Dispatchers.IO) {
            var extractDir: File? = null
            try {
                // A null result means the extraction failed, and the downloaded archive is left in
                // place.
                extractDir = extractZipArchiveToDirectory(downloadedFile)
                if (extractDir == null) {
                    withContext(Dispatchers.Main) {
                        detailPhase = StoreDetailPhase.Idle
                        hideInstallingSection()
                        appDetail?.let { updateActionButton(it) }
                        showInstallToast(getString(R.string.detail_install_error), isError = true)
                    }
                    return@launch
                }
                // The archive is removed as soon as it has been extracted, which is why it never
                // enters the deletion list on this route.
                downloadedFile.delete()

                withContext(Dispatchers.Main) {
                    showInstallingProgress(getString(R.string.detail_state_installing_short), null)
                }

                // The manifest may be null, and then the expansion paths default to an empty list.
                val manifest = XapkManifestParser.parse(extractDir)
                val apksAll = collectSplitApksFromDirectory(extractDir)
                if (apksAll.isEmpty()) {
                    extractDir.deleteRecursively()
                    withContext(Dispatchers.Main) {
                        detailPhase = StoreDetailPhase.Idle
                        hideInstallingSection()
                        appDetail?.let { updateActionButton(it) }
                        showInstallToast(getString(R.string.detail_install_error), isError = true)
                    }
                    return@launch
                }
                // Any exception during filtering becomes null, so it is handled like a set with no
                // usable splits.
                val selected = try {
                    SplitApkSelector.filterForDevice(this@AppDetailActivity, extractDir, apksAll, manifest)
                } catch (e: Exception) {
                    null
                }
                if (selected == null) {
                    extractDir.deleteRecursively()
                    withContext(Dispatchers.Main) {
                        detailPhase = StoreDetailPhase.Idle
                        hideInstallingSection()
                        appDetail?.let { updateActionButton(it) }
                        showInstallToast(getString(R.string.detail_install_error), isError = true)
                    }
                    return@launch
                }
                val pkgResolved = XapkPackageResolver.resolve(
                    this@AppDetailActivity,
                    manifest?.packageName,
                    selected,
                    extractDir,
                    detail.package_name,
                )
                val obbCopied = XapkObbHelper.tryCopyObbFromExtract(
                    extractDir,
                    pkgResolved,
                    manifest?.expansionRelativePaths ?: emptyList(),
                )
                // extractDir is a var captured by the lambdas, so Kotlin cannot smart-cast it
                // there; this val passes the non-null directory into the main-thread block.
                val unpackedDir: File = extractDir
                withContext(Dispatchers.Main) {
                    // The selected APKs live inside this directory, so the whole directory is
                    // deleted after the install and not before.
                    finishInstallPrep(unpackedDir, obbCopied, selected, detail)
                }
            } catch (e: CancellationException) {
                extractDir?.deleteRecursively()
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "xapk unpack/install prep", e)
                extractDir?.deleteRecursively()
                withContext(Dispatchers.Main) {
                    detailPhase = StoreDetailPhase.Idle
                    hideInstallingSection()
                    appDetail?.let { updateActionButton(it) }
                    showInstallToast(getString(R.string.detail_install_error), isError = true)
                }
            }
        }
    }

    /**
     * Runs a preflight check, then tries the compatibility intent, then a PackageInstaller
     * session, and uses the intent as the last fallback only for a single APK.
     */
    fun proceedToPackageInstaller(
        installApks: List<File>,
        detail: StoreApi.AppDetail,
        installingUiAlreadyShown: Boolean,
    ) {
        pendingInstallApkFiles = installApks
        pendingInstallPackageName = detail.package_name
        // A non-null result is an error message, and it aborts the install after all pending state
        // has been cleared.
        val preflightError = precheckSingleApkBeforeInstall(installApks, detail.package_name)
        if (preflightError != null) {
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallApkFiles = emptyList()
            pendingInstallPackageName = null
            pendingObbIncompleteWarning = false
            showInstallToast(preflightError, isError = true)
            return
        }
        detailPhase = StoreDetailPhase.Installing
        binding.detailStoreStatus.visibility = View.GONE
        if (!installingUiAlreadyShown) {
            // For several APKs the subtitle shows the count, so three splits fill the string's
            // argument with 3.
            val sub = if (installApks.size > 1) {
                getString(R.string.detail_xapk_sub_installing_splits, installApks.size)
            } else {
                null
            }
            showInstallingProgress(getString(R.string.detail_state_installing_short), sub)
        }
        // Compatibility mode applies only to single APKs; a set of splits always goes through the
        // session.
        if (InstallModePrefs.isCompatibilityModeEnabled(this) && installApks.size == 1) {
            installViaIntent(installApks.first())
            return
        }
        // A true result means the session took over the install, so nothing more happens here.
        if (installViaPackageInstaller(installApks, detail.package_name)) return
        // Không cho merge split APK tự động; split không có trong PackageInstaller session thì dừng.
        if (installApks.size > 1) {
            obbCopiedForLastInstall = 0
            pendingObbIncompleteWarning = false
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallApkFiles = emptyList()
            pendingInstallPackageName = null
            showInstallToast(
                getString(R.string.detail_install_split_needs_installer),
                isError = true,
            )
            return
        }
        // This fallback is reached only with exactly one APK, because larger sets returned above.
        installViaIntent(installApks.first())
    }

    /*
     * Installs downloaded APKs through a PackageInstaller session and drives the detail screen's
     * installing panel from the result. installViaPackageInstaller streams every non-empty file into
     * one session and commits it with a broadcast PendingIntent. A receiver registered for a
     * per-session action then handles the outcome. That receiver is kept in installResultReceiver so
     * unregisterInstallReceiver can remove it from any path. Once the outcome is final, the receiver
     * resets detailPhase to Idle, clears the OBB counters and restores the action button. On a
     * pending-user-action result it launches the system confirmation and stays registered, because the
     * final status arrives as a second broadcast to the same action.
     */

    /**
     * UI "Đang cài đặt" trong trang chi tiết.
     */
    fun showInstallingProgress(title: CharSequence, subtitle: CharSequence?) {
        // Hides download progress, the action button and the installed actions so only the
        // installing panel is visible; the subtitle row collapses when the text is null or empty.
        binding.detailProgressSection.visibility = View.GONE
        binding.detailInstallingSection.visibility = View.VISIBLE
        binding.btnAction.visibility = View.GONE
        binding.detailInstalledActions.visibility = View.GONE
        binding.detailInstallingTitle.text = title
        if (subtitle.isNullOrEmpty()) {
            binding.detailInstallingSubtitle.visibility = View.GONE
        } else {
            binding.detailInstallingSubtitle.text = subtitle
            binding.detailInstallingSubtitle.visibility = View.VISIBLE
        }
    }

    private fun showInstallingSection() {
        showInstallingProgress(getString(R.string.detail_state_installing_short), null)
    }

    fun hideInstallingSection() {
        // Does not bring back the action button; the result paths call updateActionButton right
        // after to restore it.
        binding.detailInstallingSection.visibility = View.GONE
        binding.detailInstallingSubtitle.visibility = View.GONE
    }

    /**
     * Cài đặt bằng PackageInstaller Session API.
     * Xử lý split APKs tự động.
     */
    private fun installViaPackageInstaller(apkFiles: List<File>, expectedPackageName: String?): Boolean {
        // Missing or zero-length files are dropped; if none remain the method returns false at
        // once, before any session or receiver exists and without touching the pending fields.
        val validFiles = apkFiles.filter { it.exists() && it.length() > 0 }
        if (validFiles.isEmpty()) return false

        // Stays -1 until createSession succeeds, so the cleanup at the end abandons a session only
        // if one was actually created.
        var sessionId = -1
        try {
            val packageInstaller = packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            )

            // Android 12+: bind session to target package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Null or blank names are skipped, so the session is tied to a package only when
                // one is known; with a name set, the installer refuses APKs of another package.
                expectedPackageName?.trim()?.takeIf { it.isNotEmpty() }?.let { params.setAppPackageName(it) }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setInstallReason(PackageManager.INSTALL_REASON_USER)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Không bắt buộc user action trước khi hiện hộp thoại (miễn không sideload / không downgrade khó tin cậy).
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
            }

            // From here on, any exception reaches the outer catch with sessionId already set, so
            // the session gets abandoned.
            sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)

            try {
                // Copy tất cả APK vào session (handles split APKs)
                validFiles.forEachIndexed { index, file ->
                    FileInputStream(file).use { input ->
                        session.openWrite("split_$index", 0, file.length()).use { output ->
                            input.copyTo(output)
                            // Flushes the written bytes to disk before the stream is closed by
                            // use.
                            session.fsync(output)
                        }
                    }
                }
            } catch (e: Exception) {
                // Closes the session on a write failure, then rethrows so the outer catch logs it
                // and abandons the session.
                try { session.close() } catch (_: Exception) {}
                throw e
            }

            // BroadcastReceiver để nhận kết quả cài đặt — phải giữ reference để unregister sau khi dùng (tránh leak / lặp dialog).
            val action = "vn.talnevan.store.INSTALL_RESULT_$sessionId"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, resultIntent: Intent?) {
                    if (resultIntent == null) return
                    // A missing status extra reads as STATUS_FAILURE and therefore ends in the
                    // failure branch.
                    val status = resultIntent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    val message = resultIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

                    when (status) {
                        PackageInstaller.STATUS_SUCCESS -> {
                            // The receiver is unregistered first, so a repeated broadcast is not
                            // handled again; pending files are deleted before the list is cleared.
                            unregisterInstallReceiver()
                            detailPhase = StoreDetailPhase.Idle
                            deletePendingInstallFiles()
                            pendingInstallApkFiles = emptyList()
                            pendingInstallPackageName = null
                            hideInstallingSection()
                            appDetail?.let { updateActionButton(it) }
                            // The OBB values are read and reset before the message is chosen. For
                            // example, 3 copied files give the OBB success text with 3, and 0
                            // copied plus the incomplete flag gives the warning. A nonzero count
                            // wins over the flag.
                            val copiedObb = obbCopiedForLastInstall
                            val obbIncomplete = pendingObbIncompleteWarning
                            obbCopiedForLastInstall = 0
                            pendingObbIncompleteWarning = false
                            val doneMsg = when {
                                copiedObb > 0 -> getString(R.string.detail_installed_success_obb, copiedObb)
                                obbIncomplete -> getString(R.string.detail_installed_success_obb_incomplete)
                                else -> getString(R.string.detail_installed_success)
                            }
                            showInstallToast(doneMsg, isError = false)
                        }
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            // The confirmation is first read as an Intent, using the typed getter
                            // on Android 13 and later; only if that is null is the same extra
                            // tried as an IntentSender.
                            val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                resultIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                resultIntent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            }
                            val intentSender = if (confirmIntent == null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    resultIntent.getParcelableExtra(Intent.EXTRA_INTENT, IntentSender::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    resultIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? IntentSender
                                }
                            } else {
                                null
                            }
                            if (confirmIntent != null) {
                                try {
                                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(confirmIntent)
                                    // Do NOT unregister receiver yet — still waiting for final status.
                                } catch (e: Exception) {
                                    // If the confirmation cannot be started, the counters,
                                    // receiver, phase and panel are reset and an error toast is
                                    // shown.
                                    obbCopiedForLastInstall = 0
                                    pendingObbIncompleteWarning = false
                                    unregisterInstallReceiver()
                                    detailPhase = StoreDetailPhase.Idle
                                    hideInstallingSection()
                                    appDetail?.let { updateActionButton(it) }
                                    showInstallToast(getString(R.string.detail_install_error), isError = true)
                                }
                            } else if (intentSender != null) {
                                try {
                                    // Set before launching so it is already true when the
                                    // confirmation's activity result comes back.
                                    installAwaitingPackageInstallerUserAction = true
                                    @Suppress("DEPRECATION")
                                    startIntentSenderForResult(
                                        intentSender,
                                        REQUEST_INSTALL_INTENT_SENDER,
                                        null,
                                        0,
                                        0,
                                        0,
                                    )
                                } catch (e: Exception) {
                                    installAwaitingPackageInstallerUserAction = false
                                    obbCopiedForLastInstall = 0
                                    pendingObbIncompleteWarning = false
                                    unregisterInstallReceiver()
                                    detailPhase = StoreDetailPhase.Idle
                                    hideInstallingSection()
                                    appDetail?.let { updateActionButton(it) }
                                    showInstallToast(getString(R.string.detail_install_error), isError = true)
                                }
                            } else {
                                // The extra held neither an Intent nor an IntentSender, so this is
                                // handled like a failed launch.
                                obbCopiedForLastInstall = 0
                                pendingObbIncompleteWarning = false
                                unregisterInstallReceiver()
                                detailPhase = StoreDetailPhase.Idle
                                hideInstallingSection()
                                appDetail?.let { updateActionButton(it) }
                                showInstallToast(getString(R.string.detail_install_error), isError = true)
                            }
                        }
                        else -> {
                            // Asked with the raw status and message before the receiver is
                            // unregistered. A non-null APK sends the install through
                            // installViaIntent, and the early return leaves detailPhase, the
                            // pending fields and the panel untouched.
                            val fallbackApk = resolveFallbackApkForAbortedInstall(status, message)
                            obbCopiedForLastInstall = 0
                            pendingObbIncompleteWarning = false
                            unregisterInstallReceiver()
                            if (fallbackApk != null) {
                                installViaIntent(fallbackApk)
                                return
                            }
                            detailPhase = StoreDetailPhase.Idle
                            pendingInstallApkFiles = emptyList()
                            pendingInstallPackageName = null
                            hideInstallingSection()
                            appDetail?.let { updateActionButton(it) }
                            // The toast text comes from resolveInstallFailureMessage, built from
                            // the status code and the system message.
                            showInstallToast(resolveInstallFailureMessage(status, message), isError = true)
                        }
                    }
                }
            }
            // Stored before registration so unregisterInstallReceiver can find it from every
            // branch, including the setup-failure cleanup below.
            installResultReceiver = receiver

            val filter = IntentFilter(action)
            registerReceiverCompat(receiver, filter)

            // Using the session id as request code keeps PendingIntents of different sessions
            // distinct. FLAG_MUTABLE on Android 12 and later lets PackageInstaller fill in the
            // status extras when it sends the broadcast.
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                sessionId,
                Intent().apply {
                    setAction(action)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE
                    else 0),
            )

            // The outcome arrives later through the PendingIntent, so returning true only means
            // the session was committed, not that the app is installed.
            session.commit(pendingIntent.intentSender)
            // close() release file handle; kết quả vẫn qua PackageInstaller + receiver.
            session.close()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "packageInstaller session", e)
        }

        // Reached only when an exception escaped setup or commit; it clears the receiver, pending
        // state and OBB counters, and abandons the session if createSession returned an id.
        obbCopiedForLastInstall = 0
        pendingObbIncompleteWarning = false
        unregisterInstallReceiver()
        pendingInstallApkFiles = emptyList()
        pendingInstallPackageName = null
        if (sessionId >= 0) {
            try { packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
        }
        return false
    }

    private fun unregisterInstallReceiver() {
        try {
            // Errors from unregisterReceiver, such as the receiver already being removed, are
            // swallowed and the field is cleared either way, so the many branches can call this
            // repeatedly.
            installResultReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        installResultReceiver = null
    }

    /*
     * Manages the install side of an app detail screen. It tracks a phase (Idle, Downloading,
     * Installing) and holds the APK files and package name of the install in progress. It listens for
     * system package broadcasts: when the package named in the loaded detail is added, or removed
     * without being replaced, it posts back to the UI, resets the phase to Idle and refreshes the
     * action button. Installs can go to the system installer through a content-URI intent, with a
     * precheck for single-APK installs and helpers that turn installer failure statuses into messages.
     * onDestroy detaches listeners and receivers and clears all pending install state.
     */

    private fun registerPackageAddedReceiver() {
        // Returns early if a receiver is already registered, so it is never registered twice.
        if (packageAddedReceiver != null) return
        packageAddedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != Intent.ACTION_PACKAGE_ADDED) return
                // Package broadcasts carry a "package:<name>" URI, and schemeSpecificPart yields
                // the bare name that is compared with the detail.
                val pkg = intent.data?.schemeSpecificPart ?: return
                val detail = appDetail ?: return
                if (pkg != detail.package_name) return
                // Queues the UI work on the root view, and the isFinishing check keeps a closing
                // activity from being touched.
                binding.root.post {
                    if (isFinishing) return@post
                    detailPhase = StoreDetailPhase.Idle
                    hideInstallingSection()
                    updateActionButton(detail)
                    // Only a completed add deletes the downloaded install files; removal leaves
                    // them.
                    deletePendingInstallFiles()
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        registerReceiverCompat(packageAddedReceiver, filter)
    }

    private fun unregisterPackageAddedReceiver() {
        try {
            packageAddedReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        packageAddedReceiver = null
    }

    private fun registerPackageRemovedReceiver() {
        if (packageRemovedReceiver != null) return
        packageRemovedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != Intent.ACTION_PACKAGE_REMOVED) return
                // EXTRA_REPLACING is true when the removal is part of an update, which is followed
                // by an add broadcast, so only true uninstalls refresh the screen.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val pkg = intent.data?.schemeSpecificPart ?: return
                val detail = appDetail ?: return
                if (pkg != detail.package_name) return
                binding.root.post {
                    if (isFinishing) return@post
                    detailPhase = StoreDetailPhase.Idle
                    hideInstallingSection()
                    updateActionButton(detail)
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply { addDataScheme("package") }
        registerReceiverCompat(packageRemovedReceiver, filter)
    }

    private fun unregisterPackageRemovedReceiver() {
        try {
            packageRemovedReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        packageRemovedReceiver = null
    }

    private fun registerReceiverCompat(receiver: BroadcastReceiver?, filter: IntentFilter) {
        if (receiver == null) return
        // From API 33 the not-exported flag is passed, so other apps cannot target the receiver
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Null permission and null handler deliver callbacks on the main thread.
            registerReceiver(receiver, filter, null, null)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
    }

    private fun precheckSingleApkBeforeInstall(
        installApks: List<File>,
        expectedPackageName: String?
    ): String? {
        // Only a single-APK install is checked; any other count returns null, meaning no error.
        if (installApks.size != 1) return null
        val apk = installApks.firstOrNull() ?: return getString(R.string.detail_install_invalid_apk)
        if (!apk.exists() || apk.length() <= 0L) return getString(R.string.detail_install_invalid_apk)
        return try {
            val pkgInfo = packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                ?: return getString(R.string.detail_install_invalid_apk)
            // A null or blank expected name, such as "  " trimmed to empty, skips the package-name
            // match.
            val expected = expectedPackageName?.trim().orEmpty()
            if (expected.isNotEmpty() && pkgInfo.packageName != expected) {
                return getString(R.string.detail_install_invalid_apk)
            }
            // ApplicationInfo.minSdkVersion exists only from API 24, so on older devices minSdk
            // counts as 0 and the check passes.
            val minSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pkgInfo.applicationInfo?.minSdkVersion ?: 0
            } else {
                0
            }
            // For example, an archive with minSdk 30 on an API 28 device returns the not-supported
            // message.
            if (minSdk > Build.VERSION.SDK_INT) {
                return getString(R.string.detail_install_sdk_not_supported)
            }
            null
        } catch (_: Exception) {
            getString(R.string.detail_install_invalid_apk)
        }
    }

    private fun resolveInstallFailureMessage(status: Int, statusMessage: String): String {
        val msg = statusMessage.lowercase()
        // Message text is tested before status codes, so a STATUS_FAILURE_INCOMPATIBLE whose
        // message says "parse error" still maps to the invalid-APK text.
        return when {
            msg.contains("parse error") -> getString(R.string.detail_install_invalid_apk)
            msg.contains("requires newer sdk") || msg.contains("min sdk") ->
                getString(R.string.detail_install_sdk_not_supported)
            status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                getString(R.string.detail_install_sdk_not_supported)
            status == PackageInstaller.STATUS_FAILURE_INVALID ->
                getString(R.string.detail_install_invalid_apk)
            else -> getString(R.string.detail_install_error)
        }
    }

    private fun resolveFallbackApkForAbortedInstall(status: Int, statusMessage: String): File? {
        val msg = statusMessage.lowercase()
        // An abort is recognised from the status code or from either phrase in the lowercased
        // message.
        val aborted = status == PackageInstaller.STATUS_FAILURE_ABORTED ||
            msg.contains("install_failed_aborted") ||
            msg.contains("user rejected permission")
        if (!aborted) return null
        // The fallback file is returned only for a single pending APK that still exists and is
        // non-empty; otherwise null.
        if (pendingInstallApkFiles.size != 1) return null
        val apk = pendingInstallApkFiles.firstOrNull() ?: return null
        return if (apk.exists() && apk.length() > 0L) apk else null
    }

    override fun onDestroy() {
        // The focus listener is removed only while the view tree observer is alive, since a dead
        // observer cannot be used.
        relatedRowGlobalFocusListener?.let { listener ->
            val observer = binding.root.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnGlobalFocusChangeListener(listener)
            }
        }
        relatedRowGlobalFocusListener = null
        unregisterInstallReceiver()
        unregisterPackageAddedReceiver()
        unregisterPackageRemovedReceiver()
        pendingInstallApkFiles = emptyList()
        pendingInstallPackageName = null
        pendingInstallAfterUnknownSources = null
        installAwaitingPackageInstallerUserAction = false
        pendingObbIncompleteWarning = false
        super.onDestroy()
    }

    private fun installViaIntent(apkFile: File) {
        try {
            // The intent path never waits on a PackageInstaller confirmation, so this flag is
            // cleared first.
            installAwaitingPackageInstallerUserAction = false
            // FileProvider.getUriForFile throws IllegalArgumentException if no provider matches
            // this authority or the file lies outside its paths, which lands in the catch below.
            val authority = "$packageName.fileprovider"
            val fileUri = FileProvider.getUriForFile(this, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The URI is also set as ClipData so the read grant flag covers it when the intent
                // is delivered.
                clipData = ClipData.newUri(contentResolver, "", fileUri)
                flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // If no activity can open the APK URI, the screen and pending state are reset just as
            // on failure, and the user is told no installer exists.
            val resInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resInfo == null) {
                detailPhase = StoreDetailPhase.Idle
                hideInstallingSection()
                appDetail?.let { updateActionButton(it) }
                pendingInstallApkFiles = emptyList()
                pendingInstallPackageName = null
                pendingObbIncompleteWarning = false
                showInstallToast(getString(R.string.detail_install_no_installer), isError = true)
                return
            }
            // This local hides the activity's own packageName; it is the resolved installer's
            // package.
            val packageName = resInfo.activityInfo?.packageName
            if (packageName != null) {
                // The installer is also granted read access to the URI explicitly.
                grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivityForResult(intent, INSTALL_REQUEST_CODE)
        } catch (e: Exception) {
            Log.e(TAG, "installViaIntent", e)
            detailPhase = StoreDetailPhase.Idle
            hideInstallingSection()
            appDetail?.let { updateActionButton(it) }
            pendingInstallApkFiles = emptyList()
            pendingInstallPackageName = null
            pendingObbIncompleteWarning = false
            showInstallToast(getString(R.string.detail_install_error), isError = true)
        }
    }

    /** True if the zip is itself an APK (classes.dex, AndroidManifest.xml or META-INF/ entries) and holds no nested .apk file. */
    private fun zipIsSingleApk(zipFile: File): Boolean {
        if (!zipFile.exists()) return false
        return try {
            var hasApkContent = false
            var hasNestedApk = false
            ZipFile(zipFile).use { zf ->
                for (entry in zf.entries()) {
                    // Backslash separators are normalised so the names compare as
                    // forward-slash paths.
                    val name = entry.name.replace('\\', '/')
                    if (name == "classes.dex" || name == "AndroidManifest.xml" || name.startsWith("META-INF/")) hasApkContent = true
                    // Directory entries are skipped and the suffix test ignores case, so
                    // "Base.APK" counts as a nested APK.
                    if (!name.endsWith("/") && name.lowercase().endsWith(".apk")) hasNestedApk = true
                }
            }
            // A zip holding AndroidManifest.xml and classes.dex gives true; adding split.apk gives
            // false, and an unreadable zip gives false through the catch.
            hasApkContent && !hasNestedApk
        } catch (_: Exception) {
            false
        }
    }

    /*
     * Backs an app detail screen with two horizontal rows, one of related app cards and one of
     * screenshots, plus helpers that unpack a downloaded zip archive and list its APK files. In the
     * rows, the first and last items point their outer focus direction back at themselves, so D-pad
     * focus stops at the row edges. A focused screenshot scrolls its row and then asks the activity to
     * center that row vertically. The extraction helper writes to a fresh timestamped folder next to
     * the archive, and the APK collector reads that folder back in install order.
     */

    internal class RelatedAppsAdapter(
        private val activity: AppDetailActivity,
        private val apps: List<StoreApp>,
        private val onItemClick: (StoreApp) -> Unit,
    ) : RecyclerView.Adapter<RelatedAppsAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val ctx = parent.context
            val v = LayoutInflater.from(ctx).inflate(R.layout.item_app_card, parent, false)
            /**
             * The focus wiring in onBindViewHolder names this view's own id, so every card needs a
             * real id, not NO_ID.
             */
            if (v.id == View.NO_ID) {
                v.id = View.generateViewId()
            }
            val gap = ctx.resources.getDimensionPixelSize(R.dimen.detail_related_card_gap)
            val lp = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = gap }
            v.layoutParams = lp
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = apps[position]
            val marginEndPx = holder.itemView.resources.getDimensionPixelSize(R.dimen.detail_related_card_gap)
            (holder.itemView.layoutParams as RecyclerView.LayoutParams).marginEnd =
                if (position == apps.lastIndex) 0 else marginEndPx
            AppCardPresenter.bind(holder.itemView, app)
            holder.itemView.setOnClickListener { onItemClick(app) }
            val lastIdx = apps.lastIndex
            // A self-pointing id keeps focus on the edge card. NO_ID leaves the default focus
            // search in place for inner cards.
            holder.itemView.nextFocusLeftId = if (position == 0) holder.itemView.id else View.NO_ID
            holder.itemView.nextFocusRightId = if (position == lastIdx) holder.itemView.id else View.NO_ID
        }

        override fun onViewRecycled(holder: Holder) {
            // Card bindings are released here before the holder is reused for another app.
            AppCardPresenter.unbindCardView(holder.itemView)
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = apps.size
    }

    private class ScreenshotsAdapter(
        private val activity: AppDetailActivity,
        private val urls: List<String>,
        private val recycler: RecyclerView,
    ) : RecyclerView.Adapter<ScreenshotsAdapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.screenshot_image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_detail_screenshot, parent, false)
            if (v.id == View.NO_ID) {
                v.id = View.generateViewId()
            }
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            Glide.with(activity).load(urls[position])
                .apply(GlideCmsImages.optionsMax1080p)
                .centerCrop()
                .into(holder.image)
            holder.itemView.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                activity,
                R.animator.tv_focus_scale,
            )
            // Width and height are zero until layout, so the pivot is set after layout and the
            // focus scale animation grows from the center.
            holder.itemView.post {
                val iv = holder.itemView
                iv.pivotX = iv.width / 2f
                iv.pivotY = iv.height / 2f
            }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The position is read when the event fires, not captured at bind time,
                    // because the item may have moved since it was bound.
                    val pos = holder.bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        recycler.smoothScrollToPosition(pos)
                    }
                    // Centering waits a frame for the row to start scrolling and is skipped once
                    // the activity is finishing.
                    recycler.post {
                        if (!activity.isFinishing) {
                            activity.scrollDetailMediaRowToVerticalCenter()
                        }
                    }
                }
            }
            holder.itemView.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // The viewer gets the whole URL list and the tapped index.
                    ScreenshotViewerActivity.start(activity, urls.toTypedArray(), pos)
                }
            }
            val lastIdx = urls.lastIndex
            holder.itemView.nextFocusLeftId = if (position == 0) holder.itemView.id else View.NO_ID
            holder.itemView.nextFocusRightId = if (position == lastIdx) holder.itemView.id else View.NO_ID
        }

        override fun getItemCount(): Int = urls.size
    }

    private fun extractZipArchiveToDirectory(zipFile: File): File? {
        val parent = zipFile.parentFile ?: return null
        // A millisecond timestamp gives each extraction its own folder next to the archive.
        val outDir = File(parent, "xapk_extract_${System.currentTimeMillis()}")
        if (!outDir.isDirectory && !outDir.mkdirs()) return null
        // The trailing separator stops a sibling folder whose name starts the same from passing
        // the prefix check.
        val rootPrefix = outDir.canonicalPath + File.separator
        return try {
            ZipFile(zipFile).use { zip ->
                for (entry in zip.entries()) {
                    if (entry.isDirectory) continue
                    // Backslashes become forward slashes and leading slashes are stripped, so
                    // absolute or Windows-style names land inside outDir.
                    val rel = entry.name.replace('\\', '/').trimStart('/')
                    if (rel.isEmpty()) continue
                    val out = File(outDir, rel)
                    val canon = out.canonicalPath
                    // Reject entries that would resolve outside the extraction directory.
                    if (!canon.startsWith(rootPrefix)) {
                        Log.w(TAG, "Zip entry escapes extract dir: $rel")
                        // Throwing aborts the loop. The catch below then deletes everything
                        // written so far and returns null, so a caller never sees a half-extracted
                        // folder.
                        throw SecurityException("zip-slip:$rel")
                    }
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        out.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
            outDir
        } catch (e: Exception) {
            Log.w(TAG, "extractZipArchiveToDirectory", e)
            outDir.deleteRecursively()
            null
        }
    }

    /**
     * Walks subfolders too. Sorting on false before true puts base.apk first, matched in any case,
     * and the rest follow by lowercase name: config.b.apk, Base.apk, A.apk gives Base.apk, A.apk,
     * config.b.apk.
     */
    private fun collectSplitApksFromDirectory(dir: File): List<File> =
        dir.walkTopDown()
            .filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
            .sortedWith(
                compareBy(
                    { !it.name.equals("base.apk", ignoreCase = true) },
                    { it.name.lowercase() },
                ),
            )
            .toList()

    /**
     * Rounds to the nearest percent and caps the result at 99. For example, 995 of 1000 gives
     * (99500 + 500) / 1000 = 100, which shows as 99. An unknown or zero length shows 0.
     */
    fun downloadPercentShown(totalRead: Long, contentLength: Long): Int {
        if (contentLength <= 0L) return 0
        val pct = ((totalRead * 100L + contentLength / 2L) / contentLength).toInt()
        return pct.coerceIn(0, 99)
    }

    fun formatSize(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        // 1,572,864 bytes gives 1.50 MB. The default locale decides the decimal separator.
        return "%.2f MB".format(bytes / 1_048_576.0)
    }

    private fun updateApp(detail: StoreApi.AppDetail) {
        // Updating passes the same detail straight to the install path.
        installApp(detail)
    }
}
