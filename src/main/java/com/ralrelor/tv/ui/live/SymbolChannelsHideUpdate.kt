/*
 * Appends a batch of hidden-channel entries to the snapshot, skipping any whose category and
 * stream pair is already hidden.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.HiddenChannelEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class SymbolChannelsHideUpdate(
	private val newEntries: List<HiddenChannelEntry>,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
	override fun invoke(s: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot {
		val existing = s.hiddenChannels.mapTo(HashSet()) { it.categoryId to it.streamId }
		val list = s.hiddenChannels.toMutableList()
		for (e in newEntries) {
			// add returns false for pairs already seen, which also drops repeats within
			// newEntries.
			if (existing.add(e.categoryId to e.streamId)) list.add(e)
		}
		return s.copy(hiddenChannels = list)
	}
}
