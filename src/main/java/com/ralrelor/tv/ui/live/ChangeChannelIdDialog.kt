package com.ralrelor.tv.ui.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.EpgChannelPickerEntry
import com.ralrelor.tv.core.epg.EpgSourceDescriptor

/**
 * Minimum trimmed query length before the picker filters anything; it is also shown in the field
 * label and the prompt text, so changing it updates all three.
 */
private const val MIN_SEARCH_CHARS = 4

@Composable
fun ChangeChannelIdDialog(
    stream: LiveStreamEntity,
    viewModel: LiveViewModel,
    onDismiss: () -> Unit,
) {
    // Null means the picker entries have not arrived yet, which ResultsList shows as a loading
    // message; an empty list means they loaded but the guide holds no channels.
    var entries by remember { mutableStateOf<List<EpgChannelPickerEntry>?>(null) }
    var sources by remember { mutableStateOf<List<EpgSourceDescriptor>>(emptyList()) }
    // Both IDs show as empty text until the resolve callback assigns them.
    var currentEpgId by remember { mutableStateOf("") }
    var defaultEpgId by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }

    // Keyed on library_id and stream_id, so the loads run again only when the dialog is shown for
    // a different stream. The three requests start in this order, and each callback writes dialog
    // state, which triggers recomposition when it arrives.
    LaunchedEffect(stream.library_id, stream.stream_id) {
        // The callback supplies the ID currently in effect and the playlist default; the current
        // one also drives the bold selected row in ResultsList.
        viewModel.resolveEpgChannelId(stream) { resolved, defaultId ->
            currentEpgId = resolved
            defaultEpgId = defaultId
        }
        viewModel.listEpgSources { sources = it }
        viewModel.loadEpgChannelPickerEntries { entries = it }
    }

    // The confirm slot is used as a reset: passing null as the override asks the view model to
    // clear it. The dialog closes only when that call's callback runs, not on tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { viewModel.setEpgChannelIdOverride(stream, null) { onDismiss() } },
            ) {
                Text("Reset to default")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Change EPG channel ID") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    stream.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Current: $currentEpgId",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Playlist default: $defaultEpgId",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The source line is hidden until listEpgSources reports at least one source.
                if (sources.isNotEmpty()) {
                    Text(
                        "EPG sources: " + sources.joinToString(" · ") {
                            "${it.label} (priority ${it.priority})"
                        },
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The raw text is kept as typed; trimming happens only in ResultsList, so leading
                // or trailing spaces never block a search.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search loaded guide (min. $MIN_SEARCH_CHARS characters)") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // Choosing a row stores that entry's id as the stream's override, then dismisses
                // once the view model's callback fires.
                ResultsList(
                    list = entries,
                    currentEpgId = currentEpgId,
                    query = query,
                    onSelect = { entry ->
                        viewModel.setEpgChannelIdOverride(stream, entry.id) { onDismiss() }
                    },
                )
            }
        },
    )
}

/**
 * Picks one of four states in order: still loading, query too short, no matches, or the result
 * list.
 */
@Composable
private fun ResultsList(
    list: List<EpgChannelPickerEntry>?,
    currentEpgId: String,
    query: String,
    onSelect: (EpgChannelPickerEntry) -> Unit,
) {
    val trimmed = query.trim()
    // Example: "  bbc " trims to "bbc" (3 chars) and does not search; "bbc1" (4 chars) does.
    val searching = trimmed.length >= MIN_SEARCH_CHARS
    // Filtering is cached and recomputed only when the list or the trimmed query changes, so
    // recompositions from other state skip the scan.
    val results = remember(list, trimmed, searching) {
        if (list == null || !searching) {
            emptyList()
        } else {
            // Matching is case-insensitive substring search, so "BBC" and "bbc" find the same
            // entries.
            val q = trimmed.lowercase()
            // An entry matches on its id, its display name or its source label; a null displayName
            // compares as not-true and simply does not match.
            list.filter { entry ->
                entry.id.lowercase().contains(q) ||
                    entry.displayName?.lowercase()?.contains(q) == true ||
                    entry.sourceLabel.lowercase().contains(q)
            }
        }
    }
    // The box height stays between 120 and 320 dp, so long result lists scroll inside it instead
    // of stretching the dialog.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp, max = 320.dp),
    ) {
        when {
            list == null -> Text(
                "Loading channel IDs from guide…",
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // list is non-null here because the null case was handled above; an empty list gets a
            // refresh hint, otherwise the prompt reports how many IDs are searchable.
            !searching -> Text(
                if (list.isEmpty()) {
                    "No channels found in the guide. Refresh the EPG first."
                } else {
                    "Type at least $MIN_SEARCH_CHARS characters to search ${list.size} channel ID(s)."
                },
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Reached only with a loaded list and a long-enough query whose filter found nothing.
            results.isEmpty() -> Text(
                "No matching channels for “$trimmed”.",
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // LazyColumn keys must be unique, so each key combines source and id with a
                    // NUL separator; the same id from two sources gives two distinct keys, and
                    // "a"+"bc" cannot collide with "ab"+"c".
                    items(
                        results.size,
                        key = { idx -> results[idx].let { "${it.sourceId}\u0000${it.id}" } },
                    ) { idx ->
                        val entry = results[idx]
                        // Selection compares only the id, so if several sources list the current
                        // id, every one of those rows shows as selected.
                        val selected = entry.id == currentEpgId
                        ListItem(
                            headlineContent = {
                                Text(
                                    entry.displayName ?: entry.id,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            supportingContent = {
                                val detail = if (
                                    entry.displayName != null &&
                                    entry.displayName != entry.id
                                ) {
                                    "${entry.id}  ·  ${entry.sourceLabel}  ·  priority ${entry.priority}"
                                } else {
                                    "${entry.sourceLabel}  ·  priority ${entry.priority}"
                                }
                                Text(
                                    detail,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            },
                            colors = ListItemDefaults.colors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 0.dp),
                        )
                        // Selection happens through this button rather than by tapping the list
                        // item itself.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            TextButton(
                                onClick = { onSelect(entry) },
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                            ) {
                                // A selected row stays tappable; tapping it calls onSelect with
                                // the same entry again.
                                Text(
                                    if (selected) "Selected (tap to re-apply)" else "Use this channel",
                                )
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
