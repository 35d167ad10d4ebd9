package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

/**
 * Immutable, serializable snapshot of every user setting; change it with copy() rather than
 * mutating. With kotlinx.serialization, a property missing from stored data takes its default
 * here, so each new property needs a default or older saved data fails to decode. Renaming a
 * property changes its serialized key, so a stored value under the old name is no longer read.
 * Enum-backed choices such as video presentation mode, live TV engine and text size are held as
 * storage-id strings, not enum values. Units follow the names: cacheTtlSeconds 300 is five
 * minutes, cloudMaxTotalSizeMb 5120 is 5 × 1024 MB, and epgAutoUpdateIntervalHours 12 means two
 * automatic updates a day. The timeout properties are all in seconds. A fresh instance starts with
 * one default XtreamEndpointEntry rather than an empty endpoint list.
 */
@Serializable
data class AppSettings(
    /** User-saved Xtream playlist entries. */
    val endpoints: List<XtreamEndpointEntry> = listOf(XtreamEndpointEntry()),
    /** Custom XMLTV sources. */
    val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
    /** Active playlist id. */
    val lastPlaylistId: String? = "default",
    /** Absolute base URL reachable from the device. */
    val proxyUrl: String = "",
    val letterboxdSearchEngine: String = "duckduckgo",
    /** Cache TTL in seconds. */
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
    /** Cap on total size stored in the cloud folder, in MB. */
    val cloudMaxTotalSizeMb: Int = 5120,
    /** When true, cloud uploads/downloads only run on Wi-Fi. */
    val cloudWifiOnly: Boolean = true,
    /** Retry VOD playback after the first attempt fails. */
    val vodRetryOnError: Boolean = true,
    /** Playback volume. */
    val playbackVolume: Float = 1f,
    /** True when playback is muted. */
    val playbackMuted: Boolean = false,
    /** Storage id of a [VideoPresentationMode]. */
    val videoPresentationMode: String = VideoPresentationMode.FIT.storageId,

    /** Last successful download time (epoch ms) per EPG source id. */
    val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
    /** EPG auto-update from XMLTV URLs. */
    val epgAutoUpdateEnabled: Boolean = true,
    /** Local wall-clock time `"HH:mm"`. */
    val epgAutoUpdateTimeLocal: String = "02:00",
    /** Hours between automatic EPG updates. */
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
    /** Per-group OmniEPG fetch timestamps (UTC). */
    val omniEpgGroupFetchedUtc: Map<String, Long> = emptyMap(),
    /** Ordered most-recently-used lists for Live TV home carousels. */
    val recentChannels: List<RecentChannelEntry> = emptyList(),
    /** Recently watched movies. */
    val recentMovies: List<RecentChannelEntry> = emptyList(),
    /** Recently watched series. */
    val recentSeries: List<RecentChannelEntry> = emptyList(),
    /** Bookmarked VOD movies. */
    val vodMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    /** Bookmarked series. */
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

    /** HTTP `User-Agent` used for Xtream requests. */
    val xtreamUserAgent: String = "",

    /** Language code used for subtitle lookups. */
    val defaultSubtitleLanguage: String = "",
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    /** MAC address used for licensing; null until set. */
    val licenseMacAddress: String? = null,
    /** Force the software decoder (no hardware acceleration). */
    val preferSoftwareDecoder: Boolean = false,
    /** Storage id of a [LiveTvEngine]. */
    val liveTvEngine: String = LiveTvEngine.LIBVLC.storageId,

    /** Storage id of a [TvTextSizeTier]. */
    val tvTextSizeTier: String = TvTextSizeTier.LARGE.storageId,

    /** TV-only: show the clock. */
    val tvShowClock: Boolean = false,

    /** TV-only: return focus to the current live group after extended playback. */
    val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean = true,

    /** Local playlists; see [UserPlaylist]. */
    val userPlaylists: List<UserPlaylist> = emptyList(),

    /** Registered media servers; see [MediaServerConnection]. */
    val mediaServers: List<MediaServerConnection> = emptyList(),

    /** Media-server favourites; see [MediaFavourite]. */
    val mediaFavourites: List<MediaFavourite> = emptyList(),

    /** Per-item resume positions for media-server items; see [MediaItemProgress]. */
    val mediaItemProgress: List<MediaItemProgress> = emptyList(),
)
