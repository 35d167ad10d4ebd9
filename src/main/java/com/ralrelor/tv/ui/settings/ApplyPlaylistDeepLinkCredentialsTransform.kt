/*
 * Fills a playlist entry's username and password from a deep-link setup request, keeping its other
 * fields.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class ApplyPlaylistDeepLinkCredentialsTransform(private val request: SetupPlaylistAddRequest) : (XtreamPlaylistEntry) -> XtreamPlaylistEntry {
    override fun invoke(it: XtreamPlaylistEntry) =
        it.copy(
            username = (request as SetupPlaylistAddRequest.Xtream).username,
            password = request.password,
        )
}
