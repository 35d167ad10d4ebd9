package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

/**
 * App settings, serialisable with kotlinx.serialization.
 */
@Serializable
data class AppSettings(
    val endpoints: List<XtreamEndpointEntry> = emptyList(),
    val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
    /** [XtreamEndpointEntry.id] last successfully loaded on startup. */
    val lastPlaylistId: String? = null,
    val proxyUrl: String = "",
    /** Letter Boxd search: `duckduckgo` or `google`. */
    val letterboxdSearchEngine: String = "duckduckgo",
    val cacheTtlSeconds: Int = 6 * 60 * 60,
    /** `server` (default) or `alphabetical` for live group + channel browsing order. */
    val groupChannelListOrder: String = "server",
    /** Loaded portal server_info—max connections (may be null before first fetch / parse failure). */
    val lastServerInfo: ServerInfo? = null,
    /**
     * Latest portal `server_info` per playlist/endpoint id (Xtream), so each playlist keeps
     * its own connection limit when you switch. [lastServerInfo] mirrors the active playlist.
     */
    val playlistServerInfo: Map<String, ServerInfo> = emptyMap(),
    /** Last channel [streamId] — one-shot resume when restoring a session (cleared after restore). */
    val lastStreamId: Long? = null,
    /** Last-selected live category id. One-shot resume on session restore. */
    val lastCategoryFilter: String = AppDefaults.LastChannelSeedDefaultCategory,
    /** Media3 live playback buffer tier. */
    val livePlaybackBufferTier: String = LivePlaybackBufferTier.Small,
    /** Media3 on-demand (movie / episode / episode-on-live-VOD) buffer tier. */
    val vodPlaybackBufferTier: String = "large",
    /** Live: seekable buffer behind the edge (minutes) + option to capture stream to disk. */
    val liveTimeshiftEnabled: Boolean = false,
    val liveDiskBufferMb: Int = 512,
    /**
     * Base folder for movie/episode offline downloads (and VOD-as-live). Blank =
     * app-private storage, cleared on uninstall. Set a public folder to keep files
     * across reinstall; over 2 GB requires All-files access.
     */
    val vodDownloadDirectory: String = "",
    /** Cloud save: PocketBase backups enabled (login in Settings). */
    val cloudSaveEnabled: Boolean = AppDefaults.CloudSaveDefaultEnabled,
    /** Upload recordings to PocketBase when a recording completes. */
    val cloudAutoUploadRecordings: Boolean = AppDefaults.CloudSaveAutoUploadRecordingsDefault,
    /** Upload VOD/movie downloads to PocketBase after they finish. */
    val cloudAutoUploadVod: Boolean = AppDefaults.CloudSaveAutoUploadVodDefault,
    /** Eviction cap per user on the PocketBase collection. */
    val cloudMaxTotalSizeMb: Int = AppDefaults.CloudSaveDefaultMaxTotalSizeMb,
    /** Cloud save: only over unmetered transports (Wi-Fi / Ethernet). */
    val cloudWifiOnly: Boolean = AppDefaults.CloudSaveDefaultWifiOnly,
    /** Retry movie/episode playback after an open/load error (manual opt-in). */
    val vodRetryOnError: Boolean = AppDefaults.LibraryVodRetryOnErrorDefault,
    /**
     * Last in-app volume scalar in **0f…1f** (matches the on-screen slider).
     */
    val playbackVolume: Float = 1f,
    val playbackMuted: Boolean = false,
    /** [VideoPresentationMode] — ZOOM / STRETCH / ORIGINAL when double-tapping. */
    val videoPresentationMode: String = VideoPresentationMode.Zoom,
    val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
    val epgAutoUpdateEnabled: Boolean = true,
    val epgAutoUpdateTimeLocal: String = "05:00",
    val epgAutoUpdateIntervalHours: Int = 8,
    val epgDownloadOnLaunch: Boolean = true,
    val epgLastAutoUpdateUtc: Long? = null,
    val epgRetentionDaysPast: Int = AppDefaults.DefaultEpgRetentionDaysPast,
    val epgRetentionDaysFuture: Int = AppDefaults.DefaultEpgRetentionDaysFuture,
    /** Channel quick-access favourites (Xtream stream ids). */
    val favouriteChannels: List<ChannelBookmarkSnapshot> = emptyList(),
    /** stream_id -> XMLTV channel id override (EPG mapping). */
    val epgChannelIdOverrides: Map<String, String> = emptyMap(),
    /** stream_id -> EPG timezone offset hours (channel-specific override). */
    val epgChannelTimezoneOffsets: Map<String, Double> = emptyMap(),
    /** category_id -> EPG timezone offset hours (category-wide default). */
    val epgCategoryTimezoneOffsets: Map<String, Double> = emptyMap(),
    /** True after "never suggest EPG mapping keywords again". */
    val epgSuggestNeverAsk: Boolean = false,
    /** Append the OmniEPG grid after the playlist EPG by fuzzy title match. */
    val omniEpgFallbackEnabled: Boolean = AppDefaults.OmniEpgFallbackEnabledDefault,
    /** stream_id -> epoch ms of the last OmniEPG _group fetch (TTL / re-search eligibility). */
    val omniEpgGroupFetchedUtc: Map<String, Long> = emptyMap(),
    /** Recently opened live channels (most recent first). */
    val recentChannels: List<RecentChannelEntry> = emptyList(),
    /** Recently opened on-demand movies (most recent first). */
    val recentMovies: List<RecentChannelEntry> = emptyList(),
    /** Recently opened series shells (most recent first). */
    val recentSeries: List<RecentChannelEntry> = emptyList(),
    /** Personal on-demand movie/series "save to list" entries. */
    val vodMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    val seriesMyList: List<ChannelBookmarkSnapshot> = emptyList(),
    /** Per (playlist, live group) grouped-view layouts — see [LiveGroupLayoutSnapshot]. */
    val liveGroupLayouts: List<LiveGroupLayoutSnapshot> = emptyList(),
    /** Per (playlist, live group) custom logo/emoji — see [GroupIconEntry]. */
    val groupIcons: List<GroupIconEntry> = emptyList(),
    /** Per (playlist, movie) resume point — see [VodMovieProgressSnapshot]. */
    val vodMovieProgress: List<VodMovieProgressSnapshot> = emptyList(),
    /** Per (playlist, series, episode) resume point — see [VodEpisodeProgressSnapshot]. */
    val vodEpisodeProgress: List<VodEpisodeProgressSnapshot> = emptyList(),
    val epgDownloadTimeoutSeconds: Int = AppDefaults.EpgDownloadTimeoutSecondsDefault,
    val playlistDownloadTimeoutSeconds: Int =
        AppDefaults.PlaylistDownloadTimeoutSecondsDefault,
    val playerTimeoutSeconds: Int = AppDefaults.PlayerTimeoutSecondsDefault,
    /** See [AppDefaults.StreamFailoverEnabledDefault]. */
    val streamFailoverEnabled: Boolean = AppDefaults.StreamFailoverEnabledDefault,
    val streamFailoverBufferThreshold: Int =
        AppDefaults.StreamFailoverBufferThresholdDefault,
    val streamFailoverBufferWindowSeconds: Int =
        AppDefaults.StreamFailoverBufferWindowSecondsDefault,
    val streamFailoverLoadTimeoutSeconds: Int =
        AppDefaults.StreamFailoverLoadTimeoutSecondsDefault,
    val maxConnectionsWarningEnabled: Boolean =
        AppDefaults.MaxConnectionsWarningEnabledDefault,
    /** See [AppDefaults.DeveloperModeDefault]. */
    val developerMode: Boolean = AppDefaults.DeveloperModeDefault,
    /** See [AppDefaults.PlaybackInfoDisplaySecondsDefault]: retention in seconds for the
     *  "show playback info" overlay after the first press fades its controls. */
    val playbackInfoDisplaySeconds: Int = AppDefaults.PlaybackInfoDisplaySecondsDefault,
    /** See [AppDefaults.XtreamUserAgentDefault]. */
    val xtreamUserAgent: String = AppDefaults.XtreamUserAgentDefault,
    /** Default subtitle language preference: "off", "auto", or ISO 639-1 code. */
    val defaultSubtitleLanguage: String = AppDefaults.DefaultSubtitleLanguageDefault,
    /** OpenSubtitles account credentials for authenticated downloads. */
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    /**
     * User MAC for licensed builds. Null until the MAC-input screen submits a valid
     * entry; once set, every load from this device reuses it (typed once).
     */
    val licenseMacAddress: String? = null,
    /** See [AppDefaults.PreferSoftwareDecoderDefault]: prefer software video decoders
     *  (Media3 extension FFmpeg/dav1d -> MediaCodec soft) on TV before hardware. */
    val preferSoftwareDecoder: Boolean = AppDefaults.PreferSoftwareDecoderDefault,
    /** Which Live TV renderer is used — see [LiveTvEngine]. */
    val liveTvEngine: String = AppDefaults.LiveTvEngineDefault,
    /**
     * Grouped live TV text size — see [TvTextSizeTier]. Controls the 2-line expanded
     * channel list, the chip row, hint pills, and EPG line in the 4-column chrome.
     */
    val tvTextSizeTier: String = TvTextSizeTierDefault,
    /**
     * Whether grouped live TV shows the live clock next to the seconds toggle —
     * see [TvShowClockDefault].
     */
    val tvShowClock: Boolean = TvShowClockDefault,
    /**
     * After extended playback elsewhere (VOD, catch-up, search), return grouped live to the
     * Live group the watched channel is actually playing in, when it differs from the browsed
     * pair. See [TvReturnToCurrentLiveGroupAfterExtendedPlaybackDefault].
     */
    val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean =
        TvReturnToCurrentLiveGroupAfterExtendedPlaybackDefault,
    /**
     * User-made playlists (TV favourites-as-playlists + phone/TV one-off external M3U
     * sessions). See [UserPlaylist].
     */
    val userPlaylists: List<UserPlaylist> = emptyList(),
    /**
     * Optional self-hosted Emby/Jellyfin connections. See [MediaServerConnection].
     */
    val mediaServers: List<MediaServerConnection> = emptyList(),
    /**
     * Per-connection favourites in each server's own native shape. See
     * [MediaFavourite].
     */
    val mediaFavourites: List<MediaFavourite> = emptyList(),
    /**
     * Per-item resume points for [mediaServers], keyed by each connection's own native
     * item id. See [MediaItemProgress].
     */
    val mediaItemProgress: List<MediaItemProgress> = emptyList(),
)
