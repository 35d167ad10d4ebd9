package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.player.FailoverSource

/**
 * Immutable screen state; the defaults describe the idle screen, with nothing playing, no category
 * selected and failover enabled. As a data class, its equality compares every field. Bumping
 * guideRefreshEpoch or playEpoch therefore yields a state unequal to the previous one even when
 * the category or stream id repeats. The playUrl, catchup and nowPlaying fields are separate
 * properties with no shared reset, so each copy() must clear stale ones itself.
 */
data class LiveUiState(
    val loading: Boolean = false,
    /** True while syncing the live category/channel index. */
    val syncing: Boolean = false,
    val error: String? = null,
    val categories: List<LiveCategoryEntity> = emptyList(),
    /** Categories for every selected playlist, keyed by playlistId. */
    val categoriesByPlaylist: Map<String, List<LiveCategoryEntity>> = emptyMap(),
    /** Group icon URLs per playlist, keyed by category id. */
    val groupIconsByPlaylist: Map<String, Map<Long, String>> = emptyMap(),
    val streams: List<LiveStreamEntity> = emptyList(),
    /** True while a category’s streams are loading. */
    val loadingStreams: Boolean = false,
    /** Bumped to make the guide rebind for the same category id. */
    val guideRefreshEpoch: Int = 0,
    val selectedCategoryId: Long? = null,
    /** Non-null while playing a live stream in-place. */
    val playUrl: String? = null,
    val playHeaders: Map<String, String> = emptyMap(),
    val timeshift: Boolean = false,
    val catchupTitle: String? = null,
    val catchupDescription: String? = null,
    val catchupStartUtc: Long? = null,
    val catchupEndUtc: Long? = null,
    /** Main playing stream metadata (overlays and EPG). */
    val nowPlayingName: String? = null,
    /** Icon of the stream that is playing. */
    val nowPlayingIconUrl: String? = null,
    val nowPlayingStreamId: Long? = null,
    val nowPlayingCategoryId: Long? = null,
    /** Counter bumped every time a new channel starts playing. */
    val playEpoch: Long = 0L,
    /** Optional now/next EPG of the playing stream; otherwise null. */
    val nowPlayingNowTitle: String? = null,
    val nowPlayingNowDescription: String? = null,
    val nowPlayingNowStartUtc: Long? = null,
    val nowPlayingNowEndUtc: Long? = null,
    val nowPlayingNextTitle: String? = null,
    val nowPlayingNextStartUtc: Long? = null,
    val nowPlayingNextEndUtc: Long? = null,
    val playlists: List<PlaylistOption> = emptyList(),
    val selectedPlaylistId: String? = null,
    val failoverSources: List<FailoverSource> = emptyList(),
    val failoverEnabled: Boolean = true,
    val failoverBufferThreshold: Int = 3,
    val failoverBufferWindowSeconds: Int = 120,
    val failoverLoadTimeoutSeconds: Int = 5,
    val nowPlayingSourceLabel: String? = null,
    val tunedPlaylistId: String? = null,
    val maxConnectionsWarning: String? = null,
    val groupPreview: LiveGroupPreview? = null,
)
