package vn.talnevan.store.presenter

import androidx.leanback.widget.HeaderItem

/** Row header that carries the category id used for paging. */
class CategoryHeaderItem(
    val categoryId: Long,
    title: String
) : HeaderItem(title)
