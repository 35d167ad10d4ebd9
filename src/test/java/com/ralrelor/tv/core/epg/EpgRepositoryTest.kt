package com.ralrelor.tv.core.epg

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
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
        assertTrue(refreshed.error ?: "", refreshed.ok && refreshed.programmesInserted > 0)

        val now = System.currentTimeMillis()
        // Now: the programme airing at this instant, not the last one scheduled.
        val current = repo.currentForChannels(listOf("dailynews.stand"), now).getValue("dailynews.stand")
        assertTrue(current.start_utc <= now && now < current.end_utc)
        // Next: the following programme, both in the upcoming list and in the now/next window.
        val upcoming = repo.upcomingFor("dailynews.stand", now, 2)
        assertEquals(listOf(current.id, current.end_utc), listOf(upcoming[0].id, upcoming[1].start_utc))
        assertEquals(upcoming.map { it.id }, repo.nextHourFor(listOf("dailynews.stand"), now, 60 * 60 * 1000L)
            .getValue("dailynews.stand").map { it.id })
        assertEquals(current.title, repo.byId(current.id)?.title)

        // The stand-in answers the stored ETag with 304: the feed counts as unchanged.
        assertTrue(repo.refreshAll().single().unchanged)
    }
}
