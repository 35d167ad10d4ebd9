/*
 * Renders the media-server settings screen from an IntegrationsViewModel and sends every user
 * action back to it. The view model's state drives a Plex linking card, Jellyfin and Emby
 * credential forms, a progress indicator and message, and a list of connected servers with
 * per-library toggles. Actions leave only as calls to linkPlex, connect, setLibraryEnabled and
 * remove, or as an intent that opens the Plex link page. The credential forms keep typed values in
 * local remembered state until Connect is pressed. The textField slot replaces the default
 * single-line OutlinedTextField, which ignores its Boolean argument.
 */
package com.ralrelor.tv.ui.mediaserver

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelor.tv.ui.qr.QrCodeBitmap

/** Settings panel for the Plex / Jellyfin / Emby media-server integrations. */
@Composable
fun IntegrationsSettings(
    vm: IntegrationsViewModel,
    modifier: Modifier = Modifier,
    scroll: Boolean = true,
    textField: @Composable (String, String, Boolean, (String) -> Unit) -> Unit =
        { label, value, _, onChange -> OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true) },
) {
    // Collecting the StateFlow recomposes the whole panel on every new state, so all content below
    // is derived from the latest snapshot.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // When scroll is false, no scroll modifier is added and the caller's container must handle
    // overflow.
    val scrollModifier = if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier

    Column(modifier.then(scrollModifier).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Integrations", style = MaterialTheme.typography.headlineSmall)
        Text("Plex, Jellyfin, and Emby libraries appear above the IPTV groups in Movies and TV Shows.")

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context, and
        // runCatching swallows failures such as ActivityNotFoundException when nothing can open
        // the URL.
        PlexCard(
            state = state,
            onLink = { vm.linkPlex() },
            onOpen = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(state.plexLinkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
            },
        )

        // The type string and the four raw field values go to the view model unchanged, with no
        // trimming or validation here.
        ServerCard("Jellyfin", state.busy, textField) { url, user, pass, key ->
            vm.connect("jellyfin", url, user, pass, key)
        }
        ServerCard("Emby", state.busy, textField) { url, user, pass, key ->
            vm.connect("emby", url, user, pass, key)
        }

        // The busy flag also disables the Connect and Link buttons, so only one request can be
        // started from this screen at a time.
        if (state.busy) CircularProgressIndicator()
        state.message?.let { Text(it) }

        state.connections.forEach { connection ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${connection.name} · ${connection.serverUrl}", style = MaterialTheme.typography.titleMedium)
                // Blank errors are treated as no error, so an empty string hides the red line.
                connection.lastError.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                connection.libraries.forEach { library ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text(library.name, modifier = Modifier.weight(1f))
                        // Each tap sends the inverse of the current flag, and the label names the
                        // action rather than the current state.
                        OutlinedButton(onClick = { vm.setLibraryEnabled(connection.id, library.id, !library.enabled) }) {
                            Text(if (library.enabled) "Hide" else "Show")
                        }
                    }
                }
                OutlinedButton(onClick = { vm.remove(connection.id) }) { Text("Disconnect") }
            }
        }
        // The empty hint follows the list, so it appears only when the forEach above drew nothing.
        if (state.connections.isEmpty()) Text("No media servers connected yet.")
    }
}

@Composable
private fun PlexCard(
    state: IntegrationsUiState,
    onLink: () -> Unit,
    onOpen: () -> Unit,
) {
    // Keyed on both code and URL, so the QR bitmap is rebuilt only when either changes; it is null
    // when the code is null or blank.
    val qr = remember(state.plexCode, state.plexLinkUrl) {
        state.plexCode?.takeIf { it.isNotBlank() }?.let { QrCodeBitmap.encode(state.plexLinkUrl, 720) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Plex", style = MaterialTheme.typography.titleLarge)
        Text("Link the Plex account at ${state.plexLinkUrl}. Every accessible server is added.")
        // The code block shows for any non-null code, so a blank code still shows empty code text
        // and hint but no QR image.
        state.plexCode?.let { code ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                qr?.let { bitmap ->
                    Box(Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) {
                        // The 720-pixel bitmap is scaled into 220dp; FilterQuality.None keeps
                        // module edges sharp instead of blurring them during scaling.
                        Image(
                            bitmap = bitmap,
                            contentDescription = "QR code for plex.tv/link",
                            modifier = Modifier.size(220.dp),
                            contentScale = ContentScale.Fit,
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
                Text(code, style = MaterialTheme.typography.displayMedium, letterSpacing = 8.sp)
                Text("Scan with your phone to open plex.tv/link, then enter this code.")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Linking is disabled while busy, but opening the link page stays available.
            Button(onClick = onLink, enabled = !state.busy) { Text("Link Plex account") }
            OutlinedButton(onClick = onOpen) { Text("Open plex.tv/link") }
        }
    }
}

@Composable
private fun ServerCard(
    title: String,
    busy: Boolean,
    textField: @Composable (String, String, Boolean, (String) -> Unit) -> Unit,
    onConnect: (String, String, String, String) -> Unit,
) {
    // Unkeyed remember keeps each card's inputs across recompositions but drops them when the card
    // leaves composition; Jellyfin and Emby each hold their own copies.
    var url by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        textField("Server URL", url, false) { url = it }
        textField("Username", user, false) { user = it }
        // The true flag marks the password and API key fields for a custom textField.
        textField("Password", pass, true) { pass = it }
        textField("API key (instead of a password)", key, true) { key = it }
        // All four values are passed even when blank, so deciding between password and API key is
        // left to the view model.
        Button(onClick = { onConnect(url, user, pass, key) }, enabled = !busy) {
            Text("Connect $title")
        }
    }
}
