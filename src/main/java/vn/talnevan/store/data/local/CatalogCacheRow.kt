package vn.talnevan.store.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One cached catalog payload, stored as JSON under its cache key.
 */
@Entity(tableName = "catalog_cache")
data class CatalogCacheRow(
    @PrimaryKey @ColumnInfo(name = "cache_key") val key: String,
    @ColumnInfo(name = "payload_json") val json: String,
    @ColumnInfo(name = "updated_at_millis") val updatedAtMillis: Long
)
