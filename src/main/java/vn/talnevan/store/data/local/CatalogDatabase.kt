/*
 * Room database holding only the catalog cache table, built lazily once per process from the
 * application context.
 */
package vn.talnevan.store.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CatalogCacheRow::class],
    version = 1,
    exportSchema = false
)
abstract class CatalogDatabase : RoomDatabase() {

    abstract fun catalogDao(): CatalogDao

    companion object {
        @Volatile
        private var instance: CatalogDatabase? = null

        /**
         * The volatile read skips the lock once the database exists, and the second check inside
         * synchronized stops two threads from each building one.
         */
        fun getInstance(context: Context): CatalogDatabase =
            instance ?: synchronized(this) {
                // When the schema version changes without a migration, Room drops and recreates
                // the table, so cached rows are lost.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CatalogDatabase::class.java,
                    "talnevan_catalog_cache.db"
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
