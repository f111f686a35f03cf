/*
 * Checks three store-client rules using the shared stub server and Robolectric's application
 * context: which exceptions count as network failures, that the catalog cache returns what was
 * saved and reads an unparseable row as null, and how the paged all-apps query follows last_page.
 * The paging test mounts a temporary /api/v1/apps route whose reply depends on the q and page
 * parameters. Each q value leads fetchAllAppsQuery down a different stopping path: a shrinking
 * page count, an empty page, and a count too large to follow.
 */
package vn.talnevan.store.api

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.talnevan.store.data.local.CatalogCacheRow
import vn.talnevan.store.data.local.CatalogDatabase
import vn.talnevan.store.data.local.CatalogRepository
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.StoreCategory
import vn.talnevan.store.network.HttpStatusException
import vn.talnevan.store.network.isLikelyNetworkFailure
import stubserver.StubServer
import vn.talnevan.store.answer
import vn.talnevan.store.withRoute

@RunWith(RobolectricTestRunner::class)
class StoreClientRulesTest {

    @Test
    fun networkFailureIsToldApartFromOtherErrors() {
        // HTTP 503 is grouped with the transport exceptions as a network failure, while 404 and
        // 500 are not; each exception's toString labels the assertion that fails.
        for (e in listOf(UnknownHostException(), SocketTimeoutException(), SSLException("x"), IOException(), HttpStatusException(503))) {
            assertTrue(e.toString(), isLikelyNetworkFailure(e))
        }
        for (e in listOf(HttpStatusException(404), HttpStatusException(500), IllegalStateException())) {
            assertFalse(e.toString(), isLikelyNetworkFailure(e))
        }
    }

    @Test
    fun catalogCacheRoundTripsAndReadsBadJsonAsNothing() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val repo = CatalogRepository(context)
        val category = StoreCategory(3, "Phim", "phim")
        val app = StoreApp(7, "app-7", "vn.x.seven", "Bảy", null, null, null, null, category, 2, "1.1", "xapk", null, 99)
        repo.saveFeatured(listOf(app))
        repo.saveCategories(listOf(category))
        repo.saveCategoryPage1(3, StoreApi.CategoryAppsPageResult(listOf(app), 1, 2))
        assertEquals(listOf(app), repo.getFeatured())
        assertEquals(listOf(category), repo.getCategories())
        assertEquals(2, repo.getCategoryPage1(3)!!.lastPage)
        // Only category 3 was saved, so category 4 has no page-1 entry and reads as null rather
        // than an empty page.
        assertNull(repo.getCategoryPage1(4))

        // A malformed payload is written straight through the DAO under the featured key, so the
        // repository meets a row it cannot parse and must return null instead of throwing.
        CatalogDatabase.getInstance(context).catalogDao().put(CatalogCacheRow(CatalogRepository.KEY_FEATURED, "{not json", 0))
        assertNull(repo.getFeatured())
    }

    @Test
    fun allAppsQueryFollowsLastPageStopsOnAnEmptyPageAndIsCapped() {
        StubServer.shared
        // q names the case; every page holds one app unless the case makes it empty.
        withRoute("/api/v1/apps", { ex ->
            val query = ex.requestURI.query
            // The last page= match is taken, so the page number appended to the query counts over
            // any earlier one.
            val page = Regex("page=(\\d+)").findAll(query).last().groupValues[1].toInt()
            // shrinking claims 3 pages on page 1 and 2 afterwards, gap claims 5 pages but empties
            // page 2, and any other query claims 100 000 pages.
            val (lastPage, empty) = when {
                "q=shrinking" in query -> (if (page == 1) 3 else 2) to false
                "q=gap" in query -> 5 to (page == 2)
                else -> 100_000 to false
            }
            val apps = if (empty) "[]" else """[{"id":$page,"package_name":"p$page","name":"n$page"}]"""
            ex.answer(200, """{"code":0,"message":"OK","data":{"data":$apps,"last_page":$lastPage}}""")
        }) {
            // Trace for shrinking: page 1 says 3 pages, page 2 says 2, so fetching stops after
            // page 2 with ids 1 and 2. For gap, page 2 is empty, so only id 1 comes back although
            // 5 pages were claimed.
            assertEquals(listOf(1L, 2L), StoreApi.fetchAllAppsQuery("q=shrinking").map { it.id })
            assertEquals(listOf(1L), StoreApi.fetchAllAppsQuery("q=gap").map { it.id })
            // With one app per page and 100 000 pages claimed, getting exactly 200 apps shows the
            // query is capped rather than following last_page to the end.
            assertEquals(200, StoreApi.fetchAllAppsQuery("q=endless").size)
        }
    }
}
