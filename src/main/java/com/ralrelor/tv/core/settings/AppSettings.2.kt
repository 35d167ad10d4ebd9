package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding, and stored settings that lack a newer field still load with that field's default; a
 * new property added without a default would make such older data fail to decode. Several choices
 * are kept as enum constant names in plain strings (for example CategoryFilterMode.ALL.name), so
 * an unknown or renamed name still decodes here as a string, but renaming a constant leaves
 * previously stored names no longer matching it. Every type used in a property, including the
 * media server lists, must itself be serializable for this class to compile. Worked numbers for
 * some defaults: cacheTtlSeconds 14_400 is 4 hours, playbackInfoDisplaySeconds 86_400 is 24 hours,
 * liveDiskBufferMb 1024 is 1 GiB and cloudMaxTotalSizeMb 4096 is 4 GiB. The failover defaults
 * count 3 buffer events inside a 240 second (4 minute) window. Being a data class, a change is
 * made by copy() into a new instance rather than by mutating fields.
 */
@Serializable
data class AppSettings(
    val endpoints: List<XtreamEndpointEntry> = emptyList(),
    /** Custom XMLTV EPG sources. */
    val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
    /** Last opened playlist id. */
    val lastPlaylistId: String? = null,
    val proxyUrl: String = "",
    val letterboxdSearchEngine: String = "",
    /** Cache TTL in seconds. */
    val cacheTtlSeconds: Int = 14_400,
    /** Channel List: how channels sort **under each group name**. */
    val groupChannelListOrder: String = "PlexDefault",
    /** Last live-TV server info; null before it is first known. */
    val lastServerInfo: ServerInfo? = null,
    /** Server info snapshot per playlist id. */
    val playlistServerInfo: Map<String, ServerInfo> = emptyMap(),
    val lastStreamId: Long? = null,
    /** Last selected category filter (see [CategoryFilterMode]). */
    val lastCategoryFilter: String = CategoryFilterMode.ALL.name,
    /** Live / VOD playback buffer tier names (see [PlaybackBufferTier]). */
    val livePlaybackBufferTier: String = PlaybackBufferTier.TURBO.name,
    val vodPlaybackBufferTier: String = PlaybackBufferTier.TURBO.name,
    /** Enables the on-device timeshift buffer for live TV. */
    val liveTimeshiftEnabled: Boolean = true,
    /** Upper bound (MiB) for the on-device disk buffer. */
    val liveDiskBufferMb: Int = 1024,
    /** Optional directory for VOD downloads. */
    val vodDownloadDirectory: String = "",
    /** Opt-in: upload captures to the cloud. */
    val cloudSaveEnabled: Boolean = false,
    val cloudAutoUploadRecordings: Boolean = false,
    val cloudAutoUploadVod: Boolean = false,
    val cloudMaxTotalSizeMb: Int = 4096,
    /** Only upload over Wi-Fi / Ethernet (skip on cellular). */
    val cloudWifiOnly: Boolean = true,
    /** When a media file fails to play, move on to the next file instead of stopping on the error. */
    val vodRetryOnError: Boolean = true,
    /** Last player volume (0f–1f). */
    val playbackVolume: Float = 1f,
    /** Whether playback audio is muted. */
    val playbackMuted: Boolean = false,
    /** Video resize mode name (see [VideoPresentationMode]). */
    val videoPresentationMode: String = VideoPresentationMode.ORIGINAL.name,
    /** Last update time (UTC ms) per EPG source key. */
    val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
    val epgAutoUpdateEnabled: Boolean = false,
    val epgAutoUpdateTimeLocal: String = "04:00",
    val epgAutoUpdateIntervalHours: Int = 24,
    val epgDownloadOnLaunch: Boolean = false,
    val epgLastAutoUpdateUtc: Long? = null,
    /** EPG retention window: days kept in the past. */
    val epgRetentionDaysPast: Int = 1,
    /** EPG retention window: days kept in the future. */
    val epgRetentionDaysFuture: Int = 7,
    val favouriteChannels: List<ChannelBookmarkSnapshot> = emptyList(),
    val epgChannelIdOverrides: Map<String, String> = emptyMap(),
    /** Extra EPG hour offset per channel key. */
    val epgChannelTimezoneOffsets: Map<String, Double> = emptyMap(),
    /** EPG hour offset per category name. */
    val epgCategoryTimezoneOffsets: Map<String, Double> = emptyMap(),
    val epgSuggestNeverAsk: Boolean = false,
    /** Opt-in: fall back to Ralrelor EPG / metadata. */
    val omniEpgFallbackEnabled: Boolean = false,
    /** Last successful Ralrelor fetch per group key (UTC ms). */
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
    /** EPG download timeout (seconds). */
    val epgDownloadTimeoutSeconds: Int = 30,
    val playlistDownloadTimeoutSeconds: Int = 30,
    /** Seconds the player waits for playback to start. */
    val playerTimeoutSeconds: Int = 30,
    /** When buffering repeats, fall back to another live source. */
    val streamFailoverEnabled: Boolean = true,
    /** Buffer-event count before failover arms. */
    val streamFailoverBufferThreshold: Int = 3,
    /** Rolling window (seconds) for the buffer-event count. */
    val streamFailoverBufferWindowSeconds: Int = 240,
    /** Per-source load deadline (seconds) before failover jumps to the next source. */
    val streamFailoverLoadTimeoutSeconds: Int = 30,
    /** Warn when a playlist's max concurrent connections are reached. */
    val maxConnectionsWarningEnabled: Boolean = false,
    val developerMode: Boolean = false,
    val playbackInfoDisplaySeconds: Int = 86_400,
    /** HTTP `User-Agent` for Xtream requests; empty means the default. */
    val xtreamUserAgent: String = "",
    /** Optional BCP-47 tag (e.g. `en-US`, `fr`) for the default subtitle language. */
    val defaultSubtitleLanguage: String = "",
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    val licenseMacAddress: String? = null,
    val preferSoftwareDecoder: Boolean = false,
    /** Live TV engine name (see [LiveEngineOption]). */
    val liveTvEngine: String = LiveEngineOption.HW_FALLBACK.name,
    /** TV text size tier name (see [TvTextSizeTier]). */
    val tvTextSizeTier: String = TvTextSizeTier.NORMAL.name,
    /** Clock overlay on the full-screen player. */
    val tvShowClock: Boolean = false,
    /** After extended playback, return to the current live group. */
    val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean = false,
    val userPlaylists: List<UserPlaylist> = emptyList(),
    val mediaServers: List<MediaServerConnection> = emptyList(),
    val mediaFavourites: List<MediaFavourite> = emptyList(),
    val mediaItemProgress: List<MediaItemProgress> = emptyList()
)
