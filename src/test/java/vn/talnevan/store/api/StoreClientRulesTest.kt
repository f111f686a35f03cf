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

@RunWith(RobolectricTestRunner::class)
class StoreClientRulesTest {

    @Test
    fun networkFailureIsToldApartFromOtherErrors() {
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
        assertNull(repo.getCategoryPage1(4))

        CatalogDatabase.getInstance(context).catalogDao().put(CatalogCacheRow(CatalogRepository.KEY_FEATURED, "{not json", 0))
        assertNull(repo.getFeatured())
    }
}
