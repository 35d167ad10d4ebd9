/*
 * Records a live channel from the IptvServer into a file under a temporary folder. It checks that
 * the recorder runs until the given end time and no shorter, and that the byte count it returns
 * matches the file on disk. JUnit builds a new instance for each test, so each test starts its own
 * server, and tearDown closes it.
 */
package com.ralrelor.tv.core.downloads

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LiveStreamRecorderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = IptvServer.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun recordsALiveStreamUntilTheEndTime() = runBlocking {
        val url = "${server.portalUrl()}/live/${server.username}/${server.password}/101.ts"
        val dest = File(tmp.root, "epg-recordings/news.ts")
        val started = System.currentTimeMillis()
        // The end time is in epoch seconds, three past the start. Integer division truncates the
        // start: for a start of 10_999_500 ms the end is 10999 + 3 = 11002 s, only 2.5 s away,
        // which is why the check below asks for at least two seconds.
        val bytes = LiveStreamRecorder().record(url, dest.path, started / 1000 + 3, null) { }

        assertTrue(System.currentTimeMillis() - started >= 2_000)
        assertTrue(bytes > 0)
        // The returned count must equal the file length, so every counted byte reached disk.
        assertEquals(bytes, dest.length())
        assertEquals(0x47, dest.readBytes()[0].toInt())
    }
}
