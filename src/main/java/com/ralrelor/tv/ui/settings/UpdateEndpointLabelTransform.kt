/*
 * Maps an endpoint list and replaces the label on every endpoint whose id matches, leaving other
 * endpoints and all other fields the same.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry

internal class UpdateEndpointLabelTransform(
    private val endpointId: String,
    private val label: String,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { if (it.id == endpointId) it.copy(label = label) else it }
}
