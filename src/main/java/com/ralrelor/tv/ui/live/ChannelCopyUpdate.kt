/*
 * Records a copy of a stream into another category of the layout snapshot as a CopiedChannelEntry
 * keyed by target category and stream id.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.CopiedChannelEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class ChannelCopyUpdate(
	private val stream: LiveStreamEntity,
	private val target: LiveCategoryEntity,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
	override fun invoke(s: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot {
		val sourceId = stream.category_id
		val targetId = target.category_id
		// Copying into the stream's own category is a no-op; a stream with a null category still
		// gets copied.
		if (sourceId == targetId) return s
		// Only the same target and stream pair counts as a duplicate, so one stream can be copied
		// into several categories.
		val duplicateExists = s.copiedChannels.any {
			it.categoryId == target.category_id && it.streamId == stream.stream_id
		}
		if (duplicateExists) {
			return s
		}
		return s.copy(
			copiedChannels = s.copiedChannels + CopiedChannelEntry(
				categoryId = target.category_id,
				categoryName = target.category_name,
				streamId = stream.stream_id,
				channelName = stream.name,
			),
		)
	}
}
