package com.ralrelor.tv.ui.live

import android.os.Looper
import java.time.Duration
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import org.robolectric.Shadows.shadowOf
import stubs.IptvServer

/**
 * Runs the main looper (viewModelScope), moving its clock on so delays such as the search debounce
 * pass, until [done] holds, or fails after [timeoutMs].
 */
internal fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}

/** An Xtream source on the IPTV stand-in with one account. */
internal fun standInEndpoint(iptv: IptvServer, id: String, playlistId: String) = XtreamEndpointEntry(
    id = id,
    label = "Stand-in $id",
    portalUrl = iptv.portalUrl(),
    playlists = listOf(XtreamPlaylistEntry(id = playlistId, label = playlistId, username = iptv.username, password = iptv.password)),
    epgPlaylistId = playlistId,
)
