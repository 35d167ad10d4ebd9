/*
 * Runs DownloadService on rows from the app's download repository and polls the database until
 * each row reports complete. One test enqueues a direct movie URL on the local IptvServer. The
 * other upserts a recording of a live stream scheduled to run for three seconds from now. In both,
 * the service is created and started through Robolectric, and the size of the destination file is
 * compared with the byte count stored on the row. awaitStatus is the shared poll, every 200 ms for
 * up to 30 s.
 */
package com.ralrelor.tv.services

import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun hosts() {
            pointStartupServicesAtClosedPort()
        }
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own server, closed again in
     * tearDown.
     */
    private val iptv = IptvServer.start()
    private val app = ApplicationProvider.getApplicationContext<RalreLorApplication>()
    private val repo = app.core.downloadRepository

    @After
    fun tearDown() = iptv.close()

    @Test
    fun queuedDownloadIsFetchedAndMarkedComplete() = runBlocking {
        // Path of the form movie/<username>/<password>/<id>.mp4 on the server's portal, built from
        // the server's own credentials.
        val url = "${iptv.portalUrl()}/movie/${iptv.username}/${iptv.password}/1001.mp4"
        // enqueueDirect returns the inserted row; only its id is used afterwards, to poll its
        // status.
        val row = repo.enqueueDirect("Sample Movie", url, null, "mp4", "movie", null)

        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; the row is not named
        // in the call.
        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)

        val done = awaitStatus(row.id, "complete")
        val file = File(done.dest_path)
        assertTrue(file.length() > 0)
        // The total_bytes stored by the service must match the file exactly, not just be non-zero.
        assertEquals(file.length(), done.total_bytes)
    }

    @Test
    fun scheduledRecordingRecordsUntilItsEnd() = runBlocking {
        // Epoch seconds, the unit used by schedule_start_utc and schedule_end_utc.
        val now = System.currentTimeMillis() / 1000
        val dest = File(app.filesDir, "epg-recordings/news.ts")
        // Inserted straight through the DAO as scheduled, starting now and ending 3 s later, so
        // recording should start at once and finish well inside the 30 s wait.
        app.core.database.downloadDao().upsert(
            DownloadEntity(
                id = "rec-1",
                kind = "recording",
                status = "scheduled",
                label = "Daily News — Morning",
                source_url = "${iptv.portalUrl()}/live/${iptv.username}/${iptv.password}/101.ts",
                dest_path = dest.path,
                playlist_id = null,
                stream_id = 101,
                schedule_start_utc = now,
                schedule_end_utc = now + 3,
            ),
        )

        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)

        val done = awaitStatus("rec-1", "complete")
        assertTrue(dest.length() > 0)
        // For a recording, the file size is compared with received_bytes.
        assertEquals(dest.length(), done.received_bytes)
    }

    private suspend fun awaitStatus(id: String, status: String): DownloadEntity = withTimeout(30_000) {
        // The !! fails at once if the row is missing.
        var row = repo.getById(id)!!
        while (row.status != status) {
            // check throws IllegalStateException with the row's error text, ending the wait early
            // instead of running out the 30 s.
            check(row.status != "error") { "row failed: ${row.error}" }
            delay(200)
            row = repo.getById(id)!!
        }
        row
    }
}
