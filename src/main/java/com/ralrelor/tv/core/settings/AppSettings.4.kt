package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerConnection
import kotlinx.serialization.Serializable

@Serializable
public data class AppSettings(
  public val endpoints: List<XtreamEndpointEntry> = listOf(XtreamEndpointEntry()),
  /** Additional custom EPG sources. */
  public val epgCustomSources: List<EpgCustomSourceEntry> = emptyList(),
  public val lastPlaylistId: String = "default",
  /** Outbound HTTP proxy. Blank = none. */
  public val proxyUrl: String = "",
  /** Search engine used for Letterboxd lookups. */
  public val letterboxdSearchEngine: String = "duckduckgo",
  /** Metadata cache freshness TTL in seconds. */
  public val cacheTtlSeconds: Int = 300,
  /** Live browser channel sort mode. */
  public val groupChannelListOrder: String = "server",
  public val lastServerInfo: ServerInfo? = null,
  /** Per-playlist server metadata. */
  public val playlistServerInfo: Map<String, ServerInfo> = emptyMap(),
  /** Last live stream the user tuned. */
  public val lastStreamId: Long? = null,
  /** Live category bar selection. */
  public val lastCategoryFilter: String = "all",
  /** Tiered live buffer: small/medium/large. */
  public val livePlaybackBufferTier: String = "small",
  public val vodPlaybackBufferTier: String = "small",
  public val liveTimeshiftEnabled: Boolean = true,
  public val liveDiskBufferMb: Int = 100,
  /** Directory for VOD downloads; blank = default location. */
  public val vodDownloadDirectory: String = "",
  /** Master switch for all cloud save features (disabled by default). */
  public val cloudSaveEnabled: Boolean = false,
  /** Auto-upload completed recordings to configured cloud folders. */
  public val cloudAutoUploadRecordings: Boolean = false,
  /** Auto-upload completed VOD downloads to configured cloud folders. */
  public val cloudAutoUploadVod: Boolean = false,
  /** Max total cloud storage in MB. Default 5 GB. */
  public val cloudMaxTotalSizeMb: Int = 5120,
  /** Only upload to cloud when on WiFi. */
  public val cloudWifiOnly: Boolean = true,
  public val vodRetryOnError: Boolean = true,
  /** Persisted audio output volume, where 1.0 is unity. Defaults to 1.0. */
  public val playbackVolume: Float = 1f,
  public val playbackMuted: Boolean = false,
  /** Stable id for [VideoPresentationMode] — fit vs fill picture. */
  public val videoPresentationMode: String = VideoPresentationMode.FIT.storageId,
  /** epgSource id → epoch ms of last successful update. */
  public val epgSourceLastUpdated: Map<String, Long> = emptyMap(),
  /** Global on/off for scheduled EPG updates. */
  public val epgAutoUpdateEnabled: Boolean = true,
  /** `HH:mm` local wall time. */
  public val epgAutoUpdateTimeLocal: String = "02:00",
  public val epgAutoUpdateIntervalHours: Int = 12,
  public val epgDownloadOnLaunch: Boolean = true,
  public val epgLastAutoUpdateUtc: Long? = null,
  /** Guide archive days kept before today. */
  public val epgRetentionDaysPast: Int = 1,
  /** Guide future horizon days ahead. */
  public val epgRetentionDaysFuture: Int = 7,

  public val favouriteChannels: List<ChannelBookmarkSnapshot> = emptyList(),
  /** Confirmed EPG channel id overrides. */
  public val epgChannelIdOverrides: Map<String, String> = emptyMap(),
  /** Confirmed per-channel timezone offsets in hours. */
  public val epgChannelTimezoneOffsets: Map<String, Double> = emptyMap(),
  /** Category-level timezone offsets in hours. */
  public val epgCategoryTimezoneOffsets: Map<String, Double> = emptyMap(),
  /** User chose "Never ask". */
  public val epgSuggestNeverAsk: Boolean = false,
  /** OmniEpg fallback. Default ON. */
  public val omniEpgFallbackEnabled: Boolean = true,
  /** Per-group epoch ms of last successful OmniEpg pull. */
  public val omniEpgGroupFetchedUtc: Map<String, Long> = emptyMap(),
  /** Recently watched live channels. */
  public val recentChannels: List<RecentChannelEntry> = emptyList(),
  public val recentMovies: List<RecentChannelEntry> = emptyList(),
  /** Series-only recent list. */
  public val recentSeries: List<RecentChannelEntry> = emptyList(),
  public val vodMyList: List<ChannelBookmarkSnapshot> = emptyList(),
  /** Series My List (parallel to [vodMyList]). */
  public val seriesMyList: List<ChannelBookmarkSnapshot> = emptyList(),
  /** Manual multi-grid layouts of live streams. */
  public val liveGroupLayouts: List<LiveGroupLayoutSnapshot> = emptyList(),
  /** Manual group → icon overrides. */
  public val groupIcons: List<GroupIconEntry> = emptyList(),
  /** Per-movie VOD resume progress. */
  public val vodMovieProgress: List<VodMovieProgressSnapshot> = emptyList(),
  /** Per-episode VOD resume progress. */
  public val vodEpisodeProgress: List<VodEpisodeProgressSnapshot> = emptyList(),
  /** Download and player timeouts in seconds. */
  public val epgDownloadTimeoutSeconds: Int = 120,
  public val playlistDownloadTimeoutSeconds: Int = 120,
  public val playerTimeoutSeconds: Int = 30,
  /** Stream failover monitor. */
  public val streamFailoverEnabled: Boolean = true,
  /** Rebuffering events before failover. */
  public val streamFailoverBufferThreshold: Int = 3,
  /** Rolling window for [streamFailoverBufferThreshold]. */
  public val streamFailoverBufferWindowSeconds: Int = 120,
  /** Load timeout before failover. */
  public val streamFailoverLoadTimeoutSeconds: Int = 5,
  /** Warn when the server reports max connections. Default on. */
  public val maxConnectionsWarningEnabled: Boolean = true,
  /** Developer diagnostics. Default off. */
  public val developerMode: Boolean = false,
  /**
   * Player playback info overlay display duration in seconds.
   * Default: 10 seconds.
   */
  public val playbackInfoDisplaySeconds: Int = 10,
  /** Optional User-Agent for Xtream calls. Blank = default. */
  public val xtreamUserAgent: String = "",
  /** Default subtitle language for new streams. Empty string = disabled. */
  public val defaultSubtitleLanguage: String = "",
  /** OpenSubtitles credentials (optional). Leave blank to disable that provider. */
  public val opensubtitlesUsername: String = "",
  public val opensubtitlesPassword: String = "",
  /** Device address used for licence binding. Null until set. */
  public val licenseMacAddress: String? = null,
  /** When true, prefer software decoding. */
  public val preferSoftwareDecoder: Boolean = false,
  /** Stable id for [LiveTvEngine]. */
  public val liveTvEngine: String = LiveTvEngine.LIBVLC.storageId,
  /** TV-only text scale. Default is [TvTextSizeTier.LARGE]. */
  public val tvTextSizeTier: String = TvTextSizeTier.LARGE.storageId,
  /** When true, show a clock on TV. Default off. */
  public val tvShowClock: Boolean = false,
  /**
   * When true (default), after extended TV playback the live channel list returns to the
   * stream's current group.
   */
  public val tvReturnToCurrentLiveGroupAfterExtendedPlayback: Boolean = true,
  /** Persisted user-created playlists. */
  public val userPlaylists: List<UserPlaylist> = emptyList(),
  /** Media server connections. */
  public val mediaServers: List<MediaServerConnection> = emptyList(),
  /** Media server favourites. */
  public val mediaFavourites: List<MediaFavourite> = emptyList(),
  /** Media item playback progress. */
  public val mediaItemProgress: List<MediaItemProgress> = emptyList(),
)
