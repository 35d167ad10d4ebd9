/*
 * Shows one live channel's guide and the detail of a single programme. The channel guide loads the
 * channel's EPG when it opens, reports the bounds of a black 16:9 box so the player host can place
 * the inline video there, and sets those bounds to null when it leaves composition. Tapping a
 * programme row asks the EPG view model to load that programme and then pushes a ProgrammeDetail
 * view onto the navigation. The detail screen chooses its actions by comparing the programme's
 * start and end against the current clock.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One channel: the inline video slot (the player host draws the video there), now / next and the
 * programme list; tap a programme for its detail. [view] is the view showing it.
 */
@Composable
internal fun PhoneLiveChannelGuide(s: PhoneLiveState, stream: LiveStreamEntity, view: LiveView) {
    // Keyed on library and stream id, so moving to another channel reloads its guide while
    // recompositions of the same channel do not.
    LaunchedEffect(stream.library_id, stream.stream_id) { PhoneRootLoadEpg(s.epgVm, stream, s.live)() }
    // The Unit key means this runs only when the guide leaves composition, clearing the inline
    // video bounds reported below.
    DisposableEffect(Unit) { onDispose { InlineVideoBoundsSetter(s.inlineVideoBounds)(null) } }
    val detail by s.epgVm.channelDetail.collectAsState()
    // The clock is read once per composition and does not tick, so "Now" and "Next" change only
    // when something else triggers a recomposition.
    val now = System.currentTimeMillis()
    // "Now" is the first upcoming entry that has started and "Next" the first that has not. For
    // example, at 20:30 with entries at 20:00 and 21:00, "Now" is the 20:00 entry and "Next" is
    // the 21:00 one.
    val current = detail.upcoming.firstOrNull { it.start_utc <= now }
    val next = detail.upcoming.firstOrNull { it.start_utc > now }
    // The programme load is requested before navigating, so the detail screen shows its loading
    // state until the programme arrives.
    val open = { p: EpgProgramEntity ->
        s.epgVm.loadProgramme(p.id, stream.name, stream)
        s.go(LiveView.ProgrammeDetail(view, stream.name))
    }
    Column {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)
                .onGloballyPositioned { PhoneRootInlineVideoBoundsChanged(s.inlineVideoBounds)(it.boundsInRoot()) },
        )
        Text(stream.name, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
        current?.let { Text("Now: ${it.title}  ${programmeTime(it)}", Modifier.padding(horizontal = 16.dp)) }
        next?.let { Text("Next: ${it.title}  ${programmeTime(it)}", Modifier.padding(horizontal = 16.dp)) }
        if (detail.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn {
            if (detail.past.isNotEmpty()) {
                item(content = RecentlyAiredHeader)
                items(detail.past) { ProgrammeRow(it, open) }
            }
            if (detail.upcoming.isNotEmpty()) {
                item(content = UpcomingHeader)
                items(detail.upcoming) { ProgrammeRow(it, open) }
            }
            // "No guide" appears only after loading finishes with both lists empty, so it does not
            // flash during a load.
            if (!detail.loading && detail.past.isEmpty() && detail.upcoming.isEmpty()) {
                item { Text("No guide for this channel.", Modifier.padding(16.dp)) }
            }
        }
    }
}

@Composable
private fun ProgrammeRow(p: EpgProgramEntity, onOpen: (EpgProgramEntity) -> Unit) {
    ListItem(
        headlineContent = { Text(p.title) },
        supportingContent = { Text(programmeTime(p)) },
        modifier = Modifier.clickable { onOpen(p) },
    )
}

/** A programme: its times and description, catch-up for what has aired, reminder and recording for what has not ended. */
@Composable
internal fun PhoneLiveProgramme(s: PhoneLiveState, view: LiveView.ProgrammeDetail) {
    val state by s.epgVm.programmeDetail.collectAsState()
    val p = state.programme
    val stream = state.stream
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // While loading with no programme yet, only the progress bar is drawn. A null programme after
    // loading shows "not found" and nothing else.
    if (p == null) {
        if (!state.loading) Text("Programme not found.", Modifier.padding(16.dp))
        return
    }
    val now = System.currentTimeMillis()
    // Epoch milliseconds are turned into whole seconds by integer division, dropping the
    // remainder; for example, 1700000000500 becomes 1700000000. These second values are what the
    // catch-up, reminder and recording calls receive.
    val start = p.start_utc / 1000L
    val end = p.end_utc / 1000L
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(p.title, style = MaterialTheme.typography.headlineSmall)
        Text("${view.channelName} · ${programmeTime(p)}", style = MaterialTheme.typography.bodyMedium)
        p.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
        if (stream != null) {
            // Catch-up is offered from the programme's start, which includes a programme that is
            // still airing.
            if (p.start_utc <= now) {
                Button(onClick = { s.liveVm.playCatchup(stream, start, end, p.title, p.description) }, content = WatchCatchUpLabel)
            }
            // Once a programme has ended, it offers a catch-up download. Until then it offers a
            // reminder and a recording, so a programme airing now shows Watch catch-up together
            // with Reminder and Record.
            if (p.end_utc <= now) {
                OutlinedButton(
                    onClick = { s.liveVm.downloadCatchup(stream, p.title, start, end, PhoneRootResultLauncher(s.rootScope, s.snackbar)) },
                    content = DownloadCatchUpLabel,
                )
            } else {
                OutlinedButton(
                    onClick = {
                        s.liveVm.addReminder(stream, p.title, p.channel_id, start, end, ResultSnackbarCallback(s.rootScope, s.snackbar))
                    },
                    content = SetReminderLabel,
                )
                // Recording does not start here. It writes the request into programmeRecordingFor,
                // which makes the live dialogs show the confirm dialog.
                OutlinedButton(onClick = {
                    PhoneRootProgrammeRecordingRequested(s.programmeRecordingFor)(
                        ProgrammeRecordingRequest(stream, p.title, p.channel_id, start, end),
                    )
                }) { Text("⏺ Record") }
            }
        }
    }
}

/** Start–end of [p] in local time, e.g. "20:00–21:30". */
internal fun programmeTime(p: EpgProgramEntity): String {
    // A new formatter is made on each call using the device's default locale and time zone, so the
    // times shown are local.
    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    return fmt.format(Date(p.start_utc)) + "–" + fmt.format(Date(p.end_utc))
}
