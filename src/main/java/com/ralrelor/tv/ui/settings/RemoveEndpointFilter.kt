/*
 * Returns the endpoint list minus every entry whose id matches; with no match the same entries
 * come back in order.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry

internal class RemoveEndpointFilter(
    private val endpointId: String,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
        override fun invoke(it: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
            it.filterNot { entry -> entry.id == endpointId }
    }
