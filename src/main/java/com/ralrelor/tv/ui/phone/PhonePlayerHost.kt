/*
 * Decides which stream plays and where it is drawn. A local playback wins over an open movie, the
 * movie over an open episode, and the episode over the live channel's URL. The winner becomes one
 * ActivePlay. From the source kind, the Cast session, the PiP flag and the measured inline slot it
 * derives a PhonePlayerMode. It writes the application's local-playback flags from that mode. It
 * then either loads the stream on Cast or lays out the chosen engine inline, as a corner window or
 * full screen, handing it stop, progress, failover and error callbacks built for the current
 * source.
 */
package com.ralrelor.tv.ui.phone

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.google.android.gms.cast.framework.CastSession
import com.ralrelor.tv.LocalIsInPip
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.cast.loadMediaOnCast
import com.ralrelor.tv.core.settings.LiveTvEngine
import com.ralrelor.tv.ui.downloads.DownloadsViewModel
import com.ralrelor.tv.ui.live.LiveUiState
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.player.DevStreamUrlOverlay
import com.ralrelor.tv.ui.player.FailoverPlan
import com.ralrelor.tv.ui.player.VideoPlayer
import com.ralrelor.tv.ui.player.VlcController
import com.ralrelor.tv.ui.player.VlcVideoPlayer
import com.ralrelor.tv.ui.player.rememberLiveTvEngine
import com.ralrelor.tv.ui.vod.MoviesView
import com.ralrelor.tv.ui.vod.SeriesView
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.roundToInt

/**
 * The player slot over the sections: plays the first of [localPlay], the movie or episode the VOD
 * sections open, and the live channel, inline at [inlineVideoBounds] while [inlineSlotShown], else
 * full screen; on a Cast session the stream goes to the Cast device instead.
 */
@Composable
internal fun PhonePlayerHost(
    liveVm: LiveViewModel,
    moviesVm: VodMoviesViewModel,
    seriesVm: VodSeriesViewModel,
    downloadsVm: DownloadsViewModel,
    live: State<LiveUiState>,
    localPlay: MutableState<LocalPlayback?>,
    inlineVideoBounds: State<Rect?>,
    inlineSlotShown: Boolean,
    castSession: CastSession?,
    snackbar: SnackbarHostState,
    rootScope: CoroutineScope,
) {
    // The cast requires the application class to be RalreLorApplication; that object carries the
    // playback flags and PiP-close callback this composable sets and clears.
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RalreLorApplication
    val movies by moviesVm.state.collectAsState()
    val series by seriesVm.state.collectAsState()
    // Reading live.value here subscribes this composition, so a new live URL or channel name
    // recomposes the host.
    val l = live.value
    val local = localPlay.value
    val movie = movies.view as? MoviesView.Player
    val episode = series.view as? SeriesView.Player
    // The order of branches is the source priority. For example, with a download in localPlay and
    // a movie player view open, the download plays. Live only plays when its playUrl is non-null
    // and falls back to the title "Live TV" when no channel name is known.
    val play = when {
        local != null -> ActivePlay(local.uri, local.title)
        movie != null -> ActivePlay(
            movie.playUrl, movie.movie.name, movies.subtitles.activeUri, movies.subtitles.activeLabel,
            httpHeaders = movie.httpHeaders,
        )
        episode != null -> ActivePlay(
            episode.playUrl, episode.episode.title, series.subtitles.activeUri, series.subtitles.activeLabel,
            httpHeaders = episode.httpHeaders,
        )
        else -> l.playUrl?.let { ActivePlay(it, l.nowPlayingName ?: "Live TV", httpHeaders = l.playHeaders) }
    }
    // True only when the live branch above produced play; every VOD and local source leaves it
    // false.
    val isLive = play != null && local == null && movie == null && episode == null
    // VOD opens full screen, live in its slot; the user's choice holds until the source changes.
    val fullscreen = remember(play?.url) { mutableStateOf(!isLive) }
    val inPip = LocalIsInPip.current
    val bounds = inlineVideoBounds.value
    // Checks run in order. A Cast session hides the local player even in PiP. PiP or the user's
    // choice forces full screen. Inline needs a live source, a shown slot and measured bounds.
    // Anything else, such as a live channel while the user browses another section, gets the
    // corner window.
    val mode = when {
        play == null || castSession != null -> PhonePlayerMode.Hidden
        inPip || fullscreen.value -> PhonePlayerMode.Fullscreen
        isLive && inlineSlotShown && bounds != null -> PhonePlayerMode.Inline
        else -> PhonePlayerMode.Pip
    }
    // SideEffect runs after every committed composition, so the flags follow mode. Playing is
    // forced false when hidden because no player is composed to report a pause.
    SideEffect {
        app.localPlaybackActive = mode != PhonePlayerMode.Hidden
        if (mode == PhonePlayerMode.Hidden) app.localPlaybackPlaying = false
    }
    // Clears the shared flags and the PiP-close hook when the host leaves composition, so nothing
    // points at a disposed player.
    DisposableEffect(Unit) {
        onDispose {
            app.localPlaybackActive = false
            app.localPlaybackPlaying = false
            app.onPipWindowClosed = null
        }
    }
    // Keyed on session and URL, so a new Cast session or a new source reloads the media; it sits
    // before the early return so it runs while mode is Hidden.
    if (play != null && castSession != null) {
        LaunchedEffect(castSession, play.url) { loadMediaOnCast(castSession, play.url, play.title, isLive) }
    }
    // Nothing below is composed while hidden: no back handler, no callbacks, no player.
    if (play == null || mode == PhonePlayerMode.Hidden) return
    // This handler is registered after PhoneRoot's, so while enabled it takes back presses first.
    // It only leaves full screen for live; VOD back presses pass on to PhoneRoot.
    BackHandler(enabled = isLive && fullscreen.value) { fullscreen.value = false }

    // Stopping returns to the section the playback came from.
    val stop: () -> Unit = {
        when {
            // Clearing localPlay hands playback to the next source in priority; an open movie
            // player view would start playing next.
            local != null -> localPlay.value = null
            movie != null -> moviesVm.goBack()
            episode != null -> seriesVm.goBack()
            else -> liveVm.clearPlayUrl()
        }
    }
    // Live returns null, so no position is saved. A local download reports millisecond progress
    // only when it has an id and is not a TS recording. Movies and episodes save against the
    // integration id when canonicalId is non-blank, else against the provider item.
    val onProgress: ((Long, Long) -> Unit)? = when {
        local != null -> local.downloadId?.takeIf { !local.resumeIsTs }?.let { id -> { pos, dur -> downloadsVm.saveResumeMp4(id, pos, dur) } }
        movie != null -> if (movie.canonicalId.isNotBlank()) {
            { pos, dur -> moviesVm.saveIntegrationProgress(movie.canonicalId, pos, dur) }
        } else {
            { pos, dur -> moviesVm.saveProgress(movie.movie, pos, dur) }
        }
        episode != null -> if (episode.canonicalId.isNotBlank()) {
            { pos, dur -> seriesVm.saveIntegrationProgress(episode.canonicalId, pos, dur) }
        } else {
            { pos, dur -> seriesVm.saveEpisodeProgress(episode.series, episode.episode, pos, dur) }
        }
        else -> null
    }
    // A TS recording resumes at a byte offset, its play fraction of the file.
    val onProgressFraction: ((Float) -> Unit)? = local?.takeIf { it.resumeIsTs && it.downloadId != null }?.let { ts ->
        { fraction ->
            val length = File(ts.downloadPath ?: ts.uri).length()
            // Example: fraction 0.25 of a 400,000,000-byte file saves offset 100,000,000 with
            // length 400,000,000. The path falls back to the URI. The takeIf above guarantees
            // downloadId is non-null here.
            downloadsVm.saveResumeTs(ts.downloadId!!, (fraction * length).toLong(), length)
        }
    }
    // useIntegrationFallback is only asked of the view model whose item is playing (short-circuit
    // &&). When it takes the fallback the error stays silent; local and live failures always show
    // the message.
    val onVodLoadFailed: (String) -> Unit = { message ->
        val fellBack = (movie != null && moviesVm.useIntegrationFallback()) || (episode != null && seriesVm.useIntegrationFallback())
        if (!fellBack) rootScope.launch { snackbar.showSnackbar(message) }
    }
    // Only live gets a plan. Seconds become milliseconds, e.g. a 10-second window gives 10,000 ms.
    // The origin label comes from the tuned playlist, else the selected one, and is empty when
    // neither matches.
    val failover = if (!isLive) null else FailoverPlan(
        enabled = l.failoverEnabled,
        bufferThreshold = l.failoverBufferThreshold,
        bufferWindowMs = l.failoverBufferWindowSeconds * 1_000L,
        loadTimeoutMs = l.failoverLoadTimeoutSeconds * 1_000L,
        sources = l.failoverSources,
        resolveUrl = liveVm::resolveFailoverUrl,
        onSwitched = liveVm::onFailoverSwitched,
        onManualSwitched = liveVm::onFailoverSwitched,
        originName = l.nowPlayingName.orEmpty(),
        originLabel = l.playlists.firstOrNull { it.playlistId == (l.tunedPlaylistId ?: l.selectedPlaylistId) }?.displayLabel.orEmpty(),
        onReturnedToOrigin = liveVm::onFailoverReturnedToOrigin,
        onExhausted = { rootScope.launch { snackbar.showSnackbar("No working backup source for this channel.") } },
    )
    // Repeated drops: check the account's connection limit, and offer another playlist with the channel.
    val onRepeatedDisconnects: () -> Unit = {
        liveVm.onLivePlaybackTrouble()
        live.value.nowPlayingStreamId?.let { id ->
            liveVm.streamById(id) { stream ->
                if (stream != null) liveVm.hasAlternatePlaylist(stream) { has ->
                    if (has) rootScope.launch {
                        // showSnackbar suspends until the snackbar is dismissed or acted on. Only
                        // the "Switch playlist" action switches. A failed switch shows its
                        // exception message, or "Switch failed." when that is null, and a success
                        // shows the returned text.
                        if (snackbar.showSnackbar("The stream keeps dropping.", "Switch playlist") == SnackbarResult.ActionPerformed) {
                            liveVm.switchToAlternatePlaylist(stream, play = true) { r ->
                                rootScope.launch { snackbar.showSnackbar(r.getOrElse { it.message ?: "Switch failed." }) }
                            }
                        }
                    }
                }
            }
        }
    }
    // The engine setting picks the branch below; changing it disposes one player and composes the
    // other.
    val engine by rememberLiveTvEngine()
    // remember keeps the mapped flow across recompositions so collection is not restarted;
    // developer mode reads false until the settings flow first emits.
    val devMode by remember { app.core.settingsRepository.settingsFlow.map { it.developerMode } }.collectAsState(false)
    // In PiP the controls are given mode Hidden whatever the layout mode is.
    val controlsMode = if (inPip) PhonePlayerMode.Hidden else mode
    val toggleFullscreen = { fullscreen.value = !fullscreen.value }
    val onPlayingChanged: (Boolean) -> Unit = { app.localPlaybackPlaying = it }

    // The host Box's position in root coordinates. The inline bounds are also in root coordinates,
    // so subtracting gives an offset inside this Box. For example, bounds (40, 300) with origin
    // (0, 120) places the player at (40, 180).
    val origin = remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize().onGloballyPositioned { origin.value = it.positionInRoot() }) {
        val place = when (mode) {
            PhonePlayerMode.Inline -> with(density) {
                // Inline is chosen only when bounds is non-null. Width and height are converted
                // from pixels to dp with the current density.
                Modifier.offset { IntOffset((bounds!!.left - origin.value.x).roundToInt(), (bounds.top - origin.value.y).roundToInt()) }
                    .size(bounds!!.width.toDp(), bounds.height.toDp())
            }
            // A 240 dp wide corner window at 16:9 is 135 dp tall, 12 dp in from the bottom-right
            // edges.
            PhonePlayerMode.Pip -> Modifier.align(Alignment.BottomEnd).padding(12.dp).width(240.dp).aspectRatio(16f / 9f)
            else -> Modifier.fillMaxSize()
        }
        Box(place.background(Color.Black)) {
            when (engine) {
                LiveTvEngine.LIBVLC -> {
                    // VLC hands over its controller asynchronously; the overlay and the PiP hook
                    // below stay absent until it arrives.
                    val controller = remember { mutableStateOf<VlcController?>(null) }
                    VlcVideoPlayer(
                        playUrl = play.url,
                        isLive = isLive,
                        startPositionMs = local?.resumeStartMs ?: movie?.startPositionMs ?: episode?.startPositionMs ?: 0L,
                        startPositionFraction = local?.resumeStartFraction ?: 0f,
                        subtitleUri = play.subtitleUri,
                        onProgress = onProgress,
                        onProgressFraction = onProgressFraction,
                        onController = { controller.value = it },
                        failover = failover,
                        onRepeatedDisconnects = if (isLive) onRepeatedDisconnects else null,
                        onVodLoadFailed = onVodLoadFailed,
                        httpHeaders = play.httpHeaders,
                        controlsOverlay = {
                            controller.value?.let { c ->
                                PhonePlayerControls(
                                    remember(c, failover?.sources?.isNotEmpty()) { vlcPlayerEngine(c, failover?.sources?.isNotEmpty() == true) },
                                    play.title, isLive, controlsMode, toggleFullscreen, stop, onPlayingChanged,
                                )
                            }
                        },
                    )
                    // Rebinds the PiP-close hook to each new controller and clears it when that
                    // controller leaves composition.
                    controller.value?.let { c ->
                        DisposableEffect(c) {
                            app.onPipWindowClosed = c::stopForPipClose
                            onDispose { app.onPipWindowClosed = null }
                        }
                    }
                }
                LiveTvEngine.EXOPLAYER -> VideoPlayer(
                    playUrl = play.url,
                    useController = false,
                    subtitleUri = play.subtitleUri,
                    subtitleLabel = play.subtitleLabel,
                    subtitleLanguage = play.subtitleLanguage,
                    controlsOverlay = { exo ->
                        DisposableEffect(exo) {
                            // Keyed on the player instance; the effect's dispose result comes from
                            // SharedPlayerDisposable for that player and context.
                            app.currentPlayer = exo
                            app.onPipWindowClosed = exo::pause
                            SharedPlayerDisposable(ctx, exo)
                        }
                        PhonePlayerControls(
                            remember(exo) { exoPlayerEngine(exo) }, play.title, isLive, controlsMode, toggleFullscreen, stop,
                            onPlayingChanged,
                        )
                    },
                    startPositionMs = local?.resumeStartMs ?: movie?.startPositionMs ?: episode?.startPositionMs ?: 0L,
                    onProgress = onProgress,
                    isLocalFile = !play.url.startsWith("http", ignoreCase = true),
                    httpHeaders = play.httpHeaders,
                )
            }
            // Drawn last in the player box, so it sits above the video, 40 dp from the top.
            DevStreamUrlOverlay(play.url, devMode, Modifier.align(Alignment.TopStart).padding(top = 40.dp))
        }
    }
}
