/*
 * Runs `StoreSearchActivity` against the server's `/api/v1/apps` route. It checks result cards, a
 * blank query, opening a result, an empty result and a server error, in that order, on one
 * activity. The local `search` helper types, presses the search button and waits for the progress
 * view to hide, so each step sees the finished state.
 */
package vn.talnevan.store.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import vn.talnevan.store.R
import vn.talnevan.store.answer
import vn.talnevan.store.waitUntil
import vn.talnevan.store.withRoute

@RunWith(RobolectricTestRunner::class)
class StoreSearchActivityTest {

    @Before
    fun server() {
        StubServer.shared
    }

    @Test
    fun searchShowsCardsMessagesAndOpensTheDetail() {
        val activity = Robolectric.buildActivity(StoreSearchActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.search_input)
        val results = activity.findViewById<RecyclerView>(R.id.search_results)
        val empty = activity.findViewById<TextView>(R.id.search_empty_message)
        val progress = activity.findViewById<View>(R.id.search_progress)
        fun search(q: String) {
            input.setText(q)
            activity.findViewById<View>(R.id.search_button).performClick()
            // The progress view hides once a search finishes or fails, so waiting on `GONE` covers
            // both cases.
            waitUntil("search '$q'") { progress.visibility == View.GONE }
        }

        // "demo" returns two apps, which the cards show in server order.
        search("demo")
        val titles = (0 until results.adapter!!.itemCount).map {
            results.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.card_title).text.toString()
        }
        assertEquals(listOf("Ghi Chú Demo", "Đua Xe Demo"), titles)
        assertEquals(View.GONE, empty.visibility)

        // A whitespace-only query only shows a toast: no search runs and the earlier 2 results
        // stay.
        search("  ")
        assertEquals(activity.getString(R.string.search_need_keyword), ShadowToast.getTextOfLatestToast())
        assertEquals(2, results.adapter!!.itemCount)

        // Opening card 1 passes that app's key, id and name to `AppDetailActivity` as intent
        // extras.
        results.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, open.component!!.className)
        assertEquals("dua-xe-demo", open.getStringExtra(AppDetailActivity.EXTRA_APP_KEY))
        assertEquals(301L, open.getLongExtra(AppDetailActivity.EXTRA_APP_ID, 0))
        assertEquals("Đua Xe Demo", open.getStringExtra(AppDetailActivity.EXTRA_APP_NAME))

        // A query with no matches empties the list and shows the `search_empty` message.
        search("khong co ung dung nay")
        assertEquals(0, results.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.search_empty), empty.text.toString())

        // While `/api/v1/apps` answers 503, a search shows the connection-error text in the
        // empty-message view instead of results.
        withRoute("/api/v1/apps", { it.answer(503, "{}") }) { search("demo") }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(activity.getString(R.string.network_error_check_connection), empty.text.toString())
    }
}
