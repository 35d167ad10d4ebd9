/*
 * Builds and hands out one shared Room database holding the live, VOD, EPG, download, media-server
 * and settings tables, with one DAO per area. Callers go through get, which creates the database
 * on first use under a lock, registers the hand-written schema steps from version 6 up to 15, and
 * turns on write-ahead logging. When Room opens an older file it runs the matching steps in order;
 * each step only adds tables, columns or indices, so existing rows are kept. With no matching
 * path, Room instead drops and recreates the tables.
 */
package com.ralrelor.tv.core.data.db

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralrelor.tv.core.diag.PerfLog

/** Room database for live, VOD, EPG, download, media-server and settings data. */
@Database(
    entities = [
        LiveStreamEntity::class,
        LiveCategoryEntity::class,
        EpgProgramEntity::class,
        EpgChannelEntity::class,
        EpgSourceMetaEntity::class,
        SettingsKvEntity::class,
        VodCategoryEntity::class,
        VodStreamEntity::class,
        SeriesCategoryEntity::class,
        SeriesItemEntity::class,
        SeriesEpisodeEntity::class,
        DownloadEntity::class,
        MediaServerItemEntity::class,
    ],
    version = 15,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass and the DAO implementations; the entity list and version
 * above are the schema the migrations must bring an older file up to.
 */
abstract class RalreLorDatabase : RoomDatabase() {
    abstract fun epgDao(): EpgDao
    abstract fun liveDao(): LiveDao
    abstract fun vodDao(): VodDao
    abstract fun downloadDao(): DownloadDao
    abstract fun mediaServerDao(): MediaServerDao
    abstract fun settingsKvDao(): SettingsKvDao

    companion object {
        /**
         * Volatile so that a thread reading instance outside the lock in get sees a fully built
         * database once another thread has stored it.
         */
        @Volatile
        private var instance: RalreLorDatabase? = null

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Index names follow Room's index_<table>_<columns> pattern so Room's schema check
                // after migrating finds the indices the entity declares; IF NOT EXISTS keeps the
                // step from failing when an index with that name is already present.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_live_streams_library_id_sort_order_name` " +
                        "ON `live_streams` (`library_id`, `sort_order`, `name`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_live_streams_library_id_category_id_sort_order_name` " +
                        "ON `live_streams` (`library_id`, `category_id`, `sort_order`, `name`)",
                )
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_epg_programs_end_utc` " +
                        "ON `epg_programs` (`end_utc`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_epg_programs_source_id` " +
                        "ON `epg_programs` (`source_id`)",
                )
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts a new NOT NULL column when it has a non-null default, so
                // every existing queue row gets 0 for both resume fields.
                db.execSQL(
                    "ALTER TABLE `download_queue` ADD COLUMN `resume_position_ms` INTEGER NOT NULL DEFAULT 0",
                )
                db.execSQL(
                    "ALTER TABLE `download_queue` ADD COLUMN `resume_byte_offset` INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable with no default, so rows already in the queue read back NULL here.
                db.execSQL(
                    "ALTER TABLE `download_queue` ADD COLUMN `cloud_upload_session` TEXT",
                )
            }
        }

        /** Conditional-refresh validators per EPG source. */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table is new and starts empty, so byte_length and last_ok_utc can be NOT
                // NULL without a default; source_id as the primary key allows at most one row per
                // source.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `epg_source_meta` (
                        `source_id` TEXT NOT NULL,
                        `etag` TEXT,
                        `last_modified` TEXT,
                        `content_sha256` TEXT,
                        `byte_length` INTEGER NOT NULL,
                        `last_ok_utc` INTEGER NOT NULL,
                        PRIMARY KEY(`source_id`)
                    )
                    """.trimIndent(),
                )
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing queue rows get 0 in the new column through the default.
                db.execSQL(
                    "ALTER TABLE `download_queue` ADD COLUMN `record_direct_to_cloud` INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All four new columns are nullable, so rows written before version 13 hold NULL
                // in them.
                db.execSQL("ALTER TABLE `vod_streams` ADD COLUMN `release_epoch_day` INTEGER")
                db.execSQL("ALTER TABLE `vod_streams` ADD COLUMN `rating` REAL")
                db.execSQL("ALTER TABLE `series_items` ADD COLUMN `release_epoch_day` INTEGER")
                db.execSQL("ALTER TABLE `series_items` ADD COLUMN `rating` REAL")
                // Each index leads with library_id and category_id, so SQLite can answer a
                // library-and-category filter ordered by release day or rating from the index
                // instead of sorting the rows.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_vod_streams_library_id_category_id_release_epoch_day` " +
                        "ON `vod_streams` (`library_id`, `category_id`, `release_epoch_day`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_vod_streams_library_id_category_id_rating` " +
                        "ON `vod_streams` (`library_id`, `category_id`, `rating`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_series_items_library_id_category_id_release_epoch_day` " +
                        "ON `series_items` (`library_id`, `category_id`, `release_epoch_day`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_series_items_library_id_category_id_rating` " +
                        "ON `series_items` (`library_id`, `category_id`, `rating`)",
                )
            }
        }

        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // canonical_id alone is the primary key, so two items count as separate rows only
                // when their canonical ids differ, whatever their connection or library.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `media_server_items` (
                        `canonical_id` TEXT NOT NULL,
                        `connection_id` TEXT NOT NULL,
                        `library_id` TEXT NOT NULL,
                        `provider` TEXT NOT NULL,
                        `kind` TEXT NOT NULL,
                        `remote_id` TEXT NOT NULL,
                        `parent_remote_id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `overview` TEXT NOT NULL,
                        `year` INTEGER,
                        `poster_url` TEXT,
                        `container` TEXT,
                        `sort_index` INTEGER NOT NULL,
                        PRIMARY KEY(`canonical_id`)
                    )
                    """.trimIndent(),
                )
                // SQLite can use this index for filters on connection_id, then library_id, then
                // kind, in that leading order.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_media_server_items_connection_id_library_id_kind` " +
                        "ON `media_server_items` (`connection_id`, `library_id`, `kind`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_media_server_items_name` ON `media_server_items` (`name`)",
                )
            }
        }

        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable, so rows written before version 15 hold a NULL rating.
                db.execSQL("ALTER TABLE `media_server_items` ADD COLUMN `rating` REAL")
            }
        }

        /**
         * Double-checked locking: once built, the first read skips the lock; the second read
         * inside synchronized stops two threads that both saw null from building two databases.
         */
        fun get(context: Context): RalreLorDatabase =
            instance ?: synchronized(this) {
                instance ?: run {
                    val perfLog = PerfLog
                    // perfStartMs stays 0 when timing is off; it is only read in the matching
                    // enabled branch below.
                    val perfStartMs = if (perfLog.enabled) SystemClock.uptimeMillis() else 0L
                    // applicationContext keeps the long-lived singleton from holding on to the
                    // caller's Activity or Service. Each registered step covers one version, so
                    // Room chains them, e.g. a version-12 file runs 12→13, 13→14 and 14→15 in that
                    // order. Write-ahead logging lets reads go on while a write is in progress.
                    val builtDb = Room.databaseBuilder(
                        context.applicationContext,
                        RalreLorDatabase::class.java,
                        "omni-mate-epg.sqlite",
                    ).addMigrations(
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                    ).setJournalMode(
                        RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING,
                    ).fallbackToDestructiveMigration().build()
                    // Logs elapsed uptime in milliseconds, e.g. a start of 1000 and an end of 1045
                    // logs 45ms.
                    if (perfLog.enabled) {
                        Log.d(
                            "OMPerf",
                            "Boot.RalreLorDatabase.Room.build took ${SystemClock.uptimeMillis() - perfStartMs}ms",
                        )
                    }
                    // instance is set only after build returns, so readers on the fast path never
                    // see a partly set up database.
                    builtDb.also { instance = it }
                }
            }
    }
}
