package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

/**
 * These values are stored as plain strings in AppSettings.letterboxdSearchEngine. Renaming a value
 * leaves settings already saved with the old string matching no constant.
 */
const val LETTERBOXD_SEARCH_ENGINE_GOOGLE = "google"

const val LETTERBOXD_SEARCH_ENGINE_FLAREX = "flarex"

const val LETTERBOXD_SEARCH_ENGINE_BUNDLED_MAZE = "bundled_maze"

/**
 * Must equal one of the engine ids. When a persisted blob has no letterboxdSearchEngine field,
 * kotlinx.serialization fills in this value, so changing it changes the engine for every such
 * blob.
 */
const val LETTERBOXD_SEARCH_ENGINE_DEFAULT = LETTERBOXD_SEARCH_ENGINE_FLAREX

/**
 * Sentinel kept apart from the three engine ids above. Its underscored form keeps it from
 * equalling any of them, so a stored engine string can be told apart from it.
 */
const val LETTERBOXD_LETTERBOXD_API_SENTINEL = "__letterboxd_api__"

/**
 * Default for groupChannelListOrder, so groups keep the order they arrive in unless the user picks
 * alphabetical. The value is persisted, so the string must stay stable.
 */
const val GROUP_LIST_ORDER_UPSTREAM = "upstream"

/**
 * Stored in groupChannelListOrder. Code that compares against these two constants sees any other
 * saved string as neither.
 */
const val GROUP_LIST_ORDER_ALPHABETICAL = "alphabetical"

/**
 * Default for vodDownloadDirectory. As a persisted value, renaming it leaves saved settings on a
 * string that no longer matches.
 */
const val VOD_DOWNLOAD_DIR_MOVIES = "movies"

/**
 * Stored in vodDownloadDirectory. The other value besides the movies default.
 */
const val VOD_DOWNLOAD_DIR_SERIES = "series"

const val WIFI_ONLY_ALWAYS: String = "always"
const val WIFI_ONLY_EXPENSIVE: String = "expensive"

/** Legacy settings blob schema version. */
const val SETTINGS_VERSION = 3

/** Minimal legacy blob shape holding only `endpoints`. */
@Serializable
data class LegacyMinimalEndpoints(
    val endpoints: List<XtreamEndpointEntry> = emptyList(),
)

/**
 * Persisted whole-app settings.
 */
@Serializable
data class AppSettings(
    val endpoints: List<XtreamEndpointEntry> = emptyList(),
    val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
    val lastPlaylistId: String? = null,
    val proxyUrl: String = "",
    val letterboxdSearchEngine: String = LETTERBOXD_SEARCH_ENGINE_DEFAULT,
    val cacheTtlSeconds: Int = 1800,
    val groupChannelListOrder: String = GROUP_LIST_ORDER_UPSTREAM,
    val lastServerInfo: ServerInfo? = null,
    /** Per-playlist cache of last fetched server info, keyed by playlist id. */
    val playlistServerInfo: Map<String, ServerInfo> = emptyMap(),
    val lastStreamId: Long? = null,
    val lastCategoryFilter: String = "*",
    val livePlaybackBufferTier: String = PLAYBACK_BUFFER_TIER_STANDARD,
    val vodPlaybackBufferTier: String = PLAYBACK_BUFFER_TIER_STANDARD,
    val liveTimeshiftEnabled: Boolean = false,
    val liveDiskBufferMb: Int = 0,
    val vodDownloadDirectory: String = VOD_DOWNLOAD_DIR_MOVIES,
    val cloudSaveEnabled: Boolean = false,
    val cloudAutoUploadRecordings: Boolean = true,
    val cloudAutoUploadVod: Boolean = false,
    val cloudMaxTotalSizeMb: Int = 0,
    val cloudWifiOnly: Boolean = false,
    val vodRetryOnError: Boolean = false,
    val playbackVolume: Float = 1f,
    val playbackMuted: Boolean = false,
    val videoPresentationMode: String = "fit",
    val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
    val epgAutoUpdateEnabled: Boolean = false,
    val epgAutoUpdateTimeLocal: String = "03:00",
    val epgAutoUpdateIntervalHours: Int = 15,
    val epgDownloadOnLaunch: Boolean = false,
    val epgLastAutoUpdateUtc: Long? = null,
    val epgRetentionDaysPast: Int = Integer.MAX_VALUE,
    val epgRetentionDaysFuture: Int = Integer.MAX_VALUE,
    val favouriteChannels: List<ChannelBookmarkSnapshot> = emptyList(),
    val epgChannelIdOverrides: Map<String, String> = emptyMap(),
    val epgChannelTimezoneOffsets: Map<String, Double> = emptyMap(),
    val epgCategoryTimezoneOffsets: Map<String, Double> = emptyMap(),
    val epgSuggestNeverAsk: Boolean = false,
    val omniEpgFallbackEnabled: Boolean = true,
    /** Playlist group id -> last fetch completion time (UTC ms) for the OMNI EPG fallback. */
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
    val epgDownloadTimeoutSeconds: Int = 180,
    val playlistDownloadTimeoutSeconds: Int = 60,
    val playerTimeoutSeconds: Int = 10,
    val streamFailoverEnabled: Boolean = false,
    /** Minimum buffer seconds used to evaluate low-buffer stalls when automatic recovery is enabled. */
    val streamFailoverBufferThreshold: Int = 2,
    val streamFailoverBufferWindowSeconds: Int = 5,
    val streamFailoverLoadTimeoutSeconds: Int = 15,
    val maxConnectionsWarningEnabled: Boolean = true,
    val developerMode: Boolean = false,
    val playbackInfoDisplaySeconds: Int = 3,
    val xtreamUserAgent: String = "",
    val defaultSubtitleLanguage: String = "",
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    val licenseMacAddress: String? = null,
    val preferSoftwareDecoder: Boolean = false,
    val liveTvEngine: String = LIVE_TV_ENGINE_DEFAULT,
    val tvTextSizeTier: String = TV_TEXT_SIZE_TIER_DEFAULT,
    val tvShowClock: Boolean = true,
    /**
     * Whether playback started from an extended-list channel returns to the current live group.
     */
    val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean = true,
    /** User-curated live playlists. */
    val userPlaylists: List<UserPlaylist> = emptyList(),
    /** Media server connections. */
    val mediaServers: List<MediaServerConnection> = emptyList(),
    /** Cross-server media favourites. */
    val mediaFavourites: List<MediaFavourite> = emptyList(),
    /** Per-item media progress. */
    val mediaItemProgress: List<MediaItemProgress> = emptyList(),
)
