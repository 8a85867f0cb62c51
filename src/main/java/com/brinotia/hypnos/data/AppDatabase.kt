/*
 * Room database over the History, Designmap and Upload tables in hypnos.db, shared as one
 * process-wide instance that hands out a DAO per table, with Converters storing Calendar values as
 * epoch milliseconds.
 */
package com.brinotia.hypnos.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        History::class,
        Designmap::class,
        Upload::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun historyDao(): HistoryDao

    abstract fun designmapDao(): DesignmapDao

    abstract fun uploadDao(): UploadDao

    companion object {

        // For Singleton instantiation
        @Volatile private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once built; the second check inside synchronized stops
         * two threads from building two databases. Contexts passed after the first call are
         * ignored.
         */
        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context):AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, "hypnos.db")
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
