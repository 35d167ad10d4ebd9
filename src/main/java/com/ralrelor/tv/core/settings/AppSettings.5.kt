package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

// Stored preferences: endpoints, EPG, recents, playback, streaming failover, cloud and media data.
@Serializable
data class AppSettings(
    val endpoints: List<XtreamEndpointEntry> = emptyList(),
    val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
    /** Last playlist id used. */
    val lastPlaylistId: String = "",
    /** Optional proxy for API requests. */
    val proxyUrl: String = "",
    /** Search engine preset id or URL template. */
    val letterboxdSearchEngine: String = "imdb",
    /** Cache staleness threshold in seconds. */
    val cacheTtlSeconds: Int = 7200,
    /** How channels are ordered within groups. */
    val groupChannelListOrder: String = "lcn",
    /** Last server info snapshot. */
    val lastServerInfo: ServerInfo? = null,
    /** Server info snapshot per playlist id */
    val playlistServerInfo: Map<String, ServerInfo> = emptyMap(),
    /** Last played stream ID. */
    val lastStreamId: Long? = null,
    /** Last category filter value. */
    val lastCategoryFilter: String = "Test1234",
    /** Live TV buffer tier id. */
    val livePlaybackBufferTier: String = "default",
    /** VOD buffer tier id. */
    val vodPlaybackBufferTier: String = "default",
    val liveTimeshiftEnabled: Boolean = true,
    val liveDiskBufferMb: Int = 2048,
    val vodDownloadDirectory: String = "",
    val cloudSaveEnabled: Boolean = true,
    val cloudAutoUploadRecordings: Boolean = true,
    val cloudAutoUploadVod: Boolean = true,
    val cloudMaxTotalSizeMb: Int = 0,
    val cloudWifiOnly: Boolean = true,
    val vodRetryOnError: Boolean = false,

    val playbackVolume: Float = 0.5f,
    val playbackMuted: Boolean = false,
    /** Video presentation mode. */
    val videoPresentationMode: String = "fit",

    val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
    val epgAutoUpdateEnabled: Boolean = false,
    val epgAutoUpdateTimeLocal: String = "03:00",
    val epgAutoUpdateIntervalHours: Int = 24,
    /** When true, the EPG is downloaded on launch. */
    val epgDownloadOnLaunch: Boolean = false,
    /** Last completed EPG auto update (UTC millis). */
    val epgLastAutoUpdateUtc: Long? = null,
    val epgRetentionDaysPast: Int = 3,
    val epgRetentionDaysFuture: Int = 7,
    val favouriteChannels: List<ChannelBookmarkSnapshot> = emptyList(),
    val epgChannelIdOverrides: Map<String, String> = emptyMap(),

    /** Per-channel timezone offset overrides (hours). */
    val epgChannelTimezoneOffsets: Map<String, Double> = emptyMap(),

    /** Per-category timezone offset defaults (hours). */
    val epgCategoryTimezoneOffsets: Map<String, Double> = emptyMap(),

    /** When true, the EPG mapping suggestion is no longer shown. */
    val epgSuggestNeverAsk: Boolean = false,
    /** When true, the OmniEPG fallback is enabled. */
    val omniEpgFallbackEnabled: Boolean = true,
    /** Last OmniEPG fetch time per group (millis). */
    val omniEpgGroupFetchedUtc: Map<String, Long> = emptyMap(),
    val recentChannels: List<RecentChannelEntry> = emptyList(),
    val recentMovies: List<RecentChannelEntry> = emptyList(),
    val recentSeries: List<RecentChannelEntry> = emptyList(),
    val vodMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    val seriesMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    val liveGroupLayouts: List<LiveGroupLayoutSnapshot> = emptyList(),
    val groupIcons: List<GroupIconEntry> = emptyList(),
    val vodMovieProgress: List<VodMovieProgressSnapshot> = emptyList(),
    val vodEpisodeProgress: List<VodEpisodeProgressSnapshot> = emptyList(),
    val epgDownloadTimeoutSeconds: Int = 60,
    val playlistDownloadTimeoutSeconds: Int = 60,
    val playerTimeoutSeconds: Int = 30,
    val streamFailoverEnabled: Boolean = false,
    val streamFailoverBufferThreshold: Int = 3,
    val streamFailoverBufferWindowSeconds: Int = 60,
    val streamFailoverLoadTimeoutSeconds: Int = 15,
    val maxConnectionsWarningEnabled: Boolean = true,
    val developerMode: Boolean = false,
    val playbackInfoDisplaySeconds: Int = 5,
    val xtreamUserAgent: String = "",
    val defaultSubtitleLanguage: String = "",
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    val licenseMacAddress: String = "",
    val preferSoftwareDecoder: Boolean = false,
    val liveTvEngine: String = "",
    val tvTextSizeTier: String = "default",
    val tvShowClock: Boolean = false,
    val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean = false,
    val userPlaylists: List<UserPlaylist> = emptyList(),
    val mediaServers: List<MediaServerConnection> = emptyList(),
    val mediaFavourites: List<MediaFavourite> = emptyList(),
    val mediaItemProgress: List<MediaItemProgress> = emptyList(),
)
