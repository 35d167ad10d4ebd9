/*
 * Puts one common interface over two playback engines and draws the phone's controls on top of the
 * video. The two builders wrap LibVLC's controller or an ExoPlayer as a PhonePlayerEngine made of
 * lambdas, so the overlay only calls those lambdas and never checks which engine it has. The
 * overlay polls the engine every 500 ms for play state, state name, position, duration and live
 * lag, and it reports the play state to its caller on each poll. When the mode is Hidden, it draws
 * nothing else. Track lists, stats and log lines are read from the engine while the menu or panel
 * is composed.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.ui.player.ExoMediaTransport
import com.ralrelor.tv.ui.player.MediaTransport
import com.ralrelor.tv.ui.player.VlcController
import com.ralrelor.tv.ui.player.VlcPlaybackStats
import com.ralrelor.tv.ui.player.VlcSelectableTrack
import com.ralrelor.tv.ui.player.rememberVideoPresentationModeControl
import kotlinx.coroutines.delay

/** What the controls overlay drives, over one engine: LibVLC's [VlcController] or an ExoPlayer. */
internal class PhonePlayerEngine(
    val transport: MediaTransport,
    val stateName: () -> String,
    val audioTracks: () -> List<VlcSelectableTrack>,
    val selectAudio: (Int) -> Unit,
    val subtitleTracks: () -> List<VlcSelectableTrack>,
    val selectSubtitle: (Int) -> Unit,
    val stats: () -> List<String>,
    val log: () -> List<String>,
    /** Live: seeks by seconds within the timeshift buffer; null when the engine has none. */
    val liveSeek: ((Long) -> Unit)? = null,
    val liveBehindMs: () -> Long = { 0L },
    /** Manual switch to the next failover source; null without a failover plan. */
    val switchToBackup: (() -> Unit)? = null,
)

/**
 * LibVLC: each stats call formats one fresh playbackStats snapshot, and the backup-source action
 * is offered only when hasBackup is true.
 */
internal fun vlcPlayerEngine(controller: VlcController, hasBackup: Boolean) = PhonePlayerEngine(
    transport = controller.transport,
    stateName = { controller.playbackStats().state },
    audioTracks = controller::audioTracks,
    selectAudio = { controller.selectAudioTrack(it) },
    subtitleTracks = controller::subtitleTracks,
    selectSubtitle = { controller.selectSubtitleTrack(it) },
    stats = { vlcStatsLines(controller.playbackStats()) },
    log = controller.connectionLog::snapshot,
    liveSeek = controller::liveSeekBySeconds,
    liveBehindMs = controller::liveBehindMs,
    switchToBackup = if (hasBackup) controller::switchToBackupSource else null,
)

/**
 * One line per part of a single snapshot. A missing codec prints "—" and fps is added only when
 * known, e.g. "Video: 1920×1080 h264 4500 kb/s 25.00 fps".
 */
private fun vlcStatsLines(s: VlcPlaybackStats): List<String> = listOf(
    "State: ${s.state}",
    "Video: ${s.width}×${s.height} ${s.videoCodec ?: "—"} ${s.videoBitrateKbps} kb/s" +
        (s.fps?.let { " %.2f fps".format(it) } ?: ""),
    "Audio: ${s.audioCodec ?: "—"} ${s.audioChannels} ch ${s.audioRateHz} Hz",
    "Input: ${s.inputBitrateKbps} kb/s · demux ${s.demuxBitrateKbps} kb/s",
    "Frames: ${s.decodedFrames} decoded · ${s.lostFrames} lost",
    "Position: ${vodClock(s.positionMs / 1000)} / ${vodClock(s.durationMs / 1000)}",
)

/**
 * ExoPlayer has no liveSeek or backup action, and liveBehindMs keeps its default of 0, so live
 * playback gets no ±10 s buttons and no lag text. The duration is floored at 0, so an unset
 * (negative) duration prints as 0, and the log holds at most the current player error.
 */
internal fun exoPlayerEngine(player: ExoPlayer) = PhonePlayerEngine(
    transport = ExoMediaTransport(player),
    stateName = {
        when {
            // Order matters: an error outranks every playback state, and isPlaying is reached only
            // in the ready state, where false means paused.
            player.playerError != null -> "Error"
            player.playbackState == Player.STATE_IDLE -> "Idle"
            player.playbackState == Player.STATE_BUFFERING -> "Buffering"
            player.playbackState == Player.STATE_ENDED -> "Ended"
            player.isPlaying -> "Playing"
            else -> "Paused"
        }
    },
    audioTracks = { exoTracks(player, C.TRACK_TYPE_AUDIO) },
    selectAudio = { selectExoTrack(player, C.TRACK_TYPE_AUDIO, it) },
    subtitleTracks = { exoTracks(player, C.TRACK_TYPE_TEXT) },
    selectSubtitle = { selectExoTrack(player, C.TRACK_TYPE_TEXT, it) },
    stats = {
        listOf(
            "Video: " + (player.videoFormat?.let { "${it.width}×${it.height} ${it.sampleMimeType} ${it.bitrate / 1000} kb/s" } ?: "—"),
            "Audio: " + (player.audioFormat?.let { "${it.sampleMimeType} ${it.channelCount} ch ${it.sampleRate} Hz" } ?: "—"),
            "Buffered: ${vodClock(player.totalBufferedDuration / 1000)}",
            "Position: ${vodClock(player.currentPosition / 1000)} / ${vodClock(player.duration.coerceAtLeast(0L) / 1000)}",
        )
    },
    log = { listOfNotNull(player.playerError?.let { "${it.errorCodeName}: ${it.message}" }) },
)

/** The tracks of [type] in play, numbered across groups; text tracks start with an "Off" entry (-1). */
private fun exoTracks(player: ExoPlayer, type: Int): List<VlcSelectableTrack> {
    // Ids are positions in one flat list across all groups of the type, e.g. groups of 2 tracks
    // and 1 track give ids 0, 1 and 2.
    val out = ArrayList<VlcSelectableTrack>()
    player.currentTracks.groups.filter { it.type == type }.forEach { group ->
        for (i in 0 until group.length) {
            val format = group.getTrackFormat(i)
            // The label falls back from the format's label to its language to "Track n", where n
            // counts from one.
            out += VlcSelectableTrack(out.size, format.label ?: format.language ?: "Track ${out.size + 1}", group.isTrackSelected(i))
        }
    }
    // "Off" goes first with id -1 and is marked selected when no text track is selected. It is
    // added only when at least one text track exists.
    if (type == C.TRACK_TYPE_TEXT && out.isNotEmpty()) out.add(0, VlcSelectableTrack(-1, "Off", out.none { it.selected }))
    return out
}

/**
 * Maps an id from exoTracks back to a group and an index by counting in the same filter and loop
 * order, so the two functions number the tracks alike while currentTracks is unchanged.
 */
private fun selectExoTrack(player: ExoPlayer, type: Int, id: Int) {
    val params = player.trackSelectionParameters.buildUpon()
    // Id -1 ("Off") disables the whole track type and returns.
    if (id < 0) {
        player.trackSelectionParameters = params.setTrackTypeDisabled(type, true).build()
        return
    }
    // n counts every track of the type. When it reaches id, the type is enabled again and that
    // track is forced; an id past the end changes nothing.
    var n = 0
    player.currentTracks.groups.filter { it.type == type }.forEach { group ->
        for (i in 0 until group.length) {
            // The post-increment compares before counting, so id 0 matches the first track.
            if (n++ == id) {
                player.trackSelectionParameters = params.setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)).build()
            }
        }
    }
}

/**
 * The controls over the video: the title and the player's state, play / pause, seek (VOD: the
 * bar and ±10 s; live: ±10 s in the timeshift buffer where the licence grants one), and in full
 * screen the presentation mode, audio and subtitle tracks, stats, connection log and the backup
 * source; full screen on / off and stop. Tapping the video hides or shows them. With [mode]
 * Hidden (the Android PiP window) only the playing state is followed.
 */
@Composable
internal fun PhonePlayerControls(
    engine: PhonePlayerEngine,
    title: String,
    isLive: Boolean,
    mode: PhonePlayerMode,
    onToggleFullscreen: () -> Unit,
    onStop: () -> Unit,
    onPlayingChanged: (Boolean) -> Unit,
) {
    val transport = engine.transport
    var playing by remember { mutableStateOf(false) }
    var state by remember { mutableStateOf("") }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var behindMs by remember { mutableLongStateOf(0L) }
    // Lets the polling loop call the latest callback without restarting when the caller passes a
    // new lambda.
    val playingChanged by rememberUpdatedState(onPlayingChanged)
    // Restarts only when the engine changes. It runs in every mode, including Hidden and with the
    // overlay hidden, and the values it sets can lag by up to 500 ms.
    LaunchedEffect(engine) {
        while (true) {
            playing = transport.isPlaying()
            state = engine.stateName()
            positionMs = transport.getPositionMs()
            durationMs = transport.getDurationMs()
            behindMs = engine.liveBehindMs()
            playingChanged(playing)
            delay(500)
        }
    }
    // Obtained above the Hidden return, so it is called in every mode.
    val presentation = rememberVideoPresentationModeControl()
    // In Hidden mode only the polling above runs, which keeps onPlayingChanged fed; nothing is
    // drawn.
    if (mode == PhonePlayerMode.Hidden) return
    var shown by remember { mutableStateOf(true) }
    var panel by remember { mutableStateOf<String?>(null) }
    val full = mode == PhonePlayerMode.Fullscreen
    // Timeshift seeking needs a licensed live buffer (MAX_TIMESHIFT_BUF_n).
    val liveSeek = engine.liveSeek?.takeIf {
        isLive && LicensePermissions.countedValue(LicensePermissions.MAX_TIMESHIFT_BUF_PREFIX) != null
    }
    // A tap anywhere toggles the overlay, with no ripple.
    Box(
        Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, indication = null) { shown = !shown },
    ) {
        // While hidden, the box still takes taps, so the next tap brings the controls back.
        if (!shown) return@Box
        Column(Modifier.fillMaxSize().background(Color(0x66000000)).padding(4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f).padding(4.dp), color = Color.White, maxLines = 1)
                Text(state, Modifier.padding(4.dp), color = Color.White, style = MaterialTheme.typography.labelMedium)
            }
            // Presentation mode, track menus, stats, log and backup appear only in full screen;
            // the row scrolls sideways when they don't fit.
            if (full) {
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = presentation.cycle) { Text(presentation.mode.displayLabel) }
                    PhonePlayerTrackMenu("Audio", engine.audioTracks, engine.selectAudio)
                    PhonePlayerTrackMenu("Subtitles", engine.subtitleTracks, engine.selectSubtitle)
                    // Stats and Log share one panel slot: tapping the open one closes it, and
                    // tapping the other one switches to it.
                    TextButton(onClick = { panel = if (panel == "Stats") null else "Stats" }) { Text("Stats") }
                    TextButton(onClick = { panel = if (panel == "Log") null else "Log" }) { Text("Log") }
                    engine.switchToBackup?.let { TextButton(onClick = it) { Text("Backup source") } }
                }
                // An empty list of lines shows a single "—". The panel is capped at 160 dp and
                // scrolls.
                panel?.let { which ->
                    val lines = if (which == "Stats") engine.stats() else engine.log()
                    Column(Modifier.fillMaxWidth().heightIn(max = 160.dp).verticalScroll(rememberScrollState()).padding(4.dp)) {
                        lines.ifEmpty { listOf("—") }.forEach { Text(it, color = Color.White, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            // Pushes the seek bar and the transport row to the bottom.
            Spacer(Modifier.weight(1f))
            // The seek bar needs full screen, VOD and a positive duration; the last condition also
            // keeps the division below from dividing by zero.
            if (full && !isLive && durationMs > 0L) {
                // While dragging, the bar shows the drag value instead of the polled position, so
                // polling doesn't pull the thumb back. The seek happens once, on release, as a
                // 0..1 fraction.
                var dragging by remember { mutableStateOf<Float?>(null) }
                Slider(
                    value = dragging ?: (positionMs.toFloat() / durationMs).coerceIn(0f, 1f),
                    onValueChange = { dragging = it },
                    onValueChangeFinished = {
                        dragging?.let { transport.seekToFraction(it) }
                        dragging = null
                    },
                )
                Text("${vodClock(positionMs / 1000)} / ${vodClock(durationMs / 1000)}", color = Color.White)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ±10 s: none outside full screen, the timeshift seek for live (possibly null),
                // and for VOD a seek relative to the position read at the click, e.g. 125,000 ms
                // plus 10 s goes to 135,000 ms.
                val seekBy: ((Long) -> Unit)? = when {
                    !full -> null
                    isLive -> liveSeek
                    else -> { seconds -> transport.seekTo(transport.getPositionMs() + seconds * 1000L) }
                }
                seekBy?.let { seek ->
                    IconButton(onClick = { seek(-10L) }) { Icon(Icons.Filled.Replay10, "Back 10 seconds", tint = Color.White) }
                }
                // Toggles from the polled flag, so a tap within half a second of a change acts on
                // the old state.
                IconButton(onClick = { if (playing) transport.pause() else transport.play() }) {
                    Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play", tint = Color.White)
                }
                seekBy?.let { seek ->
                    IconButton(onClick = { seek(10L) }) { Icon(Icons.Filled.Forward10, "Forward 10 seconds", tint = Color.White) }
                }
                // Lag shows from 1 s on, in whole seconds, e.g. 2,900 ms shows "2 s behind live".
                if (isLive && behindMs >= 1_000L) Text("${behindMs / 1000} s behind live", color = Color.White)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onToggleFullscreen) {
                    Icon(
                        if (full) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                        if (full) "Exit full screen" else "Full screen",
                        tint = Color.White,
                    )
                }
                // Stop and full screen are passed up to the caller; the overlay itself doesn't
                // stop the transport.
                IconButton(onClick = onStop) { Icon(Icons.Filled.Close, "Stop", tint = Color.White) }
            }
        }
    }
}

/** A track list (audio or subtitles) to pick one from. */
@Composable
private fun PhonePlayerTrackMenu(label: String, tracks: () -> List<VlcSelectableTrack>, onSelect: (Int) -> Unit) {
    // Each menu keeps its own open flag, so the audio and subtitle menus open independently.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(label) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The tracks are read from the engine each time the menu content is composed.
            val list = tracks()
            // With no tracks, a single "No tracks" item just closes the menu.
            if (list.isEmpty()) DropdownMenuItem(text = { Text("No tracks") }, onClick = { open = false })
            // Picking sends the track's id (-1 for ExoPlayer's "Off") and closes the menu.
            list.forEach { track ->
                DropdownMenuItem(
                    text = { Text(if (track.selected) "✓ ${track.label}" else track.label) },
                    onClick = {
                        onSelect(track.id)
                        open = false
                    },
                )
            }
        }
    }
}
