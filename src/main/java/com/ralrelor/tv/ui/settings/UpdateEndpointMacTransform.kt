/*
 * Replaces the MAC address on each endpoint whose id matches endpointId and returns the others
 * untouched; the string is stored as given.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry

internal class UpdateEndpointMacTransform(
    private val endpointId: String,
    private val mac: String,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { if (it.id == endpointId) it.copy(macAddress = mac) else it }
}
