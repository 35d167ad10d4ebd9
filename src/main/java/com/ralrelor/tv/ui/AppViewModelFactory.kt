/*
 * Creates the app's screen ViewModels by checking the requested class against a fixed chain of
 * branches. It builds the matching model with dependencies taken from the application's core
 * object. Each branch passes only the repositories or services its model needs, though the
 * settings and setup models receive the core itself. A class that matches no branch makes create
 * throw an IllegalStateException that names it.
 */
package com.ralrelor.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.ui.downloads.DownloadsViewModel
import com.ralrelor.tv.ui.live.EpgViewModel
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.mediaserver.IntegrationsViewModel
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import com.ralrelor.tv.ui.search.TvSearchViewModel
import com.ralrelor.tv.ui.settings.SettingsViewModel
import com.ralrelor.tv.ui.setup.SetupWizardViewModel
import com.ralrelor.tv.ui.storage.StorageViewModel
import com.ralrelor.tv.ui.vod.MovieDetailViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

/**
 * Holds the application so each create call can reach its core and, for the downloads model, the
 * application itself.
 */
class AppViewModelFactory(private val app: RalreLorApplication) : ViewModelProvider.Factory {

    /**
     * Casting to T is unchecked because of type erasure, but it holds because each branch builds a
     * class that its own check shows is assignable to modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val core = app.core
        // The first true branch wins. isAssignableFrom also matches when modelClass is a
        // supertype, so a request for a shared parent type gets whichever listed model comes
        // first.
        return when {
            modelClass.isAssignableFrom(LiveViewModel::class.java) -> LiveViewModel(
                core.liveRepository,
                core.settingsRepository,
                core.downloadRepository,
                core.epgRepository,
                core.channelMapRepository,
                core.omniEpgFallback,
            ) as T
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(core) as T
            modelClass.isAssignableFrom(SetupWizardViewModel::class.java) -> SetupWizardViewModel(core) as T
            modelClass.isAssignableFrom(EpgViewModel::class.java) -> EpgViewModel(
                core.epgRepository,
                core.settingsRepository,
            ) as T
            // Movies and the series model below receive the same six dependencies in the same
            // order.
            modelClass.isAssignableFrom(VodMoviesViewModel::class.java) -> VodMoviesViewModel(
                core.vodRepository,
                core.settingsRepository,
                core.opensubtitlesApi,
                core.downloadRepository,
                core.vodCategoryPreloader,
                core.mediaServerRepository,
            ) as T
            modelClass.isAssignableFrom(VodSeriesViewModel::class.java) -> VodSeriesViewModel(
                core.vodRepository,
                core.settingsRepository,
                core.opensubtitlesApi,
                core.downloadRepository,
                core.vodCategoryPreloader,
                core.mediaServerRepository,
            ) as T
            modelClass.isAssignableFrom(MovieDetailViewModel::class.java) -> MovieDetailViewModel(core.letterboxdLookup) as T
            // The only branch that also passes the application itself.
            modelClass.isAssignableFrom(DownloadsViewModel::class.java) -> DownloadsViewModel(
                app,
                core.downloadRepository,
                core.settingsRepository,
            ) as T
            modelClass.isAssignableFrom(UserPlaylistsViewModel::class.java) ->
                UserPlaylistsViewModel(
                    core.settingsRepository,
                    core.liveRepository,
                ) as T
            modelClass.isAssignableFrom(StorageViewModel::class.java) ->
                StorageViewModel(core.storageManager) as T
            modelClass.isAssignableFrom(IntegrationsViewModel::class.java) -> IntegrationsViewModel(core.mediaServerRepository) as T
            // A class that no branch up to here matches falls to the else branch and its error.
            modelClass.isAssignableFrom(TvSearchViewModel::class.java) -> TvSearchViewModel(
                core.liveRepository,
                core.vodRepository,
                core.epgRepository,
                core.settingsRepository,
            ) as T
            else -> error("Unknown ViewModel: ${modelClass.name}")
        }
    }
}
