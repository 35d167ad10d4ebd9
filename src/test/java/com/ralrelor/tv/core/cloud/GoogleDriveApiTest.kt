/*
 * Runs GoogleDriveApi and CloudStreamProxy against a GoogleServer that serves both the API and
 * OAuth URLs. The first test creates the folder, uploads, lists, reads a byte range through the
 * local proxy and deletes. The second interrupts an upload after its first progress report and
 * resumes it with the saved session.
 */
package com.ralrelor.tv.core.cloud

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GoogleServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GoogleDriveApiTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: GoogleServer

    @Before
    fun setUp() {
        server = GoogleServer.start()
        System.setProperty("ralrelor.google.api.url", server.baseUrl())
        System.setProperty("ralrelor.google.oauth.url", server.baseUrl())
    }

    @After
    fun tearDown() {
        System.clearProperty("ralrelor.google.api.url")
        System.clearProperty("ralrelor.google.oauth.url")
        server.close()
    }

    @Test
    fun uploadListPlayThroughProxyWithRangeAndDelete() {
        val token = server.issueAccessToken()
        val api = GoogleDriveApi()
        // The bytes follow an index-based pattern, so a slice taken from the wrong offset fails
        // the array comparison.
        val bytes = ByteArray(300_000) { (it * 7).toByte() }
        val file = tmp.newFile("show.ts").apply { writeBytes(bytes) }
        val folder = api.ensureFolder(token)
        // A second ensureFolder must return the same id rather than create another folder.
        assertEquals(folder, api.ensureFolder(token))

        var session: String? = null
        // The arguments are a token supplier, folder, file, name, no earlier session, a callback
        // that receives the session, and a progress callback.
        val id = api.upload({ token }, folder, file, "show.ts", null, { session = it }, { _, _ -> })
        assertTrue(session != null)
        val listed = api.listFiles(token, folder).single()
        assertEquals(id, listed.id)
        assertEquals(bytes.size.toLong(), listed.size)

        val proxy = CloudStreamProxy({ token }, api)
        proxy.start()
        try {
            val conn = URL(proxy.playUrl(id)).openConnection() as HttpURLConnection
            // The range 1000-1999 is inclusive, which is 1000 bytes. It expects 206, a
            // Content-Range totalling 300000, and copyOfRange(1000, 2000), whose end is exclusive.
            conn.setRequestProperty("Range", "bytes=1000-1999")
            assertEquals(206, conn.responseCode)
            assertEquals("bytes 1000-1999/${bytes.size}", conn.getHeaderField("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(1000, 2000), conn.inputStream.readBytes())
        } finally {
            proxy.stop()
        }

        api.delete(token, id)
        assertTrue(api.listFiles(token, folder).isEmpty())
    }

    @Test
    fun interruptedUploadResumesItsSession() {
        val token = server.issueAccessToken()
        val api = GoogleDriveApi()
        val folder = api.ensureFolder(token)
        // At 12 MiB (12,582,912 bytes) the upload reports progress with data still left to send,
        // which is where the throw below cuts it.
        val bytes = ByteArray(12 * 1024 * 1024) { (it % 251).toByte() }
        val file = tmp.newFile("movie.mp4").apply { writeBytes(bytes) }
        var session: String? = null
        // The first chunk goes up, then the "connection" drops.
        runCatching {
            api.upload({ token }, folder, file, "movie.mp4", null, { session = it }) { sent, _ ->
                if (sent > 0) throw java.io.IOException("dropped")
            }
        }
        var firstReport = -1L
        // Reuses the saved session, and the session callback fails if a new one is opened. A first
        // report above 0 shows the upload resumed past the data already sent.
        val id = api.upload({ token }, folder, file, "movie.mp4", session, { error("no new session expected") }) { sent, _ ->
            if (firstReport < 0) firstReport = sent
        }
        assertTrue(firstReport > 0)
        // The finished file must hold all 12,582,912 bytes.
        assertEquals(bytes.size.toLong(), api.listFiles(token, folder).single { it.id == id }.size)
    }
}
