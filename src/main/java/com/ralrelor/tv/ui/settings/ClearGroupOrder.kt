/*
 * Returns a copy of a live group layout snapshot with its category order emptied, keeping
 * everything else.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal object ClearGroupOrder : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(it: LiveGroupLayoutSnapshot) = it.copy(categoryOrder = emptyList())
}
