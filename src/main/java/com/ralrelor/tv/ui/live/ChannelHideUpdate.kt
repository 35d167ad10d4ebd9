/*
 * Hides one stream inside its own category by appending a HiddenChannelEntry that carries the
 * caller-supplied category name.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.HiddenChannelEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class ChannelHideUpdate(
	private val stream: LiveStreamEntity,
	private val categoryName: String,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
	override fun invoke(s: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot {
		// A stream with no category cannot be hidden, so the snapshot comes back unchanged.
		val catId = stream.category_id ?: return s
		// The same stream can be hidden separately under different category ids.
		val duplicate = s.hiddenChannels.any { it.categoryId == catId && it.streamId == stream.stream_id }
		if (duplicate) return s
		return s.copy(
			hiddenChannels = s.hiddenChannels + HiddenChannelEntry(
				categoryId = catId,
				categoryName = categoryName,
				streamId = stream.stream_id,
				channelName = stream.name,
			),
		)
	}
}
