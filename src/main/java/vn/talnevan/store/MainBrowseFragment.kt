/*
 * Builds a TV browse screen of app rows. It first fills the rows from the locally cached catalog,
 * then fetches featured apps and categories from the store API, and rebuilds the rows only when
 * the catalog has changed. Category rows load apps page by page; a state object per category id
 * records the next page, whether a request is running and whether the list has ended. Shortcut and
 * tool rows hold menu cards whose titles are recomputed from stored preferences on resume. A
 * single launch popup is requested once the rows are complete, app cards are visible and the
 * splash overlay is hidden, and a connectivity callback active between start and stop retries the
 * network fetch when a network appears.
 */
package vn.talnevan.store

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchOrbView
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.data.local.CatalogRepository
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.StoreCategory
import vn.talnevan.store.model.ToolMenuItem
import vn.talnevan.store.model.apiLookupKey
import vn.talnevan.store.presenter.AppCardPresenter
import vn.talnevan.store.presenter.CategoryHeaderItem
import vn.talnevan.store.presenter.CategoryPagingListRowPresenter
import vn.talnevan.store.presenter.ShortcutToolCardPresenter
import vn.talnevan.store.presenter.ToolCardPresenter
import vn.talnevan.store.ui.AppDetailActivity
import vn.talnevan.store.ui.DeviceToolsActivity
import vn.talnevan.store.ui.GuideQrFullscreenActivity
import vn.talnevan.store.ui.StoreSearchActivity
import vn.talnevan.store.ui.TechnicalSupportActivity
import vn.talnevan.store.util.InstallModePrefs
import vn.talnevan.store.util.NavAnimations
import vn.talnevan.store.util.StorePopupDialog
import vn.talnevan.store.util.WarrantyBrowseHelper

/**
 * All browse state lives on the fragment itself; rows are rebuilt wholesale by clearing
 * rowsAdapter rather than updated one by one.
 */
class MainBrowseFragment : BrowseSupportFragment() {

    private val api = StoreApi

    /**
     * Root adapter of rows in display order: shortcuts, featured (only when non-empty), one row
     * per category, then tools. The paging row presenter's callback passes no repository, so pages
     * loaded through it are never written to the cache.
     */
    private val rowsAdapter =
        ArrayObjectAdapter(
            CategoryPagingListRowPresenter { categoryId, rowAdapter -> requestMoreCategoryApps(categoryId, rowAdapter, null) },
        )

    /**
     * Paging state per category id. It is cleared whenever rows are rebuilt, so a new row starts
     * again at page 1; each state object is also the lock used by requestMoreCategoryApps.
     */
    private val categoryBrowseStates = ConcurrentHashMap<Long, CategoryBrowseState>()

    /**
     * Non-null only after a successful registration, so onStart skips registering twice and onStop
     * skips unregistering when nothing was registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set true after any failed catalog or page request and false after a successful one.
     */
    private var networkDegraded = false

    /** Một lần đã merge catalog từ mạng → lần sau bỏ qua nếu catalog không đổi */
    private var networkCatalogMergedOnce = false

    /**
     * Signature of the catalog last shown, from catalogSignature; a network result with the same
     * signature skips the rebuild once a network merge has happened.
     */
    private var lastCatalogSignature: String? = null
    /**
     * Becomes true when the cache read in loadData finishes, with or without data; onResume and
     * the reconnect callback fetch from the network only after this, so the signature comparison
     * has a baseline.
     */
    private var browseLocalDataReady = false

    /**
     * Collapses a burst of onAvailable calls into one posted reload; reset at the end of every
     * posted run.
     */
    private val reconnectReloadScheduled = AtomicBoolean(false)
    /**
     * Held from the start of a catalog fetch until each of its exit paths, so only one fetch and
     * one rebuild run at a time.
     */
    private val catalogFetchInFlight = AtomicBoolean(false)

    /**
     * False while rows are being rebuilt and set true only after the tools row is added, so the
     * popup never appears over a half-built screen.
     */
    private var launchPopupReady = false
    /**
     * Set when the popup request is sent and never reset, so popups are requested at most once per
     * fragment instance, even if that request fails.
     */
    private var launchPopupRequested = false

    /**
     * Mutable paging cursor for one category row, read and written only under synchronized on the
     * instance. nextPage starts at 1, exhausted turns true after a page shorter than the page
     * size, and loading blocks a second request while one is running.
     */
    private class CategoryBrowseState {
        var nextPage: Int = 1
        var lastPage: Int = 1
        var loading: Boolean = false
        var exhausted: Boolean = false
    }

    /**
     * Tải tiếp khi **người dùng chọn (focus) một dòng cuối của trang** (mỗi trang 15 app).
     * Chạm chỉ mục local: 14, 29, 44… (0-based) = cuối trang hiện có.
     */
    private inner class CategoryRowPrefetchOnSelected : OnItemViewSelectedListener {
        /**
         * Runs on every focus change; only focus on the last card of a full page triggers a
         * request, and requestMoreCategoryApps itself drops the call if a request is running or
         * the category has ended.
         */
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?,
        ) {
            if (!isAdded) return
            if (item == null || row == null) return
            val listRow = row as? ListRow ?: return
            // Only category rows carry a CategoryHeaderItem, so shortcut, featured and tools rows
            // stop here.
            val header = listRow.headerItem as? CategoryHeaderItem ?: return
            val rowAdapter = listRow.adapter as? ArrayObjectAdapter ?: return
            val size = rowAdapter.size()
            // A row with fewer cards than one page already received a short page, so there is
            // nothing more to fetch.
            if (size < StoreApi.BROWSE_CATEGORY_PAGE_SIZE) return
            // The listener receives the item, not its position, so the position is found by an
            // equality scan.
            val idx = rowIndexOf(rowAdapter, item)
            if (idx < 0) return
            val oneBased = idx + 1
            // Example with a page size of 15: focus on index 44 gives oneBased 45, and 45 % 15 ==
            // 0, so the next page is requested; index 43 gives 44 and returns.
            if (oneBased % StoreApi.BROWSE_CATEGORY_PAGE_SIZE != 0) return
            requestMoreCategoryApps(header.categoryId, rowAdapter, null)
        }
    }

    /**
     * Sets up the title, badge, listeners and search colors before attaching rowsAdapter, then
     * starts loadData, which fills the rows asynchronously.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle(getString(R.string.browse_title))
        setHeadersState(HEADERS_ENABLED)
        context?.let { ctx ->
            brandColor = ContextCompat.getColor(ctx, R.color.background_deep)
        }
        context?.let { ctx ->
            val res = ctx.resources
            // decodeResource can return null; in that case no badge is set.
            val orig = BitmapFactory.decodeResource(res, R.drawable.logo_talnevan)
            val badge =
                orig?.let { src ->
                    val w = (src.width * BROWSE_BADGE_LOGO_SCALE).roundToInt().coerceAtLeast(1)
                    val h = (src.height * BROWSE_BADGE_LOGO_SCALE).roundToInt().coerceAtLeast(1)
                    val scaled = Bitmap.createScaledBitmap(src, w, h, true)
                    // createScaledBitmap can return the source itself when the size is unchanged;
                    // recycling only a distinct source keeps the bitmap being drawn valid.
                    if (scaled !== src) src.recycle()
                    BitmapDrawable(res, scaled).apply {
                        setAntiAlias(true)
                        isFilterBitmap = true
                    }
                }
            if (badge != null) {
                setBadgeDrawable(badge)
            }
        }

        onItemViewClickedListener = ItemViewClickedListener()
        // Focus selection drives category paging through CategoryRowPrefetchOnSelected.
        onItemViewSelectedListener = CategoryRowPrefetchOnSelected()

        setOnSearchClickedListener {
            startActivity(Intent(activity, StoreSearchActivity::class.java))
        }

        val themeCtx = requireContext()
        titleViewAdapter?.setSearchAffordanceColors(
            SearchOrbView.Colors(
                ContextCompat.getColor(themeCtx, R.color.primary),
                ContextCompat.getColor(themeCtx, R.color.accent),
                ContextCompat.getColor(themeCtx, R.color.background),
            ),
        )

        // Attached before loadData, so rows appear as they are added.
        adapter = rowsAdapter
        loadData()
    }

    /**
     * Cards may show values changed on other screens, so app cards are rebound and the warranty
     * and compatibility titles rebuilt from current preferences. A network fetch is retried only
     * after the local load has finished; the in-flight flag and the signature check keep it from
     * rebuilding rows needlessly.
     */
    override fun onResume() {
        super.onResume()
        refreshStoreAppBadgesOnRows()
        refreshWarrantyHealthCardTitles()
        refreshInstallCompatCardTitles()
        maybeShowLaunchPopup()
        if (browseLocalDataReady && hasCatalogNetwork()) {
            val repo = CatalogRepository(requireContext())
            loadFeaturedAndCategoriesFromNetwork(repo)
        }
    }

    override fun onStart() {
        super.onStart()
        registerNetworkCallback()
    }

    /**
     * Unregistering before super.onStop keeps the callback active only while the fragment is
     * started.
     */
    override fun onStop() {
        unregisterNetworkCallback()
        super.onStop()
    }

    /** Vẽ lại các thẻ app trên những dòng đang có StoreApp. */
    private fun refreshStoreAppBadgesOnRows() {
        // App rows are recognised by their first item. Notifying the whole range rebinds every
        // card, so presenters recompute anything they draw from state outside the item.
        val n = rowsAdapter.size()
        for (i in 0 until n) {
            val row = rowsAdapter[i] as? ListRow ?: continue
            val inner = row.adapter as? ArrayObjectAdapter ?: continue
            if (inner.size() == 0) continue
            if (inner.get(0) !is StoreApp) continue
            inner.notifyArrayItemRangeChanged(0, inner.size())
        }
    }

    /**
     * Appends the shortcut row: tech support, guide QR and the warranty health card. The health
     * card also appears in the tools row, and replaceToolMenuItemInRows swaps both copies
     * together.
     */
    private fun addShortcutsRow() {
        val cardAdapter = ArrayObjectAdapter(ShortcutToolCardPresenter())
        cardAdapter.add(
            ToolMenuItem(
                DeviceToolsActivity.TYPE_TECH_SUPPORT,
                getString(R.string.tool_tech_support),
                R.drawable.ic_tool_support,
            )
        )
        cardAdapter.add(
            ToolMenuItem(
                GuideQrFullscreenActivity.MENU_TYPE,
                getString(R.string.browse_shortcut_guide_qr),
                R.drawable.ic_tool_guide_qr,
            )
        )
        val ctx = requireContext()
        cardAdapter.add(warrantyHealthToolMenuItem(ctx))
        rowsAdapter.add(
            ListRow(HeaderItem(getString(R.string.browse_shortcuts_row_title)), cardAdapter),
        )
    }

    /**
     * Appends the tools row; both rebuild paths call this after the category rows, so it ends up
     * last.
     */
    private fun addToolsRow() {
        val cardAdapter = ArrayObjectAdapter(ToolCardPresenter())
        cardAdapter.add(ToolMenuItem(DeviceToolsActivity.TYPE_CLEANUP, getString(R.string.tool_cleanup), R.drawable.ic_tool_cleanup))
        val ctx = requireContext()
        cardAdapter.add(warrantyHealthToolMenuItem(ctx))
        // The card title reflects the compatibility preference at build time; clicking the card
        // toggles the preference in place.
        cardAdapter.add(
            installCompatToolMenuItem(ctx),
        )
        cardAdapter.add(ToolMenuItem(DeviceToolsActivity.TYPE_INSTALLED_APPS, getString(R.string.tool_installed_apps), R.drawable.ic_tool_apps))
        cardAdapter.add(ToolMenuItem(DeviceToolsActivity.TYPE_PERMISSIONS, getString(R.string.tool_permissions), R.drawable.ic_tool_permission))
        cardAdapter.add(ToolMenuItem(DeviceToolsActivity.TYPE_BACKGROUND, getString(R.string.tool_background), R.drawable.ic_tool_background))
        cardAdapter.add(ToolMenuItem(DeviceToolsActivity.TYPE_TECH_SUPPORT, getString(R.string.tool_tech_support), R.drawable.ic_tool_support))
        rowsAdapter.add(ListRow(HeaderItem(getString(R.string.tools_row_title)), cardAdapter))
    }

    /** Mở chi tiết app hoặc màn công cụ tương ứng với thẻ được bấm. */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        /**
         * StoreApp cards open the detail screen with key, id and name. Tool cards branch by type,
         * and any type not handled below falls through to DeviceToolsActivity with the type as an
         * extra.
         */
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row,
        ) {
            when (item) {
                is StoreApp -> {
                    // The activity can be gone by the time a late click arrives, and the detail
                    // transition needs it.
                    val act = activity ?: return
                    val intent = Intent(act, AppDetailActivity::class.java)
                    intent.putExtra(AppDetailActivity.EXTRA_APP_KEY, item.apiLookupKey())
                    intent.putExtra(AppDetailActivity.EXTRA_APP_ID, item.id)
                    intent.putExtra(AppDetailActivity.EXTRA_APP_NAME, item.name)
                    NavAnimations.startAppDetail(act, intent)
                }
                is ToolMenuItem -> {
                    when (item.type) {
                        DeviceToolsActivity.TYPE_TECH_SUPPORT -> {
                            startActivity(Intent(activity, TechnicalSupportActivity::class.java))
                            return
                        }
                        GuideQrFullscreenActivity.MENU_TYPE -> {
                            startActivity(Intent(activity, GuideQrFullscreenActivity::class.java))
                            return
                        }
                        // Toggles the preference without leaving the screen, then rebuilds every
                        // copy of this card so its title matches. Example: mode off gives
                        // nowCompat false, the preference is set to true, and the toast uses the
                        // "on" text.
                        DeviceToolsActivity.TYPE_INSTALL_COMPAT -> {
                            val ctx = requireContext()
                            val nowCompat = InstallModePrefs.isCompatibilityModeEnabled(ctx)
                            InstallModePrefs.setCompatibilityModeEnabled(ctx, !nowCompat)
                            refreshInstallCompatCardTitles()
                            val modeText = if (!nowCompat) {
                                getString(R.string.detail_install_mode_compat_on)
                            } else {
                                getString(R.string.detail_install_mode_compat_off)
                            }
                            Toast.makeText(
                                ctx,
                                getString(R.string.detail_install_mode_switched, modeText),
                                Toast.LENGTH_SHORT,
                            ).show()
                            // Returning keeps this type from also opening DeviceToolsActivity
                            // below.
                            return
                        }
                    }
                    val intent = Intent(activity, DeviceToolsActivity::class.java)
                    intent.putExtra(DeviceToolsActivity.EXTRA_TOOL_TYPE, item.type)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Reads featured apps, categories and each category's cached first page from CatalogRepository
     * and shows them if any exist. It then records the cache signature and either starts the
     * network fetch or, with no network, shows the offline banner.
     */
    private fun loadData() {
        // Scoped to the view lifecycle, so the load is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val repo = CatalogRepository(requireContext())
            val fr = repo.getFeatured()
            val cr = repo.getCategories()
            // With no cached data the rows stay empty, and the network result alone builds the
            // screen.
            if (fr.isNullOrEmpty() && cr.isNullOrEmpty()) {
                // cache chưa có — đợi network
            } else {
                val pages = LinkedHashMap<Long, StoreApi.CategoryAppsPageResult?>()
                if (cr != null) {
                    for (c in cr) {
                        // A null page leaves that category to be fetched from the network in
                        // applyBrowseFromCache.
                        pages[c.id] = repo.getCategoryPage1(c.id)
                    }
                }
                withContext(Dispatchers.Main) {
                    applyBrowseFromCache(fr ?: emptyList(), cr ?: emptyList(), pages, repo)
                }
            }
            // Marked ready even when the cache was empty, so onResume and reconnects can fetch.
            browseLocalDataReady = true
            // Baseline for the first network comparison, computed from whatever the cache held.
            lastCatalogSignature = catalogSignature(fr ?: emptyList(), cr ?: emptyList())
            // Offline: stop here and let the network callback trigger the fetch later.
            if (!hasCatalogNetwork()) {
                networkDegraded = true
                (activity as? MainActivity)?.setBrowseNetworkBanner(true)
                return@launch
            }
            loadFeaturedAndCategoriesFromNetwork(repo)
        }
    }

    /**
     * On API 23+ this checks only that the active network declares internet capability, not that
     * it is validated; older versions use the deprecated connected flag. A missing service,
     * network or capabilities object counts as no network.
     */
    private fun hasCatalogNetwork(): Boolean {
        val ctx = context ?: return false
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            cm.activeNetworkInfo?.isConnected == true
        }
    }

    /**
     * Rebuilds every row from cached data in the order shortcuts, featured, categories, tools.
     * Categories with a cached non-empty first page are seeded from it; the others fetch page 1
     * from the network with the repository, so that result gets cached.
     */
    private fun applyBrowseFromCache(
        featured: List<StoreApp>,
        categories: List<StoreCategory>,
        page1: Map<Long, StoreApi.CategoryAppsPageResult?>,
        repo: CatalogRepository,
    ) {
        rowsAdapter.clear()
        categoryBrowseStates.clear()
        // Blocks the popup until the posted tools-row step completes.
        launchPopupReady = false

        addShortcutsRow()
        if (featured.isNotEmpty()) {
            val featuredAdapter = ArrayObjectAdapter(AppCardPresenter())
            rowsAdapter.add(
                ListRow(HeaderItem(getString(R.string.featured_row_title)), featuredAdapter),
            )
            featured.forEach { featuredAdapter.add(it) }
        }

        for (category in categories) {
            categoryBrowseStates.remove(category.id)

            val apps = ArrayObjectAdapter(AppCardPresenter())
            rowsAdapter.add(
                ListRow(CategoryHeaderItem(category.id, category.name), apps),
            )
            val cached = page1[category.id]
            if (cached != null && cached.apps.isNotEmpty()) {
                // A cached page 1 counts as loaded, so the next request asks for page 2. Example
                // with a page size of 15: a cached page of 9 apps marks the category exhausted,
                // and no further page is requested.
                categoryBrowseStates.getOrPut(category.id) { CategoryBrowseState() }.apply {
                    nextPage = 2
                    lastPage = cached.lastPage
                    exhausted = cached.apps.size < StoreApi.BROWSE_CATEGORY_PAGE_SIZE
                }
                for (app in cached.apps) {
                    apps.add(app)
                }
            } else {
                requestMoreCategoryApps(category.id, apps, repo)
            }
        }

        // Posting to the view's queue runs this after the current work on the main thread; the
        // activity check skips it if the fragment was detached in the meantime.
        view?.post {
            if (activity == null) return@post
            addToolsRow()
            launchPopupReady = true
            maybeShowLaunchPopup()
        }
    }

    /**
     * Makes two chained calls: featured apps, then categories. Each failure turns the offline
     * banner on. On success it either keeps the current rows when the signature is unchanged after
     * an earlier merge, or clears and rebuilds all rows, with every category restarting at page 1.
     * Every return path after the compareAndSet releases catalogFetchInFlight.
     */
    private fun loadFeaturedAndCategoriesFromNetwork(repo: CatalogRepository) {
        if (!isAdded) return
        if (!hasCatalogNetwork()) return
        // Only one fetch may run; a caller that arrives while one is running simply returns.
        if (!catalogFetchInFlight.compareAndSet(false, true)) return

        api.getFeaturedApps { fr ->
            if (!isAdded) {
                catalogFetchInFlight.set(false)
                return@getFeaturedApps
            }
            when (fr) {
                is LoadResult.Err -> {
                    networkDegraded = true
                    (activity as? MainActivity)?.setBrowseNetworkBanner(true)
                    // Toasts only when no rows at all, not even cached ones, are on screen.
                    if (rowsAdapter.size() == 0) {
                        Toast.makeText(requireContext(), R.string.browse_load_network_error, Toast.LENGTH_LONG).show()
                    }
                    catalogFetchInFlight.set(false)
                }
                is LoadResult.Ok -> {
                    val featuredList = fr.value
                    // Cache writes run in the view-lifecycle scope and are not awaited; the
                    // rebuild does not depend on them.
                    viewLifecycleOwner.lifecycleScope.launch {
                        repo.saveFeatured(featuredList)
                    }
                    api.getCategories { cr ->
                        if (!isAdded) {
                            catalogFetchInFlight.set(false)
                            return@getCategories
                        }
                        when (cr) {
                            is LoadResult.Err -> {
                                networkDegraded = true
                                (activity as? MainActivity)?.setBrowseNetworkBanner(true)
                                catalogFetchInFlight.set(false)
                            }
                            is LoadResult.Ok -> {
                                val catSig = catalogSignature(featuredList, cr.value)
                                val hadRows = rowsAdapter.size() > 0
                                // Skipping needs all three conditions: an earlier network merge,
                                // rows on screen and an equal signature. The first network success
                                // after launch always rebuilds, even if it matches the cached
                                // catalog, because networkCatalogMergedOnce starts false.
                                if (networkCatalogMergedOnce && hadRows && lastCatalogSignature == catSig) {
                                    networkDegraded = false
                                    (activity as? MainActivity)?.setBrowseNetworkBanner(false)
                                    catalogFetchInFlight.set(false)
                                    return@getCategories
                                }
                                lastCatalogSignature = catSig
                                networkDegraded = false
                                viewLifecycleOwner.lifecycleScope.launch {
                                    repo.saveCategories(cr.value)
                                }
                                // This rebuild mirrors applyBrowseFromCache, except that no cached
                                // pages are used: each category row starts empty and fetches page
                                // 1.
                                rowsAdapter.clear()
                                categoryBrowseStates.clear()
                                launchPopupReady = false
                                addShortcutsRow()
                                if (featuredList.isNotEmpty()) {
                                    val featuredAdapter = ArrayObjectAdapter(AppCardPresenter())
                                    rowsAdapter.add(
                                        ListRow(HeaderItem(getString(R.string.featured_row_title)), featuredAdapter),
                                    )
                                    featuredList.forEach { featuredAdapter.add(it) }
                                }
                                for (category in cr.value) {
                                    categoryBrowseStates.remove(category.id)
                                    val apps = ArrayObjectAdapter(AppCardPresenter())
                                    rowsAdapter.add(
                                        ListRow(CategoryHeaderItem(category.id, category.name), apps),
                                    )
                                    requestMoreCategoryApps(category.id, apps, repo)
                                }
                                // view?.post yields null only when there is no view; the finish
                                // step then runs directly, so the in-flight flag is still
                                // released.
                                view?.post {
                                    finishCatalogMergeFromNetwork()
                                } ?: finishCatalogMergeFromNetwork()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a network rebuild: adds the tools row, allows the popup, sets the merged flag,
     * turns the banner off, then releases the fetch flag. If the activity is gone, only the flag
     * is released.
     */
    private fun finishCatalogMergeFromNetwork() {
        if (activity == null) {
            catalogFetchInFlight.set(false)
            return
        }
        addToolsRow()
        launchPopupReady = true
        // From now on, an unchanged signature lets later fetches skip the rebuild.
        networkCatalogMergedOnce = true
        maybeShowLaunchPopup()
        (activity as? MainActivity)?.setBrowseNetworkBanner(false)
        catalogFetchInFlight.set(false)
    }

    /**
     * Fetches the next page for one category and appends it to that row's adapter. The state lock
     * is held only to check and claim the loading flag and to apply the result, not during the
     * request. Only the rebuild paths pass a repository, which is what makes page 1 results go to
     * the cache.
     */
    private fun requestMoreCategoryApps(
        categoryId: Long,
        rowAdapter: ArrayObjectAdapter,
        repo: CatalogRepository?,
    ) {
        val st =
            categoryBrowseStates.getOrPut(categoryId) { CategoryBrowseState() }
        val nextPage: Int
        // Checking and setting under one lock stops two callers for the same category from both
        // requesting the same page.
        synchronized(st) {
            if (st.exhausted || st.loading) return
            st.loading = true
            nextPage = st.nextPage
        }
        api.getAppsByCategoryPage(categoryId, nextPage, StoreApi.BROWSE_CATEGORY_PAGE_SIZE) { res ->
            activity?.runOnUiThread {
                when (res) {
                    is LoadResult.Err -> {
                        networkDegraded = true
                        // nextPage is left unchanged, so the next trigger retries the same page.
                        synchronized(st) { st.loading = false }
                        (activity as? MainActivity)?.setBrowseNetworkBanner(true)
                    }
                    is LoadResult.Ok -> {
                        val pageResult = res.value
                        if (repo != null && pageResult.requestedPage == 1) {
                            viewLifecycleOwner.lifecycleScope.launch {
                                repo.saveCategoryPage1(categoryId, pageResult)
                            }
                        }
                        synchronized(st) {
                            st.loading = false
                            st.lastPage = pageResult.lastPage
                            pageResult.apps.forEach { rowAdapter.add(it) }
                            // The cursor advances from the requestedPage reported in the result.
                            st.nextPage = pageResult.requestedPage + 1
                            // Example with a page size of 15: a page of 15 apps keeps paging open,
                            // while 12 or 0 apps closes the category until the rows are rebuilt.
                            st.exhausted =
                                pageResult.apps.isEmpty() || pageResult.apps.size < StoreApi.BROWSE_CATEGORY_PAGE_SIZE
                        }
                        networkDegraded = false
                    }
                }
                // The first app cards to arrive can satisfy the popup's visible-items condition.
                maybeShowLaunchPopup()
            }
        }
    }

    /** Gọi khi splash khởi động đã ẩn, để thử hiện popup. */
    internal fun notifyLaunchSplashDismissed() {
        // The splash hiding can remove the last condition the popup is waiting on.
        if (!isAdded) return
        maybeShowLaunchPopup()
    }

    /** True khi overlay splash toàn màn còn hiển thị (popup nên đợi thay vì hủy). */
    private fun isLaunchSplashOverlayBlocking(): Boolean {
        // A missing overlay view counts as not blocking.
        val v = activity?.findViewById<View>(R.id.launch_splash_overlay) ?: return false
        return v.visibility == View.VISIBLE
    }

    /**
     * Called from resume, each page result, rebuild completion and splash dismissal. Only the
     * first call that finds the rows complete, app cards present and no splash goes ahead. Popups
     * are fetched once, and a failed result shows nothing and is not retried.
     */
    private fun maybeShowLaunchPopup() {
        if (launchPopupRequested || !launchPopupReady) return
        if (!hasAnyVisibleAppItems()) return
        if (isLaunchSplashOverlayBlocking()) return
        launchPopupRequested = true
        api.getPopups(false) { res ->
            if (!isAdded || activity == null) return@getPopups
            if (res is LoadResult.Ok) {
                // Shown only while the fragment is still attached, since the callback can arrive
                // after it has left.
                StorePopupDialog.showSequence(requireActivity(), res.value)
            }
        }
    }

    /**
     * Looks only at each row's first item, the same test refreshStoreAppBadgesOnRows uses to
     * recognise app rows.
     */
    private fun hasAnyVisibleAppItems(): Boolean {
        for (i in 0 until rowsAdapter.size()) {
            val row = rowsAdapter[i] as? ListRow ?: continue
            val inner = row.adapter as? ArrayObjectAdapter ?: continue
            if (inner.size() == 0) continue
            if (inner.get(0) is StoreApp) return true
        }
        return false
    }

    /**
     * Joins featured id:versionCode pairs and category id:name pairs in list order, so reordering,
     * renaming or a version change alters the result, while changes to a category's apps do not. A
     * null versionCode is written as 0. Example: featured ids 5 (versionCode 3) and 7 (null) plus
     * category 2 named Games give "5:3|7:0#2:Games".
     */
    private fun catalogSignature(featured: List<StoreApp>, categories: List<StoreCategory>): String {
        val featuredPart = featured.joinToString("|") { "${it.id}:${it.versionCode ?: 0}" }
        val categoryPart = categories.joinToString("|") { "${it.id}:${it.name}" }
        return "$featuredPart#$categoryPart"
    }

    /**
     * Registers one callback for networks with internet capability; the early return prevents a
     * second registration across repeated onStart calls.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val ctx = context ?: return
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        val req =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                // Runs off the main thread, so the work is posted to the view's queue;
                // compareAndSet allows only one pending post at a time.
                override fun onAvailable(network: Network) {
                    if (!reconnectReloadScheduled.compareAndSet(false, true)) return
                    view?.post {
                        if (!isAdded || activity == null) {
                            reconnectReloadScheduled.set(false)
                            return@post
                        }
                        // Đợi load local xong để compare signature, tránh fetch/merge chồng chéo.
                        if (!browseLocalDataReady) {
                            reconnectReloadScheduled.set(false)
                            return@post
                        }
                        if (!hasCatalogNetwork()) {
                            reconnectReloadScheduled.set(false)
                            return@post
                        }
                        // Goes through the same in-flight and signature guards as every other
                        // fetch.
                        loadFeaturedAndCategoriesFromNetwork(CatalogRepository(requireContext()))
                        reconnectReloadScheduled.set(false)
                    }
                }
            }
        // networkCallback is stored only if registration did not throw, so unregistering is
        // attempted only for a registered callback.
        runCatching {
            cm.registerNetworkCallback(req, cb)
        }.onSuccess {
            networkCallback = cb
        }
    }

    /**
     * Any exception from unregistering is ignored, and the field is cleared so a later onStart can
     * register again.
     */
    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        val ctx = context ?: return
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        runCatching {
            cm.unregisterNetworkCallback(cb)
        }
        networkCallback = null
    }

    /**
     * Linear scan using equals; returns the index of the first equal item, or -1 if there is none.
     */
    private fun rowIndexOf(adapter: ArrayObjectAdapter, item: Any?): Int {
        val n = adapter.size()
        for (i in 0 until n) {
            if (adapter.get(i) == item) return i
        }
        return -1
    }

    /**
     * Title and icon tint depend on whether warranty info is cached: with it, the plain health
     * title and a null tint; without it, an activation prompt and a dedicated tint color.
     */
    private fun warrantyHealthToolMenuItem(ctx: Context): ToolMenuItem {
        val hasWarranty = WarrantyBrowseHelper.hasCachedWarrantyInfo(ctx)
        return ToolMenuItem(
            DeviceToolsActivity.TYPE_HEALTH,
            if (hasWarranty) ctx.getString(R.string.tool_health) else ctx.getString(R.string.tool_health_activate_prompt),
            R.drawable.ic_tool_health,
            if (hasWarranty) null
            else ContextCompat.getColor(ctx, R.color.tool_health_icon_activate_prompt),
        )
    }

    /**
     * The title reflects the stored compatibility mode; the icon is the same one the permissions
     * tool uses.
     */
    private fun installCompatToolMenuItem(ctx: Context): ToolMenuItem {
        val title =
            if (InstallModePrefs.isCompatibilityModeEnabled(ctx)) {
                ctx.getString(R.string.tool_install_compat_on)
            } else {
                ctx.getString(R.string.tool_install_compat_off)
            }
        return ToolMenuItem(DeviceToolsActivity.TYPE_INSTALL_COMPAT, title, R.drawable.ic_tool_permission)
    }

    /**
     * Scans every row for tool cards of the given type and puts the replacement at the same
     * position. Cards already equal to the replacement are left alone, so an unchanged title
     * causes no rebind. Removing and then inserting at j keeps the adapter size the same, so the
     * loop indices stay valid.
     */
    private fun replaceToolMenuItemInRows(type: String, replacement: ToolMenuItem) {
        for (i in 0 until rowsAdapter.size()) {
            val row = rowsAdapter[i] as? ListRow ?: continue
            val inner = row.adapter as? ArrayObjectAdapter ?: continue
            for (j in 0 until inner.size()) {
                val item = inner.get(j)
                if (item is ToolMenuItem && item.type == type && item != replacement) {
                    inner.removeItems(j, 1)
                    inner.add(j, replacement)
                }
            }
        }
    }

    /**
     * Rebuilds the health card from the current warranty cache and swaps it into every row that
     * holds one.
     */
    private fun refreshWarrantyHealthCardTitles() {
        val ctx = context ?: return
        val replacement = warrantyHealthToolMenuItem(ctx)
        replaceToolMenuItemInRows(DeviceToolsActivity.TYPE_HEALTH, replacement)
    }

    /**
     * Rebuilds the compatibility card from the current preference and swaps it into every row that
     * holds one.
     */
    private fun refreshInstallCompatCardTitles() {
        val ctx = context ?: return
        val replacement = installCompatToolMenuItem(ctx)
        replaceToolMenuItemInRows(DeviceToolsActivity.TYPE_INSTALL_COMPAT, replacement)
    }

    companion object {
        /** Tỉ lệ thu nhỏ logo khi dùng làm badge. */
        private const val BROWSE_BADGE_LOGO_SCALE = 0.8f
    }
}
