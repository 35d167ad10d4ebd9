/*
 * Syncs an Xtream playlist and a plain M3U playlist from the shared iptv server into an in-memory
 * database through LiveRepository and VodRepository. Both share one XtreamApi and one
 * SettingsRepository. The test checks category listings, sorting, counts and the play URLs the
 * repositories build. addSource replaces the endpoint list with one endpoint and makes its first
 * playlist the last used. syncXtream has to run before any listing, since the lists read what sync
 * stored. fetches asks for the first 16 bytes through a Range header and passes on any 2xx reply,
 * so a URL counts as playable without downloading it whole.
 */
package com.ralrelor.tv.core.xtream

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.playlist.M3uApi
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.vod.VodSort
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XtreamSyncTest {
    private val server = AppTestSupport.standIns.iptv
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
    private val settings = SettingsRepository(context, db)
    private val xtream = XtreamApi()
    private val live = LiveRepository(db, settings, xtream)
    private val vod = VodRepository(db, settings, xtream)

    @After
    fun tearDown() = db.close()

    /**
     * Replaces the endpoint list, so each test sees only the one endpoint it adds.
     */
    private suspend fun addSource(endpoint: XtreamEndpointEntry) =
        settings.patch { it.copy(endpoints = listOf(endpoint), lastPlaylistId = endpoint.playlists.first().id) }

    private suspend fun syncXtream() {
        addSource(
            XtreamEndpointEntry(
                id = "ep",
                portalUrl = server.portalUrl(),
                playlists = listOf(XtreamPlaylistEntry(id = "pl", username = server.username, password = server.password)),
            ),
        )
        // Each sync returns a Result; getOrThrow fails the test on error, and the values are 7
        // live streams, 5 movies and 3 series.
        assertEquals(7, live.syncLive("pl").getOrThrow())
        assertEquals(5, vod.syncMovies("pl").getOrThrow())
        assertEquals(3, vod.syncSeries("pl").getOrThrow())
    }

    private fun fetches(url: String): Boolean =
        OkHttpClient().newCall(Request.Builder().url(url).header("Range", "bytes=0-15").build()).execute().use { it.isSuccessful }

    @Test
    fun syncsLiveMoviesAndSeriesAndListsThemByCategory() = runBlocking {
        syncXtream()

        // Categories come back in the server's order, not sorted by name.
        assertEquals(listOf("News", "Sports", "Kids"), live.listCategories("pl").map { it.category_name })
        // Category 1 holds streams 101 and 102; a null category lists all seven.
        assertEquals(listOf(101L, 102L), live.listStreams("pl", 1L).map { it.stream_id })
        assertEquals(7, live.listStreams("pl", null).size)

        // An empty search string lists everything in category 10.
        assertEquals(listOf(1001L, 1002L), vod.listMovies("pl", 10L, "", 0).map { it.stream_id })
        assertEquals(5, vod.countMovies("pl", null, ""))
        // RATING and RELEASE_DATE put different movies first, so the sort argument changes the
        // order.
        assertEquals("Deep Blue Life", vod.listMovies("pl", null, "", 0, sort = VodSort.RATING).first().name)
        assertEquals("Oops Again", vod.listMovies("pl", null, "", 0, sort = VodSort.RELEASE_DATE).first().name)
        assertEquals(listOf(501L, 502L), vod.listSeries("pl", 20L, "", 0).map { it.series_id })
        assertEquals(3, vod.countSeries("pl", null, ""))
    }

    @Test
    fun resolvesLiveCatchupMovieAndEpisodeUrls() = runBlocking {
        syncXtream()
        val base = server.portalUrl()

        // Live URLs take the form portal/live/username/password/streamId.ts.
        assertEquals("$base/live/user/pass/101.ts", live.resolvePlayUrl("pl", 101))

        // Catch-up times are in epoch seconds.
        val now = System.currentTimeMillis() / 1000
        // A programme from two hours ago to ninety minutes ago: 7200 − 5400 = 1800 s, which the
        // URL carries as duration=30, in minutes.
        val catchup = live.resolveCatchupUrl("pl", 101, now - 7200, now - 5400)
        assertTrue(catchup, catchup.startsWith("$base/streaming/timeshift.php?username=user&password=pass&stream=101&start="))
        assertTrue(catchup.endsWith("&duration=30"))
        assertTrue(fetches(catchup))
        // A programme from ten minutes ago to ten minutes ahead has not ended, so
        // resolveCatchupUrl throws.
        val notOver = runCatching { live.resolveCatchupUrl("pl", 101, now - 600, now + 600) }
        assertEquals("Programme has not finished yet", notOver.exceptionOrNull()?.message)

        val movie = vod.resolveMoviePlayUrl("pl", 1001)
        // Movie URLs use the movie path, the credentials and the stream id with .mp4.
        assertEquals("$base/movie/user/pass/1001.mp4", movie)
        assertTrue(fetches(movie))

        assertEquals(listOf(50101L, 50102L, 50103L, 50201L, 50202L), vod.listEpisodes("pl", 501).map { it.episode_id })
        val episode = vod.resolveEpisodePlayUrl("pl", 50201)
        // Episode URLs use the series path and the episode id, not the series id.
        assertEquals("$base/series/user/pass/50201.mp4", episode)
        assertTrue(fetches(episode))
    }

    @Test
    fun syncsAPlainM3uAndPlaysItsOwnUrls() = runBlocking {
        addSource(
            XtreamEndpointEntry(
                id = "m3u",
                type = PlaylistType.M3U.storageId,
                m3uUrl = server.plainM3uUrl(),
                playlists = listOf(XtreamPlaylistEntry(id = "pm")),
            ),
        )
        // The plain M3U yields seven live entries, the same count as the Xtream sync.
        assertEquals(7, live.syncLive("pm").getOrThrow())

        // The Sports category is found by name rather than by a fixed id.
        val sports = live.listCategories("pm").first { it.category_name == "Sports" }
        val arena = live.listStreams("pm", sports.category_id).first { it.name == "Arena TV" }
        // An M3U stream plays from the URL written in the file, here under /free/, not from a URL
        // built the Xtream way.
        assertEquals("${server.portalUrl()}/free/202.ts", live.resolvePlayUrl("pm", arena.stream_id))
        // The options given for the channel in the M3U are stored in raw_json and read back as
        // headers by M3uApi.
        assertEquals(mapOf("User-Agent" to "ArenaPlayer/2.0"), M3uApi.streamHeadersFromRaw(arena.raw_json))
    }
}
