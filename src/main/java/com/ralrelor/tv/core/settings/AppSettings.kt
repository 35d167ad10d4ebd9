package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    /** User-saved Xtream playlist entries. */
    val endpoints: List<XtreamEndpointEntry> = listOf(XtreamEndpointEntry()),
    val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
    /** Active playlist id. */
    val lastPlaylistId: String = "default",
    /** Absolute base URL reachable from the device. */
    val proxyUrl: String = "",
    val letterboxdSearchEngine: String = "duckduckgo",
    val cacheTtlSeconds: Int = 300,
    val groupChannelListOrder: String = "server",
    val lastServerInfo: ServerInfo? = null,
    val playlistServerInfo: Map<String, ServerInfo> = emptyMap(),
    val lastStreamId: Long? = null,
    val lastCategoryFilter: String = "all",
    val livePlaybackBufferTier: String = "small",
    val vodPlaybackBufferTier: String = "small",
    val liveTimeshiftEnabled: Boolean = true,
    val liveDiskBufferMb: Int = 100,
    val vodDownloadDirectory: String = "",
    val cloudSaveEnabled: Boolean = false,
    val cloudAutoUploadRecordings: Boolean = false,
    val cloudAutoUploadVod: Boolean = false,
    val cloudMaxTotalSizeMb: Int = 5120,
    val cloudWifiOnly: Boolean = true,
    /** Retry VOD playback after the first attempt fails. */
    val vodRetryOnError: Boolean = true,
    /** Last player volume in 0.0..1.0 (Live, VOD, Series). */
    val playbackVolume: Float = 1f,
    val playbackMuted: Boolean = false,
    val videoPresentationMode: String = VideoPresentationMode.FIT.storageId,
    /** Last successful download time (epoch ms) per EPG source id. */
    val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
    /** EPG auto-update from XMLTV URLs. */
    val epgAutoUpdateEnabled: Boolean = true,
    /** Local time of day for auto-update, HH:mm. */
    val epgAutoUpdateTimeLocal: String = "02:00",
    /** Hours between automatic EPG refreshes. */
    val epgAutoUpdateIntervalHours: Int = 12,
    /** Start the provider XMLTV refresh automatically on app launch. */
    val epgDownloadOnLaunch: Boolean = true,
    /** Last automatic EPG update attempt (epoch ms UTC). */
    val epgLastAutoUpdateUtc: Long? = null,
    /** How many days before now to keep EPG rows on device. */
    val epgRetentionDaysPast: Int = 1,
    /** How many days after now to keep EPG rows. */
    val epgRetentionDaysFuture: Int = 7,
    val favouriteChannels: List<ChannelBookmarkSnapshot> = emptyList(),
    val epgChannelIdOverrides: Map<String, String> = emptyMap(),
    /** Per-channel EPG time shift in **hours**. */
    val epgChannelTimezoneOffsets: Map<String, Double> = emptyMap(),
    /** Category-wide EPG time shift in **hours** for playlist group sections. */
    val epgCategoryTimezoneOffsets: Map<String, Double> = emptyMap(),
    /** When true, skip the EPG suggestion sheet after a live watch session. */
    val epgSuggestNeverAsk: Boolean = false,
    /** Enables the Omni EPG fallback. */
    val omniEpgFallbackEnabled: Boolean = true,
    /** Last successful Omni EPG group fetch time (epoch ms UTC), keyed per Xtream account. */
    val omniEpgGroupFetchedUtc: Map<String, Long> = emptyMap(),
    /** Ordered most-recently-used lists for Live TV home carousels. */
    val recentChannels: List<RecentChannelEntry> = emptyList(),
    val recentMovies: List<RecentChannelEntry> = emptyList(),
    val recentSeries: List<RecentChannelEntry> = emptyList(),
    /** Local movie My List — ordered bookmarks (same shape as favourites). */
    val vodMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    /** Local TV / series My List — ordered bookmarks. */
    val seriesMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    val liveGroupLayouts: List<LiveGroupLayoutSnapshot> = emptyList(),
    val groupIcons: List<GroupIconEntry> = emptyList(),
    /** Movie resume positions. */
    val vodMovieProgress: List<VodMovieProgressSnapshot> = emptyList(),
    /** Episode resume positions. */
    val vodEpisodeProgress: List<VodEpisodeProgressSnapshot> = emptyList(),
    val epgDownloadTimeoutSeconds: Int = 120,
    val playlistDownloadTimeoutSeconds: Int = 120,
    val playerTimeoutSeconds: Int = 30,
    val streamFailoverEnabled: Boolean = true,
    val streamFailoverBufferThreshold: Int = 3,
    val streamFailoverBufferWindowSeconds: Int = 120,
    val streamFailoverLoadTimeoutSeconds: Int = 5,
    val maxConnectionsWarningEnabled: Boolean = true,
    val developerMode: Boolean = false,
    val playbackInfoDisplaySeconds: Int = 10,
    val xtreamUserAgent: String = "",
    /** Default subtitle language. Empty = system. */
    val defaultSubtitleLanguage: String = "",
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    /** MAC address used for licensing; null until set. */
    val licenseMacAddress: String? = null,
    /** Force the software decoder (no hardware acceleration). */
    val preferSoftwareDecoder: Boolean = false,
    /** Live TV engine storage id; defaults to [LiveTvEngine.LIBVLC]. */
    val liveTvEngine: String = LiveTvEngine.LIBVLC.storageId,
    /** Live TV text size tier. [TvTextSizeTier.LARGE] is the default. */
    val tvTextSizeTier: String = TvTextSizeTier.LARGE.storageId,
    /** Show the ticking clock in the Live TV header. Default off. */
    val tvShowClock: Boolean = false,
    /** Return to the live group that was open after extended playback. */
    val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean = true,
    /** All user playlists. [lastPlaylistId] tracks the active one. */
    val userPlaylists: List<UserPlaylist> = emptyList(),
    /**
     * Media Server connections — a parallel catalogue next to [endpoints]. Each row is one
     * Plex / Jellyfin / Navidrome connection the user has added.
     */
    val mediaServers: List<MediaServerConnection> = emptyList(),
    /** User-marked favourites across all media connections. See [MediaFavourite]. */
    val mediaFavourites: List<MediaFavourite> = emptyList(),
    /** Per-item playback resume positions for media-server content. See [MediaItemProgress]. */
    val mediaItemProgress: List<MediaItemProgress> = emptyList(),
)
