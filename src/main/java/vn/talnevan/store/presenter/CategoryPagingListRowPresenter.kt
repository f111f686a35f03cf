/*
 * Wires each bound category row to a paging callback. The grid view's tag holds the adapter and
 * observer currently registered, so a rebind or unbind can remove the old pair before another is
 * added. Every check is posted to the grid, so it runs after pending layout. onNearEnd can fire
 * repeatedly while the end stays in view, and the presenter does no de-duplication, so the
 * callback must ignore requests it is already serving.
 */
package vn.talnevan.store.presenter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.RowPresenter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import vn.talnevan.store.R

/**
 * Category rows on a [HorizontalGridView] that request more items when the last visible item
 * is within [NEAR_END_THRESHOLD] of the end. The check runs after binding and whenever the
 * row adapter reports changes through an [ObjectAdapter.DataObserver].
 */
class CategoryPagingListRowPresenter(
    private val onNearEnd: (categoryId: Long, rowAdapter: ArrayObjectAdapter) -> Unit
) : ListRowPresenter() {

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(holder, item)
        // Rows without a CategoryHeaderItem or an ArrayObjectAdapter keep plain ListRow behaviour
        // and get no paging.
        val row = item as? ListRow ?: return
        val header = row.headerItem as? CategoryHeaderItem ?: return
        val adapter = row.adapter as? ArrayObjectAdapter ?: return
        val vh = holder as ListRowPresenter.ViewHolder
        val gridView = vh.gridView

        (gridView.getTag(R.id.tag_category_adapter_observer) as? AdapterPagingBinding)?.let {
            // This removes the observer left from an earlier bind of this recycled view, so an old
            // adapter can no longer trigger requests.
            it.adapter.unregisterObserver(it.observer)
        }
        gridView.setTag(R.id.tag_category_adapter_observer, null)

        // Each notification posts a check instead of running it, so the grid has laid out the new
        // items before positions are read.
        val dataObserver = object : ObjectAdapter.DataObserver() {
            override fun onChanged() {
                gridView.post { maybeRequestMore(gridView, header.categoryId, adapter) }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                gridView.post { maybeRequestMore(gridView, header.categoryId, adapter) }
            }
        }
        adapter.registerObserver(dataObserver)
        gridView.setTag(
            R.id.tag_category_adapter_observer,
            AdapterPagingBinding(adapter, dataObserver)
        )

        // This initial check covers a first page short enough that its end is already in view.
        gridView.post { maybeRequestMore(gridView, header.categoryId, adapter) }
    }

    override fun onUnbindRowViewHolder(holder: RowPresenter.ViewHolder) {
        (holder as? ListRowPresenter.ViewHolder)?.let { vh ->
            val gv = vh.gridView
            (gv.getTag(R.id.tag_category_adapter_observer) as? AdapterPagingBinding)?.let {
                // The observer is unregistered before super, so a detached row cannot request more
                // items.
                it.adapter.unregisterObserver(it.observer)
            }
            gv.setTag(R.id.tag_category_adapter_observer, null)
        }
        super.onUnbindRowViewHolder(holder)
    }

    private fun maybeRequestMore(
        rv: RecyclerView,
        categoryId: Long,
        rowAdapter: ArrayObjectAdapter
    ) {
        val lm = rv.layoutManager ?: return
        // The leanback grid's own layout manager is no LinearLayoutManager: its highest laid-out
        // position is used.
        val lastVisible = when (lm) {
            is LinearLayoutManager -> lm.findLastVisibleItemPosition()
            else -> (0 until lm.childCount).maxOfOrNull { lm.getPosition(lm.getChildAt(it)!!) } ?: RecyclerView.NO_POSITION
        }
        if (lastVisible == RecyclerView.NO_POSITION) return
        if (rowAdapter.size() == 0) return
        // Example: with 20 items, the request fires once the last visible position reaches 15.
        if (lastVisible >= rowAdapter.size() - NEAR_END_THRESHOLD) {
            onNearEnd(categoryId, rowAdapter)
        }
    }

    /**
     * Keeps the exact observer instance together with its adapter, so it can be unregistered from
     * the same adapter later.
     */
    private class AdapterPagingBinding(
        val adapter: ArrayObjectAdapter,
        val observer: ObjectAdapter.DataObserver
    )

    companion object {
        private const val NEAR_END_THRESHOLD = 5
    }
}
