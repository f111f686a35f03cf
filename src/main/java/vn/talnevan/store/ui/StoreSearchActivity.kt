/*
 * The screen takes a trimmed keyword, clears the grid and asks StoreApi.searchApps for matches.
 * Its callback hides the spinner and then either fills the adapter or shows an empty or
 * network-error message. onCreate binds every view and installs the grid before wiring the button
 * and the keyboard search action, because runSearch touches all of them. Results live in
 * SearchResultsAdapter's own list. A tapped card hands its bound app back to the activity, which
 * opens the detail screen with three extras. onResume re-binds every card through
 * AppCardPresenter.
 */
package vn.talnevan.store.ui

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.apiLookupKey
import vn.talnevan.store.presenter.AppCardPresenter
import vn.talnevan.store.util.NavAnimations

/**
 * Search screen: query → catalog search → open [AppDetailActivity].
 */
class StoreSearchActivity : AppCompatActivity() {

    /**
     * The adapter is created with the activity, so its open callback captures this activity as
     * both the Context and the animation host.
     */
    private val searchResultsAdapter =
        SearchResultsAdapter { app ->
            NavAnimations.startAppDetail(this, Intent(this, AppDetailActivity::class.java).apply {
                putExtra(AppDetailActivity.EXTRA_APP_KEY, app.apiLookupKey())
                putExtra(AppDetailActivity.EXTRA_APP_ID, app.id)
                putExtra(AppDetailActivity.EXTRA_APP_NAME, app.name)
            })
        }

    private lateinit var input: EditText
    private lateinit var button: Button
    private lateinit var progress: ProgressBar
    private lateinit var emptyMsg: TextView
    private lateinit var recycler: RecyclerView
    private var searchGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)
        input = findViewById(R.id.search_input)
        button = findViewById(R.id.search_button)
        progress = findViewById(R.id.search_progress)
        emptyMsg = findViewById(R.id.search_empty_message)
        recycler = findViewById(R.id.search_results)
        setupSearchResultsGrid()
        recycler.adapter = searchResultsAdapter
        button.setOnClickListener { runSearch() }
        // Both the IME search action and a hardware Enter key-down start a search, and returning
        // true consumes them. The key-up of the same press falls through to false, so one press
        // runs only one search.
        input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN)
            ) {
                runSearch()
                true
            } else {
                false
            }
        }
        input.requestFocus()
    }

    /**
     * Grid of app cards: as many fixed-width cards per row as the screen width allows.
     */
    private fun setupSearchResultsGrid() {
        val res = resources
        val pad = res.getDimensionPixelSize(R.dimen.tv_detail_padding)
        // For example, a width of 1920 with a padding of 48 gives 1824. coerceAtLeast(1) keeps the
        // value positive if the padding exceeds the screen.
        val contentWidth = (res.displayMetrics.widthPixels - pad * 2).coerceAtLeast(1)
        val cardW =
            res.getDimensionPixelSize(R.dimen.tv_app_card_hero_width) +
                res.getDimensionPixelSize(R.dimen.tv_app_card_outer_padding) * 2
        val gap = res.getDimensionPixelSize(R.dimen.search_grid_gap)
        // Continuing the example, a card width of 260 plus a gap of 24 gives 1824 / 284 = 6
        // columns after integer division. A screen too narrow for one card still gets one column.
        val span = (contentWidth / (cardW + gap)).coerceAtLeast(1)
        val glm = GridLayoutManager(this, span)
        recycler.layoutManager = glm
        // Existing decorations are dropped first so that running this setup again does not stack
        // spacing.
        while (recycler.itemDecorationCount > 0) {
            recycler.removeItemDecorationAt(0)
        }
        recycler.addItemDecoration(GridSpacingItemDecoration(span, gap))
    }

    private class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacingPx: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A view being removed reports a negative position and gets no offsets.
            val position = parent.getChildAdapterPosition(view)
            if (position < 0 || spanCount <= 0) return
            val column = position % spanCount
            // With spanCount 3 and spacing 24, columns get left/right of 0/16, 8/8 and 16/0.
            // Neighbours always sum to 24 and the outer edges stay 0.
            outRect.left = spacingPx * column / spanCount
            outRect.right = spacingPx - (column + 1) * spacingPx / spanCount
            // Only the first row gets top spacing. Every row gets bottom spacing, so rows are
            // separated by exactly spacingPx.
            if (position < spanCount) {
                outRect.top = spacingPx
            }
            outRect.bottom = spacingPx
        }
    }

    override fun onResume() {
        super.onResume()
        searchResultsAdapter.refreshBadges()
    }

    private fun runSearch() {
        // Null text becomes an empty string, and whitespace-only input counts as no keyword.
        val q = input.text?.toString()?.trim().orEmpty()
        if (q.isEmpty()) {
            Toast.makeText(this, getString(R.string.search_need_keyword), Toast.LENGTH_SHORT).show()
            return
        }
        progress.visibility = View.VISIBLE
        emptyMsg.visibility = View.GONE
        // Old results are cleared while the request is in flight.
        searchResultsAdapter.submit(emptyList())
        // Only the latest search's reply is shown; an older one arriving later is dropped.
        val generation = ++searchGeneration
        StoreApi.searchApps(q) { result ->
            if (generation != searchGeneration) return@searchApps
            progress.visibility = View.GONE
            when (result) {
                is LoadResult.Err -> {
                    emptyMsg.visibility = View.VISIBLE
                    emptyMsg.setText(
                        if (result.isNetworkFailure) {
                            R.string.network_error_check_connection
                        } else {
                            R.string.search_empty
                        },
                    )
                    searchResultsAdapter.submit(emptyList())
                    if (result.isNetworkFailure) {
                        Toast.makeText(
                            this@StoreSearchActivity,
                            R.string.network_error_check_connection,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                is LoadResult.Ok -> {
                    val list = result.value
                    searchResultsAdapter.submit(list)
                    emptyMsg.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    // The text is reset because an earlier error may have left the network message
                    // in place.
                    emptyMsg.setText(R.string.search_empty)
                }
            }
        }
    }

    /** App card views laid out in a grid; each row fits as many cards as the width allows. */
    private class SearchResultsAdapter(
        private val onOpen: (StoreApp) -> Unit
    ) : RecyclerView.Adapter<SearchResultsAdapter.Holder>() {

        private val items = mutableListOf<StoreApp>()

        /**
         * Each submit replaces the whole list and redraws every item.
         */
        fun submit(apps: List<StoreApp>) {
            items.clear()
            items.addAll(apps)
            notifyDataSetChanged()
        }

        /**
         * This rebinds every current card in place without replacing the list, and it does nothing
         * when there are no results.
         */
        fun refreshBadges() {
            if (items.isNotEmpty()) {
                notifyItemRangeChanged(0, items.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_card, parent, false)
            return Holder(v, onOpen)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        override fun onViewRecycled(holder: Holder) {
            // AppCardPresenter undoes its binding before the view is reused for another app.
            AppCardPresenter.unbindCardView(holder.itemView)
            super.onViewRecycled(holder)
        }

        class Holder(itemView: View, private val onOpen: (StoreApp) -> Unit) :
            RecyclerView.ViewHolder(itemView) {

            /**
             * The app stays null until bind runs, so a click before binding is ignored.
             */
            private var app: StoreApp? = null

            init {
                itemView.setOnClickListener {
                    app?.let { onOpen(it) }
                }
            }

            fun bind(a: StoreApp) {
                app = a
                AppCardPresenter.bind(itemView, a)
            }
        }
    }
}
