package vn.talnevan.store.model

// Model danh mục
data class StoreCategory(
    val id: Long,
    val name: String,
    val slug: String
)
