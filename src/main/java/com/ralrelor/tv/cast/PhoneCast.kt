/*
 * Connects the phone UI to a Cast receiver. It picks a URL and MIME type for a stream, loads that
 * stream on the connected device, and exposes session and playback state to Compose.
 * rememberCastSession turns session-manager callbacks into a nullable CastSession state. Callers
 * pass a non-null session to loadMediaOnCast and CastMiniController, and the controller mirrors
 * title and play state from RemoteMediaClient callbacks. castDiagCallback is file-level mutable
 * state shared across loads, so each load can unregister the diagnostics callback left by the
 * previous one.
 */
package com.ralrelor.tv.cast

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.ralrelor.tv.R
import androidx.mediarouter.app.MediaRouteButton
import android.view.ContextThemeWrapper

/** Guesses a Cast-friendly MIME type from the URL (known extensions first, then video/mp4). */
fun guessCastContentType(url: String): String {
    val lower = url.lowercase()
    // Anything unrecognized, including a URL with no extension, falls back to video/mp4 just like
    // the explicit mp4/m4v/mov branch.
    return when {
        ".m3u8" in lower -> "application/x-mpegurl"
        ".mpd" in lower -> "application/dash+xml"
        ".webm" in lower -> "video/webm"
        ".mkv" in lower -> "video/x-matroska"
        ".ts" in lower -> "video/mp2t"
        ".mp4" in lower || ".m4v" in lower || ".mov" in lower -> "video/mp4"
        else -> "video/mp4"
    }
}

/**
 * Cast-ready (url, contentType) pair. For live streams a `.ts` URL is presented to the receiver
 * as HLS (`.m3u8`, same query); every other URL keeps its guessed content type.
 */
fun castMediaFor(url: String, isLive: Boolean): Pair<String, String> {
    // Only live URLs are rewritten, so a non-live ".ts" file keeps video/mp2t from
    // guessCastContentType.
    if (isLive) {
        val q = url.indexOf('?')
        val path = if (q < 0) url else url.substring(0, q)
        val query = if (q < 0) "" else url.substring(q)
        if (path.endsWith(".ts", ignoreCase = true)) {
            // dropLast(3) removes the ".ts" in whatever case it had, since the endsWith check
            // ignores case.
            return (path.dropLast(3) + ".m3u8" + query) to "application/x-mpegurl"
        }
    }
    // Live URLs whose path does not end in .ts, such as an existing .m3u8, fall through to the
    // plain guess.
    return url to guessCastContentType(url)
}

/** Tracks the current Cast [CastSession] (null when not connected). */
@Composable
fun rememberCastSession(): CastSession? {
    val context = LocalContext.current
    // getSharedInstance can throw when Cast cannot be initialised, and runCatching turns that into
    // a null CastContext so casting simply appears unavailable.
    val castContext = remember { runCatching { CastContext.getSharedInstance(context.applicationContext) }.getOrNull() }
    // Seeded with an already-connected session, so a screen entered mid-cast shows it at once; a
    // session that exists but is not connected starts as null.
    val session = remember { mutableStateOf(castContext?.sessionManager?.currentCastSession?.takeIf { it.isConnected }) }
    DisposableEffect(castContext) {
        // With no CastContext, no listener is registered and an empty disposer is returned.
        val mgr = castContext?.sessionManager ?: return@DisposableEffect onDispose {}
        val listener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarted(s: CastSession, id: String) { session.value = s }
            override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) { session.value = s }
            override fun onSessionEnded(s: CastSession, error: Int) { session.value = null }
            override fun onSessionStartFailed(s: CastSession, error: Int) { session.value = null }
            override fun onSessionResumeFailed(s: CastSession, error: Int) { session.value = null }
            // Ended, failed and suspended all map to null, so callers treat a suspended session as
            // disconnected until onSessionResumed sets it again.
            override fun onSessionSuspended(s: CastSession, reason: Int) { session.value = null }
            // Transitional callbacks leave the current state as it is.
            override fun onSessionStarting(s: CastSession) {}
            override fun onSessionEnding(s: CastSession) {}
            override fun onSessionResuming(s: CastSession, id: String) {}
        }
        mgr.addSessionManagerListener(listener, CastSession::class.java)
        // Removing the listener here pairs with the add above, so it stops writing into state once
        // this composable leaves composition.
        onDispose { mgr.removeSessionManagerListener(listener, CastSession::class.java) }
    }
    // Reading session.value here makes the caller recompose on every session change.
    return session.value
}

/**
 * The Cast route button to place in the phone UI, themed with `Theme_RalreLor_Cast`.
 */
@Composable
fun CastButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Creates the shared CastContext when the button first enters composition; any failure is
    // swallowed.
    LaunchedEffect(Unit) { runCatching { CastContext.getSharedInstance(context.applicationContext) } }
    AndroidView(
        factory = { ctx ->
            val themed = ContextThemeWrapper(ctx, R.style.Theme_RalreLor_Cast)
            MediaRouteButton(themed).also { runCatching { CastButtonFactory.setUpMediaRouteButton(themed, it) } }
        },
        modifier = modifier,
    )
}

/** Diagnostics callback registered by the last [loadMediaOnCast], with the client it is on. */
private var castDiagCallback: Pair<RemoteMediaClient, RemoteMediaClient.Callback>? = null

/**
 * Loads [url] on the connected cast device and starts playback, unless it is already loaded.
 * [title] is shown on the receiver; [isLive] selects LIVE vs BUFFERED.
 */
fun loadMediaOnCast(session: CastSession, url: String, title: String, isLive: Boolean) {
    // Without a remote media client nothing is loaded and nothing is logged.
    val remote = session.remoteMediaClient ?: return
    val (castUrl, contentType) = castMediaFor(url, isLive)
    // Compares the transformed URL with the receiver's current contentId, so a repeated call for
    // the same stream does not restart playback. A live ".ts" input therefore matches an
    // already-loaded ".m3u8".
    if (remote.mediaInfo?.contentId == castUrl) return
    // Diagnostics: log exactly what is handed to the receiver, so a failed load can be
    // correlated with the URL+type that was sent.
    Log.i("PhoneCast", "load url=$castUrl (from=$url) contentType=$contentType isLive=$isLive title=$title")

    // Live streams get generic metadata and the LIVE stream type; everything else gets movie
    // metadata and BUFFERED.
    val metadata = MediaMetadata(if (isLive) MediaMetadata.MEDIA_TYPE_GENERIC else MediaMetadata.MEDIA_TYPE_MOVIE)
    metadata.putString(MediaMetadata.KEY_TITLE, title)
    val mediaInfo = MediaInfo.Builder(castUrl)
        .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
        .setContentType(contentType)
        .setMetadata(metadata)
        .build()

    // The previous diagnostics callback is unregistered from the client it was stored with, which
    // may belong to an earlier session.
    castDiagCallback?.let { (c, cb) -> c.unregisterCallback(cb) }
    val diag = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            // Status updates without a media status are skipped.
            val st = remote.mediaStatus ?: return
            Log.i("PhoneCast", "status playerState=${st.playerState} idleReason=${st.idleReason}")
        }
        override fun onMediaError(mediaError: com.google.android.gms.cast.MediaError) {
            Log.e(
                "PhoneCast",
                "mediaError type=${mediaError.type} reason=${mediaError.reason} detailed=${mediaError.detailedErrorCode}",
            )
        }
    }
    remote.registerCallback(diag)
    // Stored together with its client so the next load can unregister it; it stays registered
    // after this load finishes.
    castDiagCallback = remote to diag
    remote.load(
        MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setAutoplay(true)
            .build(),
    ).setResultCallback { result ->
        val status = result.status
        // The result is only logged, and a failed load changes no state.
        Log.i("PhoneCast", "load result success=${status.isSuccess} code=${status.statusCode} msg=${status.statusMessage}")
    }
}

/**
 * Builds a new CastInfo from the client on each call, so the state always reflects the client at
 * callback time. The title is null when there is no media or no title in its metadata.
 */
private fun RemoteMediaClient.refresh(state: MutableState<CastInfo>) {
    val title = mediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE)
    state.value = CastInfo(title = title, isPlaying = isPlaying)
}

@Composable
private fun rememberCastInfo(session: CastSession): CastInfo {
    // Keyed on session, so each new session starts from no title and not playing.
    val info = remember(session) { mutableStateOf(CastInfo(title = null, isPlaying = false)) }
    DisposableEffect(session) {
        // Without a client the state keeps its default.
        val client = session.remoteMediaClient ?: return@DisposableEffect onDispose {}
        val cb = object : RemoteMediaClient.Callback() {
            override fun onStatusUpdated() = client.refresh(info)
            override fun onMetadataUpdated() = client.refresh(info)
        }
        client.registerCallback(cb)
        // Refreshes once right after registering, so the bar shows current state without waiting
        // for the first callback.
        client.refresh(info)
        onDispose { client.unregisterCallback(cb) }
    }
    return info.value
}

/** Bottom mini-controller bar shown while casting; tap the play/pause to control, × to stop. */
@Composable
fun CastMiniController(
    session: CastSession,
    onStop: () -> Unit,
) {
    val info = rememberCastInfo(session)
    // Used when the device reports no friendly name.
    val deviceName = session.castDevice?.friendlyName ?: "Chromecast"
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 3.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Cast, contentDescription = null)
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(
                    text = "Casting to $deviceName",
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle line appears only for a non-blank title.
                if (!info.title.isNullOrBlank()) {
                    Text(
                        text = info.title,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The toggle reads rc.isPlaying at click time rather than info.isPlaying, so it acts
            // on the client's current state even if the icon lags behind.
            IconButton(
                onClick = {
                    session.remoteMediaClient?.let { rc ->
                        if (rc.isPlaying) rc.pause() else rc.play()
                    }
                },
            ) {
                Icon(
                    imageVector = if (info.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (info.isPlaying) "Pause" else "Play",
                )
            }
            // Stopping is left to the caller through onStop.
            IconButton(onClick = onStop) { Icon(Icons.Filled.Close, contentDescription = "Stop casting") }
        }
    }
}

/** Ends the current cast session (stops playback on the TV). */
fun stopCasting(context: android.content.Context) {
    runCatching {
        // The true argument asks the receiver to stop playback too. runCatching makes the call do
        // nothing when CastContext cannot be obtained.
        CastContext.getSharedInstance(context.applicationContext).sessionManager.endCurrentSession(true)
    }
}

/** Icon content of the stop-casting button. */
internal val stopCastIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Stop casting")
}
