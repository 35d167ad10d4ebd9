package com.ralrelor.tv.ui.live

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the last playlist id from the settings. When it is not blank and differs
 * from the playlist currently selected in state, the lists are refreshed with
 * adoptPersistedPlaylist = true. Nothing happens once the user has chosen a playlist.
 */
internal class PlaylistIdCollector(
	private val viewModel: LiveViewModel,
) : FlowCollector<String?> {
	/**
	 * Checks run in this order, and any one of them ends the call without a refresh.
	 */
	override suspend fun emit(value: String?) {
		if (viewModel.playlistChosenByUser)
			return
		if (value.isNullOrBlank())
			return
		val selectedPlaylistId = viewModel._state.value.selectedPlaylistId
		// With no playlist selected yet, the stored id counts as differing and triggers a refresh.
		if (selectedPlaylistId == value)
			return
		viewModel.refreshLists(adoptPersistedPlaylist = true)
	}
}
