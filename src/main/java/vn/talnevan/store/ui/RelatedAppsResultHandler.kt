/*
 * Receives the result of loading related apps and updates the detail screen. A failed load is
 * treated as an empty list, and a toast appears only for a network failure. The list then loses
 * the current app and is capped. A non-empty list fills a horizontal RecyclerView whose items open
 * another detail screen. In both outcomes the focus chain is rebuilt at the end.
 */
package vn.talnevan.store.ui

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.model.StoreApp
import vn.talnevan.store.model.apiLookupKey
import vn.talnevan.store.util.NavAnimations

/**
 * Shows up to 6 related apps (excluding the current one) in a horizontal strip;
 * the section is hidden when the list is empty.
 */
internal class RelatedAppsResultHandler(
    private val activity: AppDetailActivity,
    private val detail: StoreApi.AppDetail,
) : (LoadResult<List<StoreApp>>) -> Unit {

    override fun invoke(catRes: LoadResult<List<StoreApp>>) {
        // All view changes run inside runOnUiThread, which runs at once if already on the UI
        // thread.
        activity.runOnUiThread {
            val list = when (catRes) {
                is LoadResult.Ok -> catRes.value
                is LoadResult.Err -> {
                    if (catRes.isNetworkFailure) {
                        android.widget.Toast.makeText(
                            activity,
                            R.string.network_error_check_connection,
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                    }
                    // Other errors are silent and simply leave the section hidden.
                    emptyList()
                }
            }
            // Example: 8 results that include the current app become 7 after filterNot, then 6
            // after take.
            val filtered = list
                .filterNot { it.id == detail.id }
                .take(6)
            if (filtered.isNotEmpty()) {
                activity.binding.detailRelatedSection.visibility = View.VISIBLE
                activity.binding.detailRelatedList.layoutManager =
                    LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                activity.binding.detailRelatedList.adapter =
                    AppDetailActivity.RelatedAppsAdapter(
                        activity,
                        filtered,
                    ) { app ->
                        NavAnimations.startAppDetail(
                            activity,
                            Intent(activity, AppDetailActivity::class.java).apply {
                                // The opened screen receives the tapped app's lookup key, id and
                                // name, not the current app's.
                                putExtra(AppDetailActivity.EXTRA_APP_KEY, app.apiLookupKey())
                                putExtra(AppDetailActivity.EXTRA_APP_ID, app.id)
                                putExtra(AppDetailActivity.EXTRA_APP_NAME, app.name)
                            },
                        )
                    }
                activity.attachDetailRelatedListScrollOnlyOnVerticalEntry()
                // post defers the focus request to a later UI-thread message, after these view
                // changes are applied.
                activity.binding.root.post { activity.requestPrimaryActionFocus() }
            } else {
                activity.binding.detailRelatedSection.visibility = View.GONE
            }
            // Runs in both branches, so focus links match whether the section is visible or gone.
            activity.updateDetailFocusChain()
        }
    }
}
