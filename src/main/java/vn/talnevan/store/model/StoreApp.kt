package vn.talnevan.store.model

import com.google.gson.annotations.SerializedName

// Model ứng dụng
data class StoreApp(
    val id: Long,
    /** Slug của ứng dụng; được ưu tiên làm khóa tra cứu API. */
    val slug: String? = null,
    val package_name: String,
    val name: String,
    val description: String?,
    val icon: String?,
    val cover: String? = null,
    val developer: String?,
    val category: StoreCategory?,
    @SerializedName("version_code") val versionCode: Long?,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("package_type") val packageType: String = "apk",
    @SerializedName("download_url") val downloadUrl: String?,
    val size: Long?
)

/** Khóa tra cứu cho API: ưu tiên slug (đã trim), nếu trống thì dùng id. */
fun StoreApp.apiLookupKey(): String =
    slug?.trim()?.takeIf { it.isNotEmpty() } ?: id.toString()
