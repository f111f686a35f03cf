/*
 * Room queries for the catalog_cache table: fetch one row by cache key, insert that replaces any
 * row already under the same key, and delete by key.
 */
package vn.talnevan.store.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogDao {

    @Query("SELECT * FROM catalog_cache WHERE cache_key = :key LIMIT 1")
    suspend fun getRow(key: String): CatalogCacheRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: CatalogCacheRow)

    @Query("DELETE FROM catalog_cache WHERE cache_key = :key")
    suspend fun delete(key: String)
}
