/*
 * Routes incoming view intents to one of two buses. The URI is first tried as a VOD link, and a
 * match goes onto VodDeepLinkBus. Anything else goes to the setup parser, whose playlist, EPG or
 * invalid result is logged and posted onto SetupDeepLinkBus as the matching event.
 */
package com.ralrelor.tv.home

import android.content.Intent
import android.util.Log
import com.ralrelor.tv.core.deeplink.SetupDeepLinkParseResult
import com.ralrelor.tv.core.deeplink.SetupDeepLinkParser
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest

private const val TAG = "RalreLorDeepLink"

object RalreLorDeepLinkRouter {
    fun dispatch(intent: Intent?) {
        // A null intent has a null action, so it returns here along with any action other than
        // ACTION_VIEW.
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent?.data ?: return

        // VOD deep link wins when the URL matches its shape.
        VodDeepLink.parse(data)?.let { target ->
            Log.d(TAG, "vod deep link kind=${target.kind} lib=${target.libraryId} id=${target.itemId}")
            VodDeepLinkBus.emit(target)
            return
        }

        // Otherwise fall back to the setup link shapes.
        when (val parsed = SetupDeepLinkParser.parse(data)) {
            is SetupDeepLinkParseResult.Playlist -> {
                logPlaylist(parsed.request)
                SetupDeepLinkBus.emit(SetupDeepLinkEvent.Playlist(parsed.request))
            }
            is SetupDeepLinkParseResult.Epg -> {
                Log.d(TAG, "setup epg add label=${parsed.request.label}")
                SetupDeepLinkBus.emit(SetupDeepLinkEvent.Epg(parsed.request))
            }
            is SetupDeepLinkParseResult.Invalid -> {
                Log.d(TAG, "setup link rejected")
                SetupDeepLinkBus.emit(SetupDeepLinkEvent.Rejected(parsed.message))
            }
        }
    }

    private fun logPlaylist(request: SetupPlaylistAddRequest) {
        // This is used only for the log line; as a when expression without else, it must name
        // every request subtype to compile.
        val sourceType = when (request) {
            is SetupPlaylistAddRequest.Xtream -> "xtream"
            is SetupPlaylistAddRequest.M3u -> "m3u"
            is SetupPlaylistAddRequest.Stalker -> "stalker"
        }
        Log.d(TAG, "setup playlist add type=$sourceType label=${request.label}")
    }
}
