/*
 * Shows the installing progress with the preparing title and scanning subtitle, unless the
 * activity is already finishing.
 */
package vn.talnevan.store.ui

import vn.talnevan.store.R

internal fun AppDetailActivity.showPreparingXapk() {
    if (isFinishing) return
    showInstallingProgress(
        title = getString(R.string.detail_xapk_title_preparing),
        subtitle = getString(R.string.detail_xapk_sub_scanning),
    )
}
