/*
 * Looks up a film by title through the letterboxd server in AppTestSupport.standIns. It checks the
 * page URL, the title with year and the poster URL, all under that server's base URL. A title with
 * no match must give null rather than throw.
 */
package com.ralrelor.tv.core.letterboxd

import com.ralrelor.tv.AppTestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LetterboxdLookupTest {
    private val server = AppTestSupport.standIns.letterboxd

    @Test
    fun findsTheFilmPageThroughTheSearchAndReadsIt() = runBlocking {
        val info = LetterboxdLookup().lookup("Night Runner")!!
        assertEquals("${server.baseUrl()}/film/night-runner/", info.letterboxdUrl)
        assertEquals("Night Runner (2019)", info.title)
        assertEquals("${server.baseUrl()}/posters/night-runner.png", info.posterUrl)
        assertNull(LetterboxdLookup().lookup("A Film Nobody Made"))
    }
}
