package vn.talnevan.store.model

// Mục trong menu công cụ
data class ToolMenuItem(
    val type: String,
    val title: String,
    val iconResId: Int,
    val iconTintArgb: Int? = null
)
