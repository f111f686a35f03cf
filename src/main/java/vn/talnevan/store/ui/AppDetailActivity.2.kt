/*
 * Shows one store app's detail screen: loadDetail asks StoreApi for the app named by appLookupKey,
 * and its callback either reports an error and closes the screen or fills every section from the
 * result. The filled sections are the title, description, icon, hero cover, version and size, the
 * category and developer lines, the action button and a screenshot carousel. It then starts a
 * second request for other apps in the same category. appDetail keeps the last loaded result.
 * updateDetailFocusChain runs after each visibility change, and focus goes to the primary action
 * once the bound views have been posted.
 */
package vn.talnevan.store.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.GlideCmsImages

class AppDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAppDetailBinding

    /**
     * Stays null until an Ok result with a non-null value arrives; only that path assigns it.
     */
    private var appDetail: StoreApi.AppDetail? = null
    /**
     * A single snap helper is kept for the activity's life, so the screenshot list snaps one page
     * per fling across repeated loads.
     */
    private val screenshotsPagerSnap = PagerSnapHelper()

    /**
     * Read only when loadDetail runs, so it must hold the wanted key before that call.
     */
    private var appLookupKey: String = ""

    private fun loadDetail() {
        StoreApi.getAppDetail(appLookupKey) { res ->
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
                StoreApi.getAppsByCategory(category.id) { relatedResult ->
                    if (relatedResult.isSuccess) {
                        // A success with a null value is treated as an empty list.
                        val allRelated = relatedResult.getOrNull() ?: emptyList()
                        // The current app is dropped before capping: 12 apps in the category
                        // including this one leave 11, and take(10) keeps the first 10.
                        val relatedApps = allRelated
                            .filter { it.id != detail.id }
                            .take(10)
                        if (relatedApps.isNotEmpty()) {
                            binding.detailRelatedSection.visibility = View.VISIBLE
                            binding.detailRelatedList.apply {
                                layoutManager = LinearLayoutManager(this@AppDetailActivity).apply {
                                    orientation = LinearLayoutManager.HORIZONTAL
                                }
                                // The list container itself does not take focus.
                                isFocusable = false
                                isFocusableInTouchMode = false
                                adapter = RelatedAppsAdapter(relatedApps) { selectedApp ->
                                    val intent = Intent(this@AppDetailActivity, AppDetailActivity::class.java).apply {
                                        val ex = selectedApp as? StoreAppExtended
                                        putExtra(
                                            AppDetailActivity.EXTRA_DETAIL_KEY,
                                            StoreApi.appLookupKey(selectedApp.slug, ex?.id?.toIntOrNull())
                                        )
                                        // With CLEAR_TOP plus finish, picking a related app opens
                                        // a fresh detail screen instead of stacking a new one on
                                        // top of this one.
                                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    }
                                    startActivity(intent)
                                    finish()
                                }
                            }
                            updateDetailFocusChain()
                        } else {
                            binding.detailRelatedSection.visibility = View.GONE
                            updateDetailFocusChain()
                        }
                    } else {
                        binding.detailRelatedSection.visibility = View.GONE
                        updateDetailFocusChain()
                    }
                }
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
}
