package com.ralrelor.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Dev overlay showing the active stream URL for debugging.
 *
 * When [enabled] is `false` or [url] is null or blank, renders nothing.
 *
 * @param url          The active stream URL, or null/blank to suppress.
 * @param enabled      Dev menu toggle controlling visibility.
 * @param visibleForMs How long the URL stays visible before hiding.
 *                     Defaults to 10 seconds.
 * @param modifier     Positioning modifier (e.g. `.align(Alignment.TopStart)`).
 */
@Composable
fun DevStreamUrlOverlay(
    url: String?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    visibleForMs: Long = 10_000L
) {
    // Returning before remember drops the state and timer, so re-enabling or restoring a URL shows
    // it for the full duration again.
    if (!enabled || url.isNullOrBlank()) return

    // Keyed on url, so a new URL gets fresh visible state instead of staying hidden.
    var visible by remember(url) { mutableStateOf(true) }
    LaunchedEffect(url, visibleForMs) {
        // Needed when only visibleForMs changes: the effect restarts but the remembered state
        // stays false, so this shows the URL again for the new duration.
        visible = true
        delay(visibleForMs)
        visible = false
    }
    if (!visible) return

    Text(
        text = url,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xCC000000))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color(0xFFE0E0E0),
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
        overflow = TextOverflow.Ellipsis,
        maxLines = 4
    )
}
