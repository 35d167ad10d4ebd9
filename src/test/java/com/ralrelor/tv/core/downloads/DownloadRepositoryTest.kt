/*
 * Builds SettingsRepository, VodRepository and DownloadRepository on one in-memory Room database,
 * closed after each test. It checks that reminders are listed as active and that a finished
 * download marked for cloud upload goes through the queue. A failed upload is counted, requeued
 * and then handed out again by nextQueued.
 */
package com.ralrelor.tv.core.downloads

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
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
class DownloadRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * An in-memory database holds no rows from one test instance to the next.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
    private val settings = SettingsRepository(context, db)
    private val repo = DownloadRepository(context, settings, VodRepository(db, settings), db)

    @After
    fun tearDown() = db.close()

    @Test
    fun schedulerAndServiceFindTheRowsTheRepositoryWrites() = runBlocking {
        settings.patch {
            it.copy(
                endpoints = listOf(XtreamEndpointEntry(id = "ep", portalUrl = "http://127.0.0.1:9", playlists = listOf(XtreamPlaylistEntry(id = "pl", username = "u", password = "p")))),
                lastPlaylistId = "pl",
            )
        }
        // Times are in seconds: the reminder starts in 600 s and ends 2400 s from now.
        val now = System.currentTimeMillis() / 1000
        val reminder = repo.enqueueReminder("pl", 101, "Daily News", "World Report", "dailynews.stand", now + 600, now + 2400)
        assertEquals(listOf(reminder.id), repo.listActiveReminders().map { it.id })

        // A finished download marked for upload is the service's next row; a failed upload is
        // found again and requeued.
        val movie = repo.enqueueDirect("Night Runner", "http://127.0.0.1:9/movie/u/p/1001.mp4", null, "mp4", "movie", "movies")
        // Writes 16 bytes so the download's file exists at dest_path before it is marked for
        // upload.
        File(movie.dest_path).writeBytes(ByteArray(16))
        // Removing the reminder row, while keeping any file, leaves the movie as the only row.
        repo.delete(reminder.id, deleteFile = false)
        repo.setStatus(movie.id, "complete")
        repo.markForCloudUpload(movie.id)
        assertEquals("cloud_queued", repo.nextQueued()?.status)
        repo.setStatusWithError(movie.id, "cloud_error", "HTTP 503")
        assertTrue(repo.hasFailedUploads())
        // Exactly the one failed upload is requeued, and nextQueued returns it again.
        assertEquals(1, repo.requeueFailedUploads())
        assertEquals(movie.id, repo.nextQueued()?.id)
    }
}
