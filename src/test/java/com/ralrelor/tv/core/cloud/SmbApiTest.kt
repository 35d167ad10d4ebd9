/*
 * Starts a Samba share with a script, then uploads, lists, streams a byte range through
 * SmbStreamProxy and deletes, all through SmbApi and one SmbConfig.
 */
package com.ralrelor.tv.core.cloud

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs against Debian's real Samba server, started on a loopback port by stubs/samba/start.sh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SmbApiTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun uploadListPlayThroughProxyWithRangeAndDelete() {
        // readText waits for the script to close its output. The trimmed text is the share address
        // passed to SmbConfig.parse.
        val share = ProcessBuilder("bash", "stubs/samba/start.sh").start().inputStream.bufferedReader().readText().trim()
        // parse can return null, and the !! stops the test right here if it does.
        val config = SmbConfig.parse(share, "ralrelor", "ralrelor-pass")!!
        val api = SmbApi()
        val bytes = ByteArray(300_000) { (it * 13).toByte() }
        // A nanoTime suffix keeps repeated runs on the same share from colliding. The checks find
        // the file by this name.
        val name = "rec-${System.nanoTime()}.ts"
        api.upload(config, tmp.newFile(name).apply { writeBytes(bytes) }, name) { _, _ -> }
        val listed = api.listFiles(config).single { it.id == name }
        assertEquals(bytes.size.toLong(), listed.size)

        val proxy = SmbStreamProxy({ config }, api)
        proxy.start()
        try {
            val conn = URL(proxy.playUrl(name)).openConnection() as HttpURLConnection
            // As in the Drive test, an inclusive 1000-byte range expects 206 and the matching
            // slice.
            conn.setRequestProperty("Range", "bytes=1000-1999")
            assertEquals(206, conn.responseCode)
            assertEquals("bytes 1000-1999/${bytes.size}", conn.getHeaderField("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(1000, 2000), conn.inputStream.readBytes())
        } finally {
            proxy.stop()
        }

        api.delete(config, name)
        assertTrue(api.listFiles(config).none { it.id == name })
    }
}
