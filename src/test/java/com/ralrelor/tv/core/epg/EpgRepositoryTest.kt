/*
 * Drives EpgRepository against an in-memory Room database and a SettingsRepository, refreshing
 * guide data over HTTP and reading it back. setUp builds a new IptvServer, database,
 * SettingsRepository and EpgRepository for every test, in that order because the later two take
 * the database; tearDown closes the server and the database. One test uses an Xtream endpoint as
 * the guide source and checks the current, upcoming, next-hour and by-id queries plus a second,
 * unchanged refresh. The other serves a fixed XMLTV feed and checks that widening future retention
 * makes a later refresh store programmes the first one left out.
 */
package com.ralrelor.tv.core.epg

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EpgRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var iptv: IptvServer
    private lateinit var db: RalreLorDatabase
    private lateinit var settings: SettingsRepository
    private lateinit var repo: EpgRepository

    @Before
    fun setUp() {
        iptv = IptvServer.start()
        db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
        settings = SettingsRepository(context, db)
        repo = EpgRepository(db = db, settingsRepository = settings, cacheDir = context.cacheDir)
    }

    @After
    fun tearDown() {
        iptv.close()
        db.close()
    }

    @Test
    fun refreshFromXmltvThenNowNextUpcomingAndById() = runBlocking {
        // One endpoint whose epgPlaylistId names its only playlist; refreshAll must then yield
        // exactly one result, which single() enforces.
        settings.patch {
            it.copy(
                endpoints = listOf(
                    XtreamEndpointEntry(
                        id = "ep",
                        label = "Stand-in",
                        portalUrl = iptv.portalUrl(),
                        playlists = listOf(XtreamPlaylistEntry(id = "pl", username = iptv.username, password = iptv.password)),
                        epgPlaylistId = "pl",
                    ),
                ),
            )
        }
        val refreshed = repo.refreshAll().single()
        // The refresh error, or an empty message, is shown when the refresh failed or inserted no
        // programmes.
        assertTrue(refreshed.error ?: "", refreshed.ok && refreshed.programmesInserted > 0)

        val now = System.currentTimeMillis()
        // Now: the programme airing at this instant, not the last one scheduled.
        val current = repo.currentForChannels(listOf("dailynews.stand"), now).getValue("dailynews.stand")
        // start_utc counts as inside and end_utc as outside, so a programme ending exactly at now
        // would not be current.
        assertTrue(current.start_utc <= now && now < current.end_utc)
        // Next: the following programme, both in the upcoming list and in the now/next window.
        val upcoming = repo.upcomingFor("dailynews.stand", now, 2)
        // upcomingFor includes the programme in progress: its first item is the current programme,
        // and its second starts exactly when the current one ends.
        assertEquals(listOf(current.id, current.end_utc), listOf(upcoming[0].id, upcoming[1].start_utc))
        // A window of 3,600,000 ms must return the same two ids in the same order as upcomingFor.
        assertEquals(upcoming.map { it.id }, repo.nextHourFor(listOf("dailynews.stand"), now, 60 * 60 * 1000L)
            .getValue("dailynews.stand").map { it.id })
        // byId reads the same row back by its id.
        assertEquals(current.title, repo.byId(current.id)?.title)

        // The stand-in answers the stored ETag with 304: the feed counts as unchanged.
        assertTrue(repo.refreshAll().single().unchanged)
    }

    @Test
    fun aFeedLongerThanTheWindowIsReadAgainWhenTheWindowGrows() = runBlocking {
        // Three days of hourly programmes, the same bytes on every request.
        val hour = 3_600_000L
        // Rounds now down to a whole hour, e.g. 10:37 becomes 10:00, so programme h runs from from
        // + h hours to from + h + 1 hours.
        val from = System.currentTimeMillis() / hour * hour
        // XMLTV times as yyyyMMddHHmmss plus a numeric offset, formatted in UTC so the offset is
        // always +0000.
        val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        val feed = buildString {
            append("<tv><channel id=\"far.stand\"><display-name>Far</display-name></channel>")
            // 72 hourly programmes cover three days from the start hour.
            for (h in 0 until 72) {
                val start = xmltvTime.format(Instant.ofEpochMilli(from + h * hour))
                val stop = xmltvTime.format(Instant.ofEpochMilli(from + (h + 1) * hour))
                append("<programme start=\"$start\" stop=\"$stop\" channel=\"far.stand\"><title>Hour $h</title></programme>")
            }
            append("</tv>")
        }.toByteArray()
        // Port 0 lets the system pick a free port, read back through server.address below. The
        // handler answers every path with the same 200 body and sends no ETag header.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, feed.size.toLong()); ex.responseBody.use { it.write(feed) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/guide.xml"
            // With one day of future retention, programmes from the second day on are expected to
            // be left out.
            settings.patch { it.copy(epgRetentionDaysFuture = 1, epgCustomSources = listOf(EpgCustomSourceEntry(id = "far", url = url))) }
            repo.refreshAll()
            // Nothing is stored two days after from, so the first refresh kept only what fell
            // inside one day.
            assertTrue(repo.upcomingFor("far.stand", from + 2 * 24 * hour, 1).isEmpty())
            // The feed bytes are identical on the next request, yet the refresh must still store
            // what the narrower window skipped.
            settings.patch { it.copy(epgRetentionDaysFuture = 3) }
            repo.refreshAll()
            // Hour 48 starts exactly two days after from, so upcomingFor at that instant returns
            // it first.
            assertEquals("Hour 48", repo.upcomingFor("far.stand", from + 48 * hour, 1).single().title)
        } finally {
            // stop(0) shuts the server down at once, even if an assertion failed, without waiting
            // for open exchanges.
            server.stop(0)
        }
    }
}
