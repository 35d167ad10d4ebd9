package com.ralrelor.tv.core

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlin.jvm.internal.Ref

/** Settings step that rewrites lastPlaylistId when [originalId] is still the last playlist, recording the new id in [applied]. */
private class StartupPlaylistReplacement(
    private val originalId: String,
    private val applied: Ref.ObjectRef<String?>,
    private val replacement: Pair<XtreamEndpointEntry, XtreamPlaylistEntry>,
) : (AppSettings) -> AppSettings {
    override fun invoke(currentSettings: AppSettings): AppSettings {
        // Replace only while the last playlist is still originalId; if it has changed, settings
        // pass through unchanged and applied keeps its value.
        if (currentSettings.lastPlaylistId != originalId) return currentSettings
        // Record the new id so the caller can tell whether the replacement took effect.
        applied.element = replacement.second.id
        return currentSettings.copy(lastPlaylistId = replacement.second.id)
    }
}
