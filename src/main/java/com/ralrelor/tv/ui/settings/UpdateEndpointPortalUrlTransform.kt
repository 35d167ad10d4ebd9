/*
 * Sets the portal URL on the matching endpoint and always resyncs its EPG URL through the view
 * model's withSyncedEpgUrl. Account edits, by contrast, resync only when the credentials change.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry

internal class UpdateEndpointPortalUrlTransform(
    private val endpointId: String,
    private val viewModel: SettingsViewModel,
    private val url: String,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { if (it.id == endpointId) with(viewModel) { it.copy(portalUrl = url).withSyncedEpgUrl() } else it }
}
