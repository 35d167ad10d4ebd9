/*
 * Shows two independent blocks. The first is the active block of the selected playlist: its hidden
 * groups, its hidden channels and its custom order, each undone through a SettingsViewModel call
 * keyed by playlistId and libraryId. The second is the user playlists, read from
 * UserPlaylistsViewModel's state flow. Creating a playlist and removing an item go through
 * UserPlaylistsViewModel, while renaming, enabling, moving and deleting go through
 * SettingsViewModel. The new playlist's name and scope exist only in remembered composable state
 * until Create is pressed.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import com.ralrelor.tv.ui.settings.SettingsUiState
import com.ralrelor.tv.ui.settings.SettingsViewModel

/**
 * Each pair holds a stored scope id and its label. The first pair is the default for a new
 * playlist, and a card whose scope is missing from this list shows the raw scope instead.
 */
private val PLAYLIST_SCOPES = listOf("live" to "Live TV", "movie" to "Movies", "series" to "TV shows")

/**
 * The Group management tab: the live group layout of one playlist (hidden groups and channels,
 * custom order, reset), then the user playlists.
 */
@Composable
internal fun PhoneSettingsGroups(vm: SettingsViewModel, userPlaylistsVm: UserPlaylistsViewModel, state: SettingsUiState) {
    val groups = state.groups
    // Collected here so the list recomposes whenever UserPlaylistsViewModel emits a new state.
    val playlists by userPlaylistsVm.state.collectAsState()
    SettingsTabColumn {
        SectionHeader("Live group layout")
        if (groups.accounts.isEmpty()) Text("No playlists yet.")
        // The picker appears only when selectedPlaylistId matches one of the accounts; with
        // accounts present but no match, neither the picker nor the empty note is shown.
        groups.accounts.firstOrNull { it.playlistId == groups.selectedPlaylistId }?.let { selected ->
            SettingsChoice("Playlist", groups.accounts, selected, { it.label }) { vm.selectGroupAccount(it.playlistId) }
        }
        // With no active block, the hidden items and the reset button are skipped, but the status
        // line below still shows.
        groups.activeBlock?.let { block ->
            if (block.hiddenCategories.isEmpty() && block.hiddenChannels.isEmpty()) Text("Nothing hidden.")
            block.hiddenCategories.forEach { c ->
                LabelledAction("Group: ${c.categoryName}", "Unhide") { vm.unhideGroup(block.playlistId, block.libraryId, c.categoryId) }
            }
            block.hiddenChannels.forEach { c ->
                LabelledAction("${c.channelName} (${c.categoryName})", "Unhide") {
                    vm.unhideChannel(block.playlistId, block.libraryId, c.categoryId, c.streamId)
                }
            }
            if (block.orderedCategoryIds.isNotEmpty()) {
                // The count is the number of ids in the stored order, e.g. three ids read "3
                // group(s) in a custom order".
                LabelledAction("${block.orderedCategoryIds.size} group(s) in a custom order", "Clear order") {
                    vm.clearGroupOrder(block.playlistId, block.libraryId)
                }
            }
            OutlinedButton(onClick = { vm.resetGroupLayout(block.playlistId, block.libraryId) }) { Text("Reset layout") }
        }
        SettingsStatus(groups.status)

        SectionHeader("My playlists")
        // The drafts survive recomposition but are lost when this tab leaves composition, e.g. on
        // switching tabs.
        var newName by remember { mutableStateOf("") }
        var newScope by remember { mutableStateOf(PLAYLIST_SCOPES.first()) }
        SettingsTextField("New playlist name", newName) { newName = it }
        SettingsChoice("Holds", PLAYLIST_SCOPES, newScope, { it.second }) { newScope = it }
        // The name is passed as typed, blank included, and is cleared only when createPlaylist
        // calls the callback it is given.
        Button(onClick = { userPlaylistsVm.createPlaylist(newName, newScope.first) { newName = "" } }) { Text("Create playlist") }
        playlists.playlists.forEach { UserPlaylistCard(vm, userPlaylistsVm, it) }
    }
}

@Composable
private fun UserPlaylistCard(vm: SettingsViewModel, userPlaylistsVm: UserPlaylistsViewModel, p: UserPlaylist) {
    // Keyed on id and name, so the draft resets to the stored name after a rename lands or when
    // the card shows a different playlist. Until then, typing changes only this draft.
    var name by remember(p.id, p.name) { mutableStateOf(p.name) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An unknown scope id is shown as it is instead of a label.
            Text("${p.name} · ${PLAYLIST_SCOPES.firstOrNull { it.first == p.scope }?.second ?: p.scope}", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { SettingsTextField("Name", name) { name = it } }
                // Sends the current draft, which may still equal the stored name.
                TextButton(onClick = { vm.renameUserPlaylist(p.id, name) }) { Text("Rename") }
            }
            SettingsSwitch("Enabled", p.enabled) { vm.setUserPlaylistEnabled(p.id, it) }
            Row {
                // Moves by one step, -1 for up and +1 for down; what happens at either end is up
                // to moveUserPlaylist.
                TextButton(onClick = { vm.moveUserPlaylist(p.id, -1) }) { Text("Move up") }
                TextButton(onClick = { vm.moveUserPlaylist(p.id, 1) }) { Text("Move down") }
                TextButton(onClick = { vm.deleteUserPlaylist(p.id) }) { Text("Delete") }
            }
            p.items.forEach { item ->
                LabelledAction(item.name, "Remove") {
                    // An item is identified by the full key of kind, library, playlist and item
                    // id, not by its name.
                    userPlaylistsVm.removeItem(p.id, item.kind, item.libraryId, item.playlistId, item.itemId)
                }
            }
        }
    }
}

@Composable
private fun LabelledAction(label: String, action: String, onClick: () -> Unit) {
    // The label takes the remaining width through weight, which pushes the action button to the
    // end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton(onClick = onClick) { Text(action) }
    }
}
