/*
 * Orders streams by their orderIndex position; streams missing from the map count as Int.MAX_VALUE
 * and sort after listed ones.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class ChannelOrderComparator(
	private val orderIndex: Map<Long, Int>,
) : Comparator<LiveStreamEntity> {
	override fun compare(a: LiveStreamEntity, b: LiveStreamEntity): Int =
		compareValues(orderIndex[a.stream_id] ?: Int.MAX_VALUE, orderIndex[b.stream_id] ?: Int.MAX_VALUE)
}
