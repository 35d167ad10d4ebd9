/*
 * Holds the concrete database behind RalreLorDatabase, which creates, drops, validates and empties
 * thirteen SQLite tables and hands out one DAO per data area. The open helper built in
 * createOpenHelper drives the lifecycle. On a new file it runs createAllTables and then checks the
 * result with onValidateSchema. On a version change it runs the configured migrations, or
 * dropAllTables followed by createAllTables when destructive fallback applies, and validates
 * again. onOpen then stores the connection and starts the invalidation tracker. The thirteen table
 * names are written out separately in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding, renaming or removing a table means
 * editing every one of those lists together.
 */
package com.ralrelor.tv.core.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final subclass that fills in the abstract hooks of RalreLorDatabase and RoomDatabase. The
 * suppressed warnings cover the raw callback list taken from mCallbacks and the deprecated
 * open-helper APIs used below. Each DAO field is filled lazily by its getter, so one instance of
 * this class owns at most one DAO object of each kind for its whole life.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RalreLorDatabase_Impl extends RalreLorDatabase {
  // Cached DAO. It is volatile so that a thread taking the unsynchronized fast path in liveDao
  // sees a fully built LiveDao_Impl once another thread has published it inside the synchronized
  // block. The five fields below follow the same rule for their getters.
  private volatile LiveDao _liveDao;

  private volatile EpgDao _epgDao;

  private volatile SettingsKvDao _settingsKvDao;

  private volatile VodDao _vodDao;

  private volatile DownloadDao _downloadDao;

  private volatile MediaServerDao _mediaServerDao;

  // Builds the SupportSQLiteOpenHelper that opens the file, by wrapping a RoomOpenHelper callback
  // around the delegate defined inline. The library calls this once while the database is being
  // initialised. No tables are touched here; the delegate methods run only when the helper first
  // opens the file.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 15 is passed to the delegate. RoomOpenHelper compares it with the file's
    // user_version to choose between create, upgrade and plain open. The two hash strings after
    // the delegate are the current and legacy identity hashes. onOpen checks the stored hash in
    // room_master_table against them and refuses to open a file written for a different schema at
    // the same version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(15) {
      // Runs only for a brand-new file, or right after dropAllTables during a destructive
      // migration. Every statement uses IF NOT EXISTS, so running it against tables that already
      // exist leaves them unchanged instead of failing. The resulting shape must match
      // onValidateSchema exactly, down to column types, nullability, primary-key order and index
      // names. Otherwise the check that follows creation fails.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The composite primary key (library_id, stream_id) lets the same stream_id exist once per
        // library. For example, rows ("a", 7) and ("b", 7) can coexist, but a second ("a", 7)
        // would conflict. A null category_id is allowed, because that column has no NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `live_streams` (`library_id` TEXT NOT NULL, `playlist_id` TEXT, `stream_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `stream_icon` TEXT, `category_id` INTEGER, `epg_channel_id` TEXT, `container_extension` TEXT, `direct_source` TEXT, `tv_archive` INTEGER NOT NULL, `tv_archive_duration` INTEGER, `raw_json` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`library_id`, `stream_id`))");
        // The index names follow the pattern index_<table>_<columns>, and onValidateSchema looks
        // them up by exactly these names. Renaming one here without renaming it there makes
        // validation fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_streams_library_id` ON `live_streams` (`library_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_streams_category_id` ON `live_streams` (`category_id`)");
        // Column order matters for this index. SQLite can use it to filter on library_id and
        // return rows already ordered by sort_order and then name. It cannot serve a filter on
        // sort_order alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_streams_library_id_sort_order_name` ON `live_streams` (`library_id`, `sort_order`, `name`)");
        // Extends the previous index with category_id after library_id. A lookup with both
        // library_id and category_id fixed can then read rows in sort_order, name order without a
        // separate sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_streams_library_id_category_id_sort_order_name` ON `live_streams` (`library_id`, `category_id`, `sort_order`, `name`)");
        // One row per category per library, keyed by the pair (library_id, category_id). This
        // gives the same per-library scoping as live_streams.
        db.execSQL("CREATE TABLE IF NOT EXISTS `live_categories` (`library_id` TEXT NOT NULL, `category_id` INTEGER NOT NULL, `category_name` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`library_id`, `category_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_categories_library_id` ON `live_categories` (`library_id`)");
        // This is the only table with a surrogate key. With AUTOINCREMENT, SQLite keeps ids
        // strictly increasing and never reuses the id of a deleted row. It tracks the last value
        // in its sqlite_sequence table. start_utc and end_utc are both NOT NULL, so every stored
        // programme has a defined time span.
        db.execSQL("CREATE TABLE IF NOT EXISTS `epg_programs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `channel_id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `start_utc` INTEGER NOT NULL, `end_utc` INTEGER NOT NULL, `source_id` TEXT, `priority` INTEGER NOT NULL)");
        // Supports lookups by channel that range over or order by start_utc. The (start_utc,
        // end_utc) and end_utc indexes that follow let time-window filters avoid scanning the
        // whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_channel_id_start_utc` ON `epg_programs` (`channel_id`, `start_utc`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_start_utc_end_utc` ON `epg_programs` (`start_utc`, `end_utc`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_end_utc` ON `epg_programs` (`end_utc`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_source_id` ON `epg_programs` (`source_id`)");
        // A channel id may appear once per source_id. Because channel_id is only the first key
        // column, the separate channel_id index below duplicates that prefix while source_id gets
        // its own index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `epg_channels` (`channel_id` TEXT NOT NULL, `source_id` TEXT NOT NULL, `display_name` TEXT, PRIMARY KEY(`channel_id`, `source_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_channels_source_id` ON `epg_channels` (`source_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_channels_channel_id` ON `epg_channels` (`channel_id`)");
        // Exactly one row per source_id, with no secondary index. Lookups go through the primary
        // key only. byte_length and last_ok_utc are NOT NULL, while the three text fields may be
        // null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `epg_source_meta` (`source_id` TEXT NOT NULL, `etag` TEXT, `last_modified` TEXT, `content_sha256` TEXT, `byte_length` INTEGER NOT NULL, `last_ok_utc` INTEGER NOT NULL, PRIMARY KEY(`source_id`))");
        // A string key-value store: each key k appears at most once, and v may not be null.
        // Writing an existing key with a plain INSERT conflicts on the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `settings_kv` (`k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`k`))");
        // Same shape as live_categories and series_categories: the key is (library_id,
        // category_id) and the table has a single library_id index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_categories` (`library_id` TEXT NOT NULL, `category_id` INTEGER NOT NULL, `category_name` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`library_id`, `category_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_categories_library_id` ON `vod_categories` (`library_id`)");
        // Unlike live_streams, this table has no playlist_id, epg_channel_id or archive columns.
        // Instead it carries release_epoch_day and rating, which are nullable and feed the two
        // sort indexes below.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_streams` (`library_id` TEXT NOT NULL, `stream_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `stream_icon` TEXT, `category_id` INTEGER, `container_extension` TEXT, `direct_source` TEXT, `raw_json` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `release_epoch_day` INTEGER, `rating` REAL, PRIMARY KEY(`library_id`, `stream_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_streams_library_id` ON `vod_streams` (`library_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_streams_category_id` ON `vod_streams` (`category_id`)");
        // Within one library and category, this index holds rows ordered by release_epoch_day, so
        // ordering by release day can follow the index. Rows whose release_epoch_day is null sort
        // first in ascending SQLite order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_streams_library_id_category_id_release_epoch_day` ON `vod_streams` (`library_id`, `category_id`, `release_epoch_day`)");
        // Same idea with rating, a REAL column. Rows without a rating (null) come before every
        // rated row in this ascending index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_streams_library_id_category_id_rating` ON `vod_streams` (`library_id`, `category_id`, `rating`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `series_categories` (`library_id` TEXT NOT NULL, `category_id` INTEGER NOT NULL, `category_name` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`library_id`, `category_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_categories_library_id` ON `series_categories` (`library_id`)");
        // Mirrors vod_streams, but the key is series_id, and the text columns are cover and plot
        // instead of the stream fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS `series_items` (`library_id` TEXT NOT NULL, `series_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `cover` TEXT, `category_id` INTEGER, `plot` TEXT, `raw_json` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `release_epoch_day` INTEGER, `rating` REAL, PRIMARY KEY(`library_id`, `series_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_library_id` ON `series_items` (`library_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_category_id` ON `series_items` (`category_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_library_id_category_id_release_epoch_day` ON `series_items` (`library_id`, `category_id`, `release_epoch_day`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_library_id_category_id_rating` ON `series_items` (`library_id`, `category_id`, `rating`)");
        // The three-part key (library_id, series_id, episode_id) ties each episode to one series
        // in one library. season_number and episode_num are NOT NULL, so each stored episode has
        // both numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `series_episodes` (`library_id` TEXT NOT NULL, `series_id` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `season_number` INTEGER NOT NULL, `episode_num` INTEGER NOT NULL, `title` TEXT NOT NULL, `container_extension` TEXT, `direct_source` TEXT, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`library_id`, `series_id`, `episode_id`))");
        // The (library_id, series_id) index serves loading all episodes of one series. It also
        // covers the leading columns of the primary key. The series_id-only index serves lookups
        // that do not fix the library.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_episodes_library_id_series_id` ON `series_episodes` (`library_id`, `series_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_episodes_series_id` ON `series_episodes` (`series_id`)");
        // Twenty-five columns, keyed by a text id, with no secondary index. Flags such as
        // notified5, notified_start and record_direct_to_cloud are NOT NULL INTEGER columns.
        // received_bytes and both resume columns are NOT NULL, so a fresh row must supply values
        // for them. total_bytes and the schedule times may stay null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `download_queue` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `status` TEXT NOT NULL, `label` TEXT NOT NULL, `source_url` TEXT, `dest_path` TEXT NOT NULL, `received_bytes` INTEGER NOT NULL, `total_bytes` INTEGER, `playlist_id` TEXT, `stream_id` INTEGER, `series_id` INTEGER, `episode_id` INTEGER, `epg_channel_id` TEXT, `schedule_start_utc` INTEGER, `schedule_end_utc` INTEGER, `error` TEXT, `poster_url` TEXT, `created_at_utc` INTEGER NOT NULL, `sort_order` INTEGER NOT NULL, `notified5` INTEGER NOT NULL, `notified_start` INTEGER NOT NULL, `resume_position_ms` INTEGER NOT NULL, `resume_byte_offset` INTEGER NOT NULL, `cloud_upload_session` TEXT, `record_direct_to_cloud` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by canonical_id alone, so one row exists per canonical id whatever its connection
        // or library. Every text column is NOT NULL except poster_url and container, which means
        // overview and parent_remote_id need a value (possibly empty) on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_server_items` (`canonical_id` TEXT NOT NULL, `connection_id` TEXT NOT NULL, `library_id` TEXT NOT NULL, `provider` TEXT NOT NULL, `kind` TEXT NOT NULL, `remote_id` TEXT NOT NULL, `parent_remote_id` TEXT NOT NULL, `name` TEXT NOT NULL, `overview` TEXT NOT NULL, `year` INTEGER, `poster_url` TEXT, `container` TEXT, `sort_index` INTEGER NOT NULL, `rating` REAL, PRIMARY KEY(`canonical_id`))");
        // Index on connection_id, then library_id, then kind. Filters that fix the leading columns
        // in that order can use it, for example connection plus library, or all three.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_media_server_items_connection_id_library_id_kind` ON `media_server_items` (`connection_id`, `library_id`, `kind`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_media_server_items_name` ON `media_server_items` (`name`)");
        // The library's own bookkeeping table. It is not one of the thirteen entity tables, so
        // dropAllTables, clearAllTables and the invalidation tracker leave it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in the single row with id 42. INSERT OR REPLACE overwrites that
        // row on each create, so it always holds the hash this class expects. The value must equal
        // the first hash given to RoomOpenHelper, or the next open reports a schema mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ac10f35dc07b016c0e0809af8f7f4809')");
      }

      // Used only when a destructive migration is chosen: all thirteen entity tables are dropped,
      // and createAllTables then rebuilds them empty. Every row in them is lost. The tables have
      // no foreign keys, so the drop order is free.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `live_streams`");
        db.execSQL("DROP TABLE IF EXISTS `live_categories`");
        db.execSQL("DROP TABLE IF EXISTS `epg_programs`");
        db.execSQL("DROP TABLE IF EXISTS `epg_channels`");
        db.execSQL("DROP TABLE IF EXISTS `epg_source_meta`");
        db.execSQL("DROP TABLE IF EXISTS `settings_kv`");
        db.execSQL("DROP TABLE IF EXISTS `vod_categories`");
        db.execSQL("DROP TABLE IF EXISTS `vod_streams`");
        db.execSQL("DROP TABLE IF EXISTS `series_categories`");
        db.execSQL("DROP TABLE IF EXISTS `series_items`");
        db.execSQL("DROP TABLE IF EXISTS `series_episodes`");
        db.execSQL("DROP TABLE IF EXISTS `download_queue`");
        db.execSQL("DROP TABLE IF EXISTS `media_server_items`");
        // mCallbacks is read into a local once, so the loop works on a single snapshot. No
        // callbacks may have been registered, in which case the list is null and nothing is
        // notified.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Lets each registered callback react to the data loss, after the tables are gone and
            // before they are recreated.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called by RoomOpenHelper after createAllTables for a new file. It only forwards to the
      // registered callbacks, which then see the fully built schema.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every successful open, after any create or migration and after the identity check.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Publishes the live connection to the base class; later queries and transactions go
        // through mDatabase. It must be set before the tracker is initialised, which needs the
        // same connection.
        mDatabase = db;
        // Sets up the invalidation tracker's bookkeeping on this connection, so writes to the
        // tracked tables can be observed. It runs before the user callbacks, so any queries they
        // make already see a working tracker.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migrations. Any full-text-search sync triggers the library created are
      // dropped, so that migration steps can alter tables without those triggers firing. Nothing
      // is added back afterwards, because onPostMigrate is empty.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Intentionally empty; with no full-text tables in this schema, nothing needs recreating
      // after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Compares the schema actually present in the file with the schema this class expects, one
      // table at a time in a fixed order. It returns at the first table that differs, carrying a
      // message with both versions. The library calls it after creation and after migrations and
      // turns a false result into an error, so a migration that leaves any column, key or index
      // different will stop the open.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map capacity equals the number of columns in live_streams, which is 13. Its keys are
        // column names, so the order of the put calls does not matter for the comparison.
        final HashMap<String, TableInfo.Column> _columnsLiveStreams = new HashMap<String, TableInfo.Column>(13);
        // The Column arguments are name, declared type, NOT NULL flag, position within the primary
        // key (0 if outside it), default value, and where the definition came from. Here
        // library_id is position 1 and stream_id below is position 2, matching PRIMARY
        // KEY(library_id, stream_id). Swapping those numbers would fail validation even though the
        // column set is the same.
        _columnsLiveStreams.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // playlist_id passes false for NOT NULL because the CREATE statement declares it nullable.
        // The flag must mirror the DDL exactly.
        _columnsLiveStreams.put("playlist_id", new TableInfo.Column("playlist_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("stream_id", new TableInfo.Column("stream_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("stream_icon", new TableInfo.Column("stream_icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("epg_channel_id", new TableInfo.Column("epg_channel_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("container_extension", new TableInfo.Column("container_extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("direct_source", new TableInfo.Column("direct_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("tv_archive", new TableInfo.Column("tv_archive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("tv_archive_duration", new TableInfo.Column("tv_archive_duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("raw_json", new TableInfo.Column("raw_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveStreams.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // None of these tables declares a foreign key. Each foreign-key set is therefore empty,
        // and a file whose table had gained one would count as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLiveStreams = new HashSet<TableInfo.ForeignKey>(0);
        // The expected indexes are matched by name, uniqueness flag, column list and sort order.
        // All of them here are non-unique and ascending, as in the CREATE INDEX statements.
        final HashSet<TableInfo.Index> _indicesLiveStreams = new HashSet<TableInfo.Index>(4);
        _indicesLiveStreams.add(new TableInfo.Index("index_live_streams_library_id", false, Arrays.asList("library_id"), Arrays.asList("ASC")));
        _indicesLiveStreams.add(new TableInfo.Index("index_live_streams_category_id", false, Arrays.asList("category_id"), Arrays.asList("ASC")));
        _indicesLiveStreams.add(new TableInfo.Index("index_live_streams_library_id_sort_order_name", false, Arrays.asList("library_id", "sort_order", "name"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesLiveStreams.add(new TableInfo.Index("index_live_streams_library_id_category_id_sort_order_name", false, Arrays.asList("library_id", "category_id", "sort_order", "name"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoLiveStreams = new TableInfo("live_streams", _columnsLiveStreams, _foreignKeysLiveStreams, _indicesLiveStreams);
        // Reads the real column, foreign-key and index definitions of the table from the open
        // file, so that the comparison runs against what SQLite reports rather than against the
        // DDL text.
        final TableInfo _existingLiveStreams = TableInfo.read(db, "live_streams");
        // Equality covers the table name, the column map, the foreign keys and the indexes. A
        // missing, extra or renamed index is enough to make this false.
        if (!_infoLiveStreams.equals(_existingLiveStreams)) {
          // The message names the table together with the entity class it is checked against, then
          // prints the expected and found definitions, so a failure shows which side differs.
          return new RoomOpenHelper.ValidationResult(false, "live_streams(com.ralrelor.tv.core.data.db.LiveStreamEntity).\n"
                  + " Expected:\n" + _infoLiveStreams + "\n"
                  + " Found:\n" + _existingLiveStreams);
        }
        // The same check for live_categories. Its four columns include a two-part key, with
        // library_id at position 1 and category_id at position 2, and there is one index.
        final HashMap<String, TableInfo.Column> _columnsLiveCategories = new HashMap<String, TableInfo.Column>(4);
        _columnsLiveCategories.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveCategories.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveCategories.put("category_name", new TableInfo.Column("category_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiveCategories.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLiveCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLiveCategories = new HashSet<TableInfo.Index>(1);
        _indicesLiveCategories.add(new TableInfo.Index("index_live_categories_library_id", false, Arrays.asList("library_id"), Arrays.asList("ASC")));
        final TableInfo _infoLiveCategories = new TableInfo("live_categories", _columnsLiveCategories, _foreignKeysLiveCategories, _indicesLiveCategories);
        final TableInfo _existingLiveCategories = TableInfo.read(db, "live_categories");
        if (!_infoLiveCategories.equals(_existingLiveCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "live_categories(com.ralrelor.tv.core.data.db.LiveCategoryEntity).\n"
                  + " Expected:\n" + _infoLiveCategories + "\n"
                  + " Found:\n" + _existingLiveCategories);
        }
        // For epg_programs, id is the only key column (position 1). AUTOINCREMENT itself is not
        // recorded in the column description, so this check looks only at type, nullability and
        // key position.
        final HashMap<String, TableInfo.Column> _columnsEpgPrograms = new HashMap<String, TableInfo.Column>(8);
        _columnsEpgPrograms.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("start_utc", new TableInfo.Column("start_utc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("end_utc", new TableInfo.Column("end_utc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("source_id", new TableInfo.Column("source_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgPrograms.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpgPrograms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEpgPrograms = new HashSet<TableInfo.Index>(4);
        _indicesEpgPrograms.add(new TableInfo.Index("index_epg_programs_channel_id_start_utc", false, Arrays.asList("channel_id", "start_utc"), Arrays.asList("ASC", "ASC")));
        _indicesEpgPrograms.add(new TableInfo.Index("index_epg_programs_start_utc_end_utc", false, Arrays.asList("start_utc", "end_utc"), Arrays.asList("ASC", "ASC")));
        _indicesEpgPrograms.add(new TableInfo.Index("index_epg_programs_end_utc", false, Arrays.asList("end_utc"), Arrays.asList("ASC")));
        _indicesEpgPrograms.add(new TableInfo.Index("index_epg_programs_source_id", false, Arrays.asList("source_id"), Arrays.asList("ASC")));
        final TableInfo _infoEpgPrograms = new TableInfo("epg_programs", _columnsEpgPrograms, _foreignKeysEpgPrograms, _indicesEpgPrograms);
        final TableInfo _existingEpgPrograms = TableInfo.read(db, "epg_programs");
        if (!_infoEpgPrograms.equals(_existingEpgPrograms)) {
          return new RoomOpenHelper.ValidationResult(false, "epg_programs(com.ralrelor.tv.core.data.db.EpgProgramEntity).\n"
                  + " Expected:\n" + _infoEpgPrograms + "\n"
                  + " Found:\n" + _existingEpgPrograms);
        }
        // For epg_channels, channel_id and source_id are key positions 1 and 2, in that order.
        // Both of its single-column indexes must be present.
        final HashMap<String, TableInfo.Column> _columnsEpgChannels = new HashMap<String, TableInfo.Column>(3);
        _columnsEpgChannels.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgChannels.put("source_id", new TableInfo.Column("source_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgChannels.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpgChannels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEpgChannels = new HashSet<TableInfo.Index>(2);
        _indicesEpgChannels.add(new TableInfo.Index("index_epg_channels_source_id", false, Arrays.asList("source_id"), Arrays.asList("ASC")));
        _indicesEpgChannels.add(new TableInfo.Index("index_epg_channels_channel_id", false, Arrays.asList("channel_id"), Arrays.asList("ASC")));
        final TableInfo _infoEpgChannels = new TableInfo("epg_channels", _columnsEpgChannels, _foreignKeysEpgChannels, _indicesEpgChannels);
        final TableInfo _existingEpgChannels = TableInfo.read(db, "epg_channels");
        if (!_infoEpgChannels.equals(_existingEpgChannels)) {
          return new RoomOpenHelper.ValidationResult(false, "epg_channels(com.ralrelor.tv.core.data.db.EpgChannelEntity).\n"
                  + " Expected:\n" + _infoEpgChannels + "\n"
                  + " Found:\n" + _existingEpgChannels);
        }
        // For epg_source_meta, the index set is empty. Any index added to this table outside
        // createAllTables would make validation fail.
        final HashMap<String, TableInfo.Column> _columnsEpgSourceMeta = new HashMap<String, TableInfo.Column>(6);
        _columnsEpgSourceMeta.put("source_id", new TableInfo.Column("source_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgSourceMeta.put("etag", new TableInfo.Column("etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgSourceMeta.put("last_modified", new TableInfo.Column("last_modified", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgSourceMeta.put("content_sha256", new TableInfo.Column("content_sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgSourceMeta.put("byte_length", new TableInfo.Column("byte_length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgSourceMeta.put("last_ok_utc", new TableInfo.Column("last_ok_utc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpgSourceMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEpgSourceMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEpgSourceMeta = new TableInfo("epg_source_meta", _columnsEpgSourceMeta, _foreignKeysEpgSourceMeta, _indicesEpgSourceMeta);
        final TableInfo _existingEpgSourceMeta = TableInfo.read(db, "epg_source_meta");
        if (!_infoEpgSourceMeta.equals(_existingEpgSourceMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "epg_source_meta(com.ralrelor.tv.core.data.db.EpgSourceMetaEntity).\n"
                  + " Expected:\n" + _infoEpgSourceMeta + "\n"
                  + " Found:\n" + _existingEpgSourceMeta);
        }
        // The key-value table has two columns, both NOT NULL, with k as the only key column and no
        // indexes.
        final HashMap<String, TableInfo.Column> _columnsSettingsKv = new HashMap<String, TableInfo.Column>(2);
        _columnsSettingsKv.put("k", new TableInfo.Column("k", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsKv.put("v", new TableInfo.Column("v", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettingsKv = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettingsKv = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettingsKv = new TableInfo("settings_kv", _columnsSettingsKv, _foreignKeysSettingsKv, _indicesSettingsKv);
        final TableInfo _existingSettingsKv = TableInfo.read(db, "settings_kv");
        if (!_infoSettingsKv.equals(_existingSettingsKv)) {
          return new RoomOpenHelper.ValidationResult(false, "settings_kv(com.ralrelor.tv.core.data.db.SettingsKvEntity).\n"
                  + " Expected:\n" + _infoSettingsKv + "\n"
                  + " Found:\n" + _existingSettingsKv);
        }
        // The VOD, series-category and series-item checks that follow mirror their CREATE
        // statements in the same way. rating is declared REAL and release_epoch_day INTEGER, and
        // both are nullable.
        final HashMap<String, TableInfo.Column> _columnsVodCategories = new HashMap<String, TableInfo.Column>(4);
        _columnsVodCategories.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodCategories.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodCategories.put("category_name", new TableInfo.Column("category_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodCategories.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVodCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVodCategories = new HashSet<TableInfo.Index>(1);
        _indicesVodCategories.add(new TableInfo.Index("index_vod_categories_library_id", false, Arrays.asList("library_id"), Arrays.asList("ASC")));
        final TableInfo _infoVodCategories = new TableInfo("vod_categories", _columnsVodCategories, _foreignKeysVodCategories, _indicesVodCategories);
        final TableInfo _existingVodCategories = TableInfo.read(db, "vod_categories");
        if (!_infoVodCategories.equals(_existingVodCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "vod_categories(com.ralrelor.tv.core.data.db.VodCategoryEntity).\n"
                  + " Expected:\n" + _infoVodCategories + "\n"
                  + " Found:\n" + _existingVodCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsVodStreams = new HashMap<String, TableInfo.Column>(11);
        _columnsVodStreams.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("stream_id", new TableInfo.Column("stream_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("stream_icon", new TableInfo.Column("stream_icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("container_extension", new TableInfo.Column("container_extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("direct_source", new TableInfo.Column("direct_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("raw_json", new TableInfo.Column("raw_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("release_epoch_day", new TableInfo.Column("release_epoch_day", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodStreams.put("rating", new TableInfo.Column("rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVodStreams = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVodStreams = new HashSet<TableInfo.Index>(4);
        _indicesVodStreams.add(new TableInfo.Index("index_vod_streams_library_id", false, Arrays.asList("library_id"), Arrays.asList("ASC")));
        _indicesVodStreams.add(new TableInfo.Index("index_vod_streams_category_id", false, Arrays.asList("category_id"), Arrays.asList("ASC")));
        _indicesVodStreams.add(new TableInfo.Index("index_vod_streams_library_id_category_id_release_epoch_day", false, Arrays.asList("library_id", "category_id", "release_epoch_day"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesVodStreams.add(new TableInfo.Index("index_vod_streams_library_id_category_id_rating", false, Arrays.asList("library_id", "category_id", "rating"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoVodStreams = new TableInfo("vod_streams", _columnsVodStreams, _foreignKeysVodStreams, _indicesVodStreams);
        final TableInfo _existingVodStreams = TableInfo.read(db, "vod_streams");
        if (!_infoVodStreams.equals(_existingVodStreams)) {
          return new RoomOpenHelper.ValidationResult(false, "vod_streams(com.ralrelor.tv.core.data.db.VodStreamEntity).\n"
                  + " Expected:\n" + _infoVodStreams + "\n"
                  + " Found:\n" + _existingVodStreams);
        }
        final HashMap<String, TableInfo.Column> _columnsSeriesCategories = new HashMap<String, TableInfo.Column>(4);
        _columnsSeriesCategories.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesCategories.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesCategories.put("category_name", new TableInfo.Column("category_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesCategories.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeriesCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeriesCategories = new HashSet<TableInfo.Index>(1);
        _indicesSeriesCategories.add(new TableInfo.Index("index_series_categories_library_id", false, Arrays.asList("library_id"), Arrays.asList("ASC")));
        final TableInfo _infoSeriesCategories = new TableInfo("series_categories", _columnsSeriesCategories, _foreignKeysSeriesCategories, _indicesSeriesCategories);
        final TableInfo _existingSeriesCategories = TableInfo.read(db, "series_categories");
        if (!_infoSeriesCategories.equals(_existingSeriesCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "series_categories(com.ralrelor.tv.core.data.db.SeriesCategoryEntity).\n"
                  + " Expected:\n" + _infoSeriesCategories + "\n"
                  + " Found:\n" + _existingSeriesCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsSeriesItems = new HashMap<String, TableInfo.Column>(10);
        _columnsSeriesItems.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("series_id", new TableInfo.Column("series_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("plot", new TableInfo.Column("plot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("raw_json", new TableInfo.Column("raw_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("release_epoch_day", new TableInfo.Column("release_epoch_day", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesItems.put("rating", new TableInfo.Column("rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeriesItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeriesItems = new HashSet<TableInfo.Index>(4);
        _indicesSeriesItems.add(new TableInfo.Index("index_series_items_library_id", false, Arrays.asList("library_id"), Arrays.asList("ASC")));
        _indicesSeriesItems.add(new TableInfo.Index("index_series_items_category_id", false, Arrays.asList("category_id"), Arrays.asList("ASC")));
        _indicesSeriesItems.add(new TableInfo.Index("index_series_items_library_id_category_id_release_epoch_day", false, Arrays.asList("library_id", "category_id", "release_epoch_day"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSeriesItems.add(new TableInfo.Index("index_series_items_library_id_category_id_rating", false, Arrays.asList("library_id", "category_id", "rating"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSeriesItems = new TableInfo("series_items", _columnsSeriesItems, _foreignKeysSeriesItems, _indicesSeriesItems);
        final TableInfo _existingSeriesItems = TableInfo.read(db, "series_items");
        if (!_infoSeriesItems.equals(_existingSeriesItems)) {
          return new RoomOpenHelper.ValidationResult(false, "series_items(com.ralrelor.tv.core.data.db.SeriesItemEntity).\n"
                  + " Expected:\n" + _infoSeriesItems + "\n"
                  + " Found:\n" + _existingSeriesItems);
        }
        // Episodes carry the only three-column key in the schema: library_id, series_id and
        // episode_id take positions 1, 2 and 3.
        final HashMap<String, TableInfo.Column> _columnsSeriesEpisodes = new HashMap<String, TableInfo.Column>(9);
        _columnsSeriesEpisodes.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("series_id", new TableInfo.Column("series_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("season_number", new TableInfo.Column("season_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("episode_num", new TableInfo.Column("episode_num", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("container_extension", new TableInfo.Column("container_extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("direct_source", new TableInfo.Column("direct_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesEpisodes.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeriesEpisodes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeriesEpisodes = new HashSet<TableInfo.Index>(2);
        _indicesSeriesEpisodes.add(new TableInfo.Index("index_series_episodes_library_id_series_id", false, Arrays.asList("library_id", "series_id"), Arrays.asList("ASC", "ASC")));
        _indicesSeriesEpisodes.add(new TableInfo.Index("index_series_episodes_series_id", false, Arrays.asList("series_id"), Arrays.asList("ASC")));
        final TableInfo _infoSeriesEpisodes = new TableInfo("series_episodes", _columnsSeriesEpisodes, _foreignKeysSeriesEpisodes, _indicesSeriesEpisodes);
        final TableInfo _existingSeriesEpisodes = TableInfo.read(db, "series_episodes");
        if (!_infoSeriesEpisodes.equals(_existingSeriesEpisodes)) {
          return new RoomOpenHelper.ValidationResult(false, "series_episodes(com.ralrelor.tv.core.data.db.SeriesEpisodeEntity).\n"
                  + " Expected:\n" + _infoSeriesEpisodes + "\n"
                  + " Found:\n" + _existingSeriesEpisodes);
        }
        // Capacity 25 matches the 25 columns of download_queue. Adding a column to the entity
        // means adding it here, to the CREATE statement and to the migration that introduces it.
        final HashMap<String, TableInfo.Column> _columnsDownloadQueue = new HashMap<String, TableInfo.Column>(25);
        _columnsDownloadQueue.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("source_url", new TableInfo.Column("source_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("dest_path", new TableInfo.Column("dest_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("received_bytes", new TableInfo.Column("received_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("total_bytes", new TableInfo.Column("total_bytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("playlist_id", new TableInfo.Column("playlist_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("stream_id", new TableInfo.Column("stream_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("series_id", new TableInfo.Column("series_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("epg_channel_id", new TableInfo.Column("epg_channel_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("schedule_start_utc", new TableInfo.Column("schedule_start_utc", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("schedule_end_utc", new TableInfo.Column("schedule_end_utc", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("poster_url", new TableInfo.Column("poster_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("created_at_utc", new TableInfo.Column("created_at_utc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("notified5", new TableInfo.Column("notified5", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("notified_start", new TableInfo.Column("notified_start", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("resume_position_ms", new TableInfo.Column("resume_position_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("resume_byte_offset", new TableInfo.Column("resume_byte_offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("cloud_upload_session", new TableInfo.Column("cloud_upload_session", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadQueue.put("record_direct_to_cloud", new TableInfo.Column("record_direct_to_cloud", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadQueue = new TableInfo("download_queue", _columnsDownloadQueue, _foreignKeysDownloadQueue, _indicesDownloadQueue);
        final TableInfo _existingDownloadQueue = TableInfo.read(db, "download_queue");
        if (!_infoDownloadQueue.equals(_existingDownloadQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "download_queue(com.ralrelor.tv.core.data.db.DownloadEntity).\n"
                  + " Expected:\n" + _infoDownloadQueue + "\n"
                  + " Found:\n" + _existingDownloadQueue);
        }
        // media_server_items has a single-column key on canonical_id (position 1). Every other
        // column is position 0, and the two indexes listed must both be present.
        final HashMap<String, TableInfo.Column> _columnsMediaServerItems = new HashMap<String, TableInfo.Column>(14);
        _columnsMediaServerItems.put("canonical_id", new TableInfo.Column("canonical_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("connection_id", new TableInfo.Column("connection_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("library_id", new TableInfo.Column("library_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("provider", new TableInfo.Column("provider", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("remote_id", new TableInfo.Column("remote_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("parent_remote_id", new TableInfo.Column("parent_remote_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("overview", new TableInfo.Column("overview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("year", new TableInfo.Column("year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("poster_url", new TableInfo.Column("poster_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("container", new TableInfo.Column("container", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("sort_index", new TableInfo.Column("sort_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaServerItems.put("rating", new TableInfo.Column("rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaServerItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaServerItems = new HashSet<TableInfo.Index>(2);
        _indicesMediaServerItems.add(new TableInfo.Index("index_media_server_items_connection_id_library_id_kind", false, Arrays.asList("connection_id", "library_id", "kind"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesMediaServerItems.add(new TableInfo.Index("index_media_server_items_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoMediaServerItems = new TableInfo("media_server_items", _columnsMediaServerItems, _foreignKeysMediaServerItems, _indicesMediaServerItems);
        final TableInfo _existingMediaServerItems = TableInfo.read(db, "media_server_items");
        if (!_infoMediaServerItems.equals(_existingMediaServerItems)) {
          return new RoomOpenHelper.ValidationResult(false, "media_server_items(com.ralrelor.tv.core.data.db.MediaServerItemEntity).\n"
                  + " Expected:\n" + _infoMediaServerItems + "\n"
                  + " Found:\n" + _existingMediaServerItems);
        }
        // Reached only when all thirteen tables matched; a null message goes with success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ac10f35dc07b016c0e0809af8f7f4809", "86fef2cab9dd95370b612e06978e61b2");
    // The helper configuration takes the context and file name from the database configuration and
    // routes all lifecycle events to the RoomOpenHelper built above. A null name here would give
    // an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the SQLite implementation behind the helper is
    // whatever the builder supplied. This class only passes the configuration through.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the tracker that records which tables have changed, so that observers of query results
  // can be notified.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views. The
    // tracker therefore watches the base tables directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the names listed here are observed; a table missing from this list would never signal a
    // change to observers. The list must name the same thirteen tables as createAllTables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "live_streams","live_categories","epg_programs","epg_channels","epg_source_meta","settings_kv","vod_categories","vod_streams","series_categories","series_items","series_episodes","download_queue","media_server_items");
  }

  // Deletes every row from all thirteen tables but keeps their structure and the identity row in
  // room_master_table. The base class rejects a call from the main thread unless main-thread
  // queries were allowed on the builder.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // Opens or reuses the writable connection. The deletes run directly on it, not through a DAO.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Runs all deletes in one transaction. If any statement throws, setTransactionSuccessful is
      // never reached, endTransaction rolls back, and no table is left half cleared. The
      // autoincrement counter for epg_programs is not reset by DELETE.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `live_streams`");
      _db.execSQL("DELETE FROM `live_categories`");
      _db.execSQL("DELETE FROM `epg_programs`");
      _db.execSQL("DELETE FROM `epg_channels`");
      _db.execSQL("DELETE FROM `epg_source_meta`");
      _db.execSQL("DELETE FROM `settings_kv`");
      _db.execSQL("DELETE FROM `vod_categories`");
      _db.execSQL("DELETE FROM `vod_streams`");
      _db.execSQL("DELETE FROM `series_categories`");
      _db.execSQL("DELETE FROM `series_items`");
      _db.execSQL("DELETE FROM `series_episodes`");
      _db.execSQL("DELETE FROM `download_queue`");
      _db.execSQL("DELETE FROM `media_server_items`");
      // Marks the transaction to commit. Without this line the finally block would roll everything
      // back.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back and always runs, so the transaction is never left open even when a
      // delete fails.
      super.endTransaction();
      // A full WAL checkpoint copies the logged changes back into the main database file. The
      // cursor it returns is closed immediately, since only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller had its own transaction open
      // around this call, endTransaction only closed the inner level, so VACUUM is skipped and the
      // file keeps its size.
      if (!_db.inTransaction()) {
        // Rebuilds the file so that the space freed by the deletes is returned. This can take time
        // proportional to the remaining data.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type-converter classes its implementation declares it needs.
  // The base class uses this map to check that those converters were supplied when building the
  // database and to look them up.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LiveDao.class, LiveDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EpgDao.class, EpgDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsKvDao.class, SettingsKvDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VodDao.class, VodDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DownloadDao.class, DownloadDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaServerDao.class, MediaServerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are required, so the set is empty. Every schema change up to version
  // 15 must come from migrations passed in the configuration.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so this class adds no migrations of its own. Upgrades rely only on
  // migrations registered on the builder, or on destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation: the first read skips locking once the DAO exists. Inside the
  // lock the null test is repeated, so two threads racing here still create only one LiveDao_Impl.
  // Each DAO receives this database and issues its queries through it.
  @Override
  public LiveDao liveDao() {
    if (_liveDao != null) {
      return _liveDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock because another thread may have created the DAO between the
        // unsynchronized check and entering this block.
        if(_liveDao == null) {
          _liveDao = new LiveDao_Impl(this);
        }
        return _liveDao;
      }
    }
  }

  // Same lazy single-instance pattern as liveDao. All getters lock on this object, so concurrent
  // first calls to different getters also run one at a time.
  @Override
  public EpgDao epgDao() {
    if (_epgDao != null) {
      return _epgDao;
    } else {
      synchronized(this) {
        if(_epgDao == null) {
          _epgDao = new EpgDao_Impl(this);
        }
        return _epgDao;
      }
    }
  }

  // Same pattern; the key-value DAO is created on first use and then returned without locking.
  @Override
  public SettingsKvDao settingsKvDao() {
    if (_settingsKvDao != null) {
      return _settingsKvDao;
    } else {
      synchronized(this) {
        if(_settingsKvDao == null) {
          _settingsKvDao = new SettingsKvDao_Impl(this);
        }
        return _settingsKvDao;
      }
    }
  }

  // Same lazy creation as the getters above, for the VOD DAO.
  @Override
  public VodDao vodDao() {
    if (_vodDao != null) {
      return _vodDao;
    } else {
      synchronized(this) {
        if(_vodDao == null) {
          _vodDao = new VodDao_Impl(this);
        }
        return _vodDao;
      }
    }
  }

  // Same pattern for the download DAO; one instance serves every caller of this database.
  @Override
  public DownloadDao downloadDao() {
    if (_downloadDao != null) {
      return _downloadDao;
    } else {
      synchronized(this) {
        if(_downloadDao == null) {
          _downloadDao = new DownloadDao_Impl(this);
        }
        return _downloadDao;
      }
    }
  }

  // The last lazily built DAO. Like the others, it stays cached for the life of this database
  // object and is never cleared or replaced.
  @Override
  public MediaServerDao mediaServerDao() {
    if (_mediaServerDao != null) {
      return _mediaServerDao;
    } else {
      synchronized(this) {
        if(_mediaServerDao == null) {
          _mediaServerDao = new MediaServerDao_Impl(this);
        }
        return _mediaServerDao;
      }
    }
  }
}
