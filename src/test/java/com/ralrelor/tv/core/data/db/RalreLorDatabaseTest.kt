/*
 * Opens the app database through RalreLorDatabase.get and round-trips rows through each DAO: live,
 * VOD, EPG, downloads, media server items and key-value settings.
 */
package com.ralrelor.tv.core.data.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RalreLorDatabaseTest {
    @Test
    fun opensWithItsSchemaAndEachDaoRoundTripsARow() = runBlocking {
        val db = RalreLorDatabase.get(ApplicationProvider.getApplicationContext())

        db.liveDao().replaceLiveLibrary(
            "ep",
            listOf(LiveCategoryEntity("ep", 7, "News")),
            listOf(LiveStreamEntity("ep", "pl", 101, "Daily News", null, 7, "dailynews.uk", "ts", null)),
        )
        // The stream is filed under category 7, yet asking for -1 still returns it.
        assertEquals(listOf(101L), db.liveDao().listStreams("ep", -1).map { it.stream_id })
        assertEquals("dailynews.uk", db.liveDao().listStreamEpgIds("ep").single().epg_channel_id)

        db.vodDao().replaceMovieLibrary(
            "ep::pl",
            listOf(VodCategoryEntity("ep::pl", 3, "Drama")),
            listOf(VodStreamEntity("ep::pl", 1001, "Night Runner", null, 3, "mp4", null, rating = 7.5)),
        )
        // Searching "night" finds "Night Runner". The other arguments sort by RATING and take 10
        // rows from offset 0.
        assertEquals(listOf("Night Runner"), db.vodDao().listMovies("ep::pl", -1, "night", "RATING", 10, 0).map { it.name })
        assertEquals(1, db.vodDao().countMoviesByCategory("ep::pl").single { it.categoryId == 3L }.count)

        val now = System.currentTimeMillis()
        db.epgDao().insertChannels(listOf(EpgChannelEntity("dailynews.uk", "src", "Daily News")))
        // The program runs from a minute before now to a minute after, so currentForChannels(now)
        // finds it airing.
        db.epgDao().insertPrograms(listOf(EpgProgramEntity(channel_id = "dailynews.uk", title = "World Report", description = null, start_utc = now - 60_000, end_utc = now + 60_000, source_id = "src")))
        val airing = db.epgDao().currentForChannels(listOf("dailynews.uk"), now).single()
        assertEquals("World Report", db.epgDao().byId(airing.id)?.title)
        // The cutoff now + 120 s is past the program's end, so exactly one row goes. 5000 caps the
        // batch.
        assertEquals(1, db.epgDao().deleteOlderThanBatch(now + 120_000, 5000))

        db.downloadDao().upsert(DownloadEntity("d1", "movie", "queued", "Night Runner", "http://127.0.0.1:9/1001.mp4", "/tmp/1001.mp4", playlist_id = "pl"))
        // Sets status queued with no error, the state nextQueued picks up.
        db.downloadDao().setStatusWithError("d1", "queued", null)
        assertEquals("d1", db.downloadDao().nextQueued()?.id)
        assertEquals(listOf("d1"), db.downloadDao().observeAll().first().map { it.id })

        db.mediaServerDao().insertAll(listOf(MediaServerItemEntity("plex:c:l:1", "c", "l", "plex", "movie", "1", "", "Night Runner", "", 2020, null, null, 0)))
        assertEquals(1, db.mediaServerDao().list("c", "l", "movie", "night", 10).size)

        db.settingsKvDao().put(SettingsKvEntity("k", "v1"))
        // A second put on key k replaces the first, so get returns v2.
        db.settingsKvDao().put(SettingsKvEntity("k", "v2"))
        assertEquals("v2", db.settingsKvDao().get("k"))
    }
}
