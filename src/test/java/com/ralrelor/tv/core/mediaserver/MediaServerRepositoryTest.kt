/*
 * Runs MediaServerRepository against a JellyfinServer and a PlexServer over HTTP. Each test gets a
 * fresh in-memory database, whose mediaServerDao and a SettingsRepository back the repository.
 * Each test connects or links an account, then works through browse and items (and, for Jellyfin,
 * episodes) down to playback, and finally opens playback.initialUrl to prove the server serves it.
 * browse returns sections holding servers holding libraries, and the single() calls require
 * exactly one entry at each level.
 */
package com.ralrelor.tv.core.mediaserver

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.SettingsRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.JellyfinServer
import stubs.PlexServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaServerRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var db: RalreLorDatabase
    private lateinit var repo: MediaServerRepository

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
        repo = MediaServerRepository(SettingsRepository(context, db), db.mediaServerDao())
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun jellyfinSignInBrowseEpisodesAndPlaybackUrl() = runBlocking {
        JellyfinServer.start().use { server ->
            repo.connect("jellyfin", server.baseUrl(), server.userName(), server.password(), "")

            val library = repo.browse("movie").single().servers.single().libraries.single()
            // A library is addressed by its connectionId and libraryId together.
            val movies = repo.items(library.connectionId, library.libraryId, "movie")
            assertEquals(setOf("Harbour Nights", "The Paper Kite", "Mountain Echo"), movies.map { it.name }.toSet())

            val shows = repo.browse("series").single().servers.single().libraries.single()
            val show = repo.items(shows.connectionId, shows.libraryId, "series").first { it.name == "Garden Tales" }
            // Episodes are looked up by the show's remoteId on the same connection.
            assertEquals(3, repo.episodes(shows.connectionId, show.remoteId).size)

            val playback = repo.playback(library.connectionId, movies.first().remoteId)
            // Opened with no extra headers, so the URL alone must be enough for the server to
            // stream.
            val conn = URL(playback.initialUrl).openConnection() as HttpURLConnection
            assertEquals(200, conn.responseCode)
            assertTrue(conn.inputStream.readBytes().isNotEmpty())
        }
    }

    @Test
    fun plexPinLinkBrowseAndPlaybackUrl() = runBlocking {
        PlexServer.start().use { plex ->
            System.setProperty("ralrelor.plex.url", plex.baseUrl())
            try {
                // Turns off automatic claiming so the PIN stays unclaimed until claim below.
                plex.autoClaim = false
                val pin = repo.beginPlexLink()
                // Before the claim, polling must report not linked.
                assertFalse(repo.pollPlexLink(pin))
                assertTrue(plex.claim(pin.code))
                // Once the code is claimed, the next poll completes the link.
                assertTrue(repo.pollPlexLink(pin))

                val library = repo.browse("movie").single().servers.single().libraries.single()
                // The library carries the provider that produced it.
                assertEquals("plex", library.provider)
                val movies = repo.items(library.connectionId, library.libraryId, "movie")
                assertEquals(3, movies.size)
                val playback = repo.playback(library.connectionId, movies.first().remoteId)
                val conn = URL(playback.initialUrl).openConnection() as HttpURLConnection
                assertEquals(200, conn.responseCode)
            } finally {
                System.clearProperty("ralrelor.plex.url")
            }
        }
    }
}
