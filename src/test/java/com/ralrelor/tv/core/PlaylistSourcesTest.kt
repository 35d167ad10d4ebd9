/*
 * Builds a RalreLorCore directly on a plain Application and checks it against the IPTV server from
 * AppTestSupport. testConnection reports ok, the HTTP code and a message for an endpoint,
 * optionally with an overriding playlist entry. detectXtreamFromM3u turns an M3U URL into Xtream
 * credentials only when the portal accepts them.
 */
package com.ralrelor.tv.core

import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistSourcesTest {
    private val iptv = AppTestSupport.standIns.iptv
    /**
     * The core is built on the plain Application that Config selects, not obtained through
     * RalreLorApplication.
     */
    private val core = RalreLorCore(ApplicationProvider.getApplicationContext())

    @Test
    fun testsAConnectionAndFindsXtreamCredentialsInAnM3uUrl() = runBlocking {
        val endpoint = XtreamEndpointEntry(
            portalUrl = iptv.portalUrl(),
            playlists = listOf(XtreamPlaylistEntry(username = iptv.username, password = iptv.password)),
        )
        // The message is passed as the assertion text, so a refused connection shows the reason.
        val ok = core.testConnection(endpoint)
        assertTrue(ok.message, ok.ok)
        assertEquals(200, ok.httpCode)
        // The second argument replaces the endpoint's own playlist entry. A wrong password still
        // gets HTTP 200, but ok is false and the message must match exactly.
        val wrong = core.testConnection(endpoint, XtreamPlaylistEntry(username = iptv.username, password = "wrong"))
        assertFalse(wrong.ok)
        assertEquals("HTTP 200 but the portal rejected these credentials.", wrong.message)
        // An M3U entry has only m3uUrl and its type stored as storageId, and it has no playlists.
        assertTrue(core.testConnection(XtreamEndpointEntry(type = PlaylistType.M3U.storageId, m3uUrl = iptv.plainM3uUrl())).ok)

        // The credentials are compared by value, so the portal URL, username and password must
        // each come back exactly as the server gives them.
        assertEquals(
            XtreamM3uCredentials(iptv.portalUrl(), iptv.username, iptv.password),
            core.detectXtreamFromM3u(iptv.m3uUrl()),
        )
        // Credentials the portal refuses leave the URL a plain M3U.
        assertNull(core.detectXtreamFromM3u(iptv.m3uUrl().replace("password=${iptv.password}", "password=wrong")))
    }
}
