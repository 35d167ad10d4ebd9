/*
 * Checks that a movie download continues from the bytes already in the destination file instead of
 * starting over. A first download into an empty file gives the reference bytes. A second download
 * then runs into a file holding only the first half, filled with 0x55. That half must stay
 * untouched and the rest must be appended. The full size must be reported both as the return value
 * and as the last progress total.
 */
package com.ralrelor.tv.core.downloads

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResumableHttpDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = IptvServer.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun movieDownloadResumesWithRangeAfterAnInterruption() = runBlocking {
        val url = "${server.portalUrl()}/movie/${server.username}/${server.password}/1001.mp4"
        val whole = tmp.newFile("whole.mp4")
        // tmp.newFile creates an empty file, so this run fetches the whole movie from byte zero.
        ResumableHttpDownloader().download(url, whole.path, null) { _, _ -> }
        val movie = whole.readBytes()

        // An interrupted run left its first half on disk; it is marked so that a restart from
        // zero would show.
        val half = movie.size / 2
        // Half rounds down: a 1001-byte movie keeps 500 bytes here, and the resumed download must
        // supply the last 501.
        val kept = ByteArray(half) { 0x55 }
        val partial = tmp.newFile("partial.mp4").apply { writeBytes(kept) }
        var lastTotal: Long? = null
        // The callback's second argument is the total; only its last value is kept for the check
        // below.
        val written = ResumableHttpDownloader().download(url, partial.path, null) { _, total -> lastTotal = total }

        assertEquals(movie.size.toLong(), written)
        assertEquals(movie.size.toLong(), lastTotal)
        val got = partial.readBytes()
        assertArrayEquals(kept, got.copyOfRange(0, half))
        assertArrayEquals(movie.copyOfRange(half, movie.size), got.copyOfRange(half, got.size))
    }
}
