/*
 * Builds StorageManager over an in-memory database and a DownloadRepository, writes files into the
 * app cache directory, and checks how snapshot counts them and what each cleanup target deletes. A
 * file under opensubtitles counts as a cache. Under live-timeshift, a file counts as temporary
 * only when it was last modified more than a day ago. The guide target is checked by inserting a
 * row with raw SQL and counting the rows afterwards.
 */
package com.ralrelor.tv.core.storage

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.VodRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StorageManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
    private val settings = SettingsRepository(context, db)
    private val storage = StorageManager(context, db, DownloadRepository(context, settings, VodRepository(db, settings), db))

    @After
    fun tearDown() = db.close()

    @Test
    fun snapshotCountsEachCategoryAndCleanupEmptiesIt() = runBlocking {
        // 4096 bytes, so the cache byte total below can be checked exactly.
        val subtitle = File(context.cacheDir, "opensubtitles/7000101.vtt").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val spill = File(context.cacheDir, "live-timeshift/old.ts").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        // Backdated two days; fresh.ts keeps the current time and is not counted.
        spill.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
        // The directory already exists from the spill file above.
        File(context.cacheDir, "live-timeshift/fresh.ts").writeBytes(ByteArray(1024))

        val before = storage.snapshot()
        assertEquals(1, before.caches.itemCount)
        assertEquals(4096L, before.caches.bytes)
        // Only a spill file older than a day counts as temporary.
        assertEquals(1, before.temporary.itemCount)

        // Deletes the one subtitle file; the spill files belong to a separate target.
        val cleaned = storage.cleanup(StorageCleanupTarget.CACHES)
        assertEquals(1, cleaned.deletedItems)
        assertTrue(!subtitle.exists())
        // Removes only old.ts; fresh.ts stays, and the next snapshot counts no temporary items.
        assertEquals(1, storage.cleanup(StorageCleanupTarget.TEMPORARY).deletedItems)
        assertEquals(0, storage.snapshot().temporary.itemCount)

        // The guide cleanup empties the guide tables in the schema the database really has.
        val sql = db.openHelper.writableDatabase
        // Written below Room so the row does not depend on a DAO.
        sql.execSQL("INSERT INTO epg_programs (channel_id, title, start_utc, end_utc, priority) VALUES ('c', 't', 0, 60, 0)")
        assertEquals(1, storage.cleanup(StorageCleanupTarget.GUIDE).deletedItems)
        // use closes the cursor, and moveToFirst places it on the single COUNT row.
        sql.query("SELECT COUNT(*) FROM epg_programs").use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }
}
