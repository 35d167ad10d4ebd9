/*
 * Shows the current profile as a circular badge, or as a trigger the caller supplies, and opens a
 * dialog to switch profiles or create a new one. Remembered Compose state holds the list, the
 * active id and the dialog flags, and reload() refreshes the first two from the settings
 * repository. That happens on first composition, when the picker opens, and after each switch or
 * create. A non-empty list from the core's profileChoice flow forces the dialog open and replaces
 * the loaded rows. Closing, switching and creating all call clearProfileChoice, and switching and
 * creating then hand the profile's last playlist id, or an empty string, to onSwitched.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.account.AccountProfiles

import kotlinx.coroutines.launch

/**
 * Compact current-profile badge. Tapping it opens the profile switcher/manager; choosing a
 * profile applies it and calls [onSwitched] with that profile's last playlist id.
 */
@Composable
fun ProfileSwitcherButton(
    modifier: Modifier = Modifier,
    onSwitched: (String) -> Unit = {},
    /**
     * When non-null, replaces the built-in circular badge with a custom trigger (e.g. a
     * header pill with the profile name). It receives the current profile's avatar emoji,
     * avatar colour, display name, and an `openPicker` callback.
     */
    content: (@Composable (emoji: String, avatarColor: Color, name: String, openPicker: () -> Unit) -> Unit)? = null,
) {
    // Throws ClassCastException unless the application class is RalreLorApplication, which
    // supplies the core services used below.
    val context = LocalContext.current.applicationContext as RalreLorApplication
    // Coroutines launched here are cancelled when this composable leaves composition, so a switch
    // or create still in flight when that happens may not reach onSwitched.
    val scope = rememberCoroutineScope()

    var profiles by remember { mutableStateOf<List<AccountProfiles.Summary>>(emptyList()) }
    var activeId by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf(false) }
    // While true, the dialog shows the name field and the avatar row, and the confirm button reads
    // "Create" instead of "New profile".
    var creating by remember { mutableStateOf(false) }
    // Nothing in this composable resets this text after a profile is created, so it carries over
    // to the next creation.
    var name by remember { mutableStateOf("") }
    // Throws IndexOutOfBoundsException if AccountProfiles.avatars has fewer than two entries.
    var iconId by remember { mutableStateOf(AccountProfiles.avatars[1].id) }
    /** When non-empty, the dialog is forced open and lists these profiles */
    val forced by context.core.profileChoice.collectAsState()

    // Both reads happen in sequence on the caller's coroutine, and each assignment to state
    // triggers recomposition.
    suspend fun reload() {
        profiles = context.core.settingsRepository.profileSummaries()
        activeId = context.core.settingsRepository.activeProfileId()
    }
    // The Unit key makes this run once each time the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // The forced list keeps the dialog up even after open is set to false, until
    // clearProfileChoice empties it.
    val showDialog = open || forced.isNotEmpty()
    val rows = if (forced.isNotEmpty()) forced else profiles
    // Null when the active id is not in the rows shown, for example before the first reload
    // finishes; the badge then falls back to the first avatar and the name "Profile".
    val active = rows.find { it.id == activeId }
    val avatar = AccountProfiles.avatar(active?.iconId.orEmpty())
    // The dialog opens at once while reload runs in the background, so it can briefly show the
    // previously loaded list.
    val openPicker: () -> Unit = { open = true; scope.launch { reload() } }

    // The modifier parameter is applied only to the built-in badge below and is not passed to a
    // custom trigger.
    if (content != null) {
        content(
            avatar.emoji,
            parseColor(avatar.color),
            active?.name ?: "Profile",
            openPicker,
        )
    } else {
        Text(
            text = avatar.emoji,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            modifier = modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(parseColor(avatar.color))
                .clickable(onClick = openPicker)
                .padding(4.dp),
        )
    }

    if (showDialog) {
        // Dismissing clears both local flags and the forced choice; otherwise a non-empty
        // profileChoice would keep showDialog true.
        AlertDialog(
            onDismissRequest = {
                open = false
                creating = false
                context.core.clearProfileChoice()
            },
            confirmButton = {
                if (creating) {
                    // Create runs in sequence: create the profile, reset the flags and forced
                    // choice, reload, then report the new profile's playlist id.
                    TextButton(onClick = {
                        scope.launch {
                            // The name and iconId are passed exactly as they currently stand in
                            // state.
                            val created = context.core.settingsRepository.createProfile(name, iconId)
                            creating = false
                            open = false
                            context.core.clearProfileChoice()
                            reload()
                            onSwitched(created.lastPlaylistId.orEmpty())
                        }
                    }) { Text("Create") }
                } else {
                    // This only reveals the creation fields; no profile exists until Create is
                    // pressed.
                    TextButton(onClick = { creating = true }) { Text("New profile") }
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    open = false
                    creating = false
                    context.core.clearProfileChoice()
                }) { Text("Close") }
            },
            title = { Text(if (forced.isNotEmpty()) "Choose a profile" else "Profiles") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (forced.isNotEmpty()) {
                        Text("This device can use a different profile from your other devices.")
                    }
                    // In forced mode these are the profiles from profileChoice, not the ones
                    // loaded by reload.
                    for (summary in rows) {
                        val rowAvatar = AccountProfiles.avatar(summary.iconId)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    scope.launch {
                                        // The switch finishes before the forced choice is cleared
                                        // and the dialog closes, so onSwitched gets the summary
                                        // switchProfile returns.
                                        val s = context.core.switchProfile(summary.id)
                                        context.core.clearProfileChoice()
                                        open = false
                                        reload()
                                        // A null lastPlaylistId is passed on as an empty string.
                                        onSwitched(s.lastPlaylistId.orEmpty())
                                    }
                                }
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = rowAvatar.emoji,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(parseColor(rowAvatar.color))
                                    .padding(4.dp),
                            )
                            // Profiles are listed in the order the source list gives them, with no
                            // marker on the active one.
                            Text(summary.name)
                        }
                    }
                    if (creating) {
                        TextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text("Name") },
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Tapping an avatar only updates iconId; the choice is used when
                            // Create is pressed.
                            for (choice in AccountProfiles.avatars) {
                                Text(
                                    text = choice.emoji,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier
                                        .size(32.dp)
                                        .clip(CircleShape)
                                        .background(parseColor(choice.color))
                                        .clickable { iconId = choice.id },
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Uses android.graphics.Color.parseColor, so "#FF0000" becomes opaque red and an unrecognised
 * string throws IllegalArgumentException during composition.
 */
private fun parseColor(hex: String): Color = Color(android.graphics.Color.parseColor(hex))
