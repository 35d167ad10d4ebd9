/*
 * Loads movie and series category lists in the background and keeps each in an observable state
 * flow, tagged with the playlist id it was fetched for. start launches two independent IO
 * coroutines that read the last playlist id from settings, fetch the categories and cache only
 * non-empty results. Other code can push fresh lists through the publish methods, clear them
 * through the invalidate methods, and read them through the cachedFor methods. Those methods
 * return a list only when its tag matches the playlist asked for. Movie and series state never
 * affect each other.
 */
package com.ralrelor.tv.core.vod

import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VodCategoryPreloader(
    private val settingsRepository: SettingsRepository,
    private val vodRepository: VodRepository,
) {
    /**
     * Holds either null, meaning not loaded or invalidated, or a non-empty list, because every
     * writer skips or clears on an empty list.
     */
    private val _movies = MutableStateFlow<List<VodCategoryEntity>?>(null)
    val movieCategories: StateFlow<List<VodCategoryEntity>?> = _movies.asStateFlow()
    /**
     * Playlist tag of the cached movie list; a null tag can also mean the list was fetched while
     * no playlist was set.
     */
    @Volatile
    var moviePlaylistId: String? = null
        private set

    private val _series = MutableStateFlow<List<SeriesCategoryEntity>?>(null)
    val seriesCategories: StateFlow<List<SeriesCategoryEntity>?> = _series.asStateFlow()
    @Volatile
    var seriesPlaylistId: String? = null
        private set

    /**
     * Once set, later start calls return at once, and nothing resets it, so invalidating does not
     * make start fetch again.
     */
    @Volatile
    private var started = false

    fun start(scope: CoroutineScope) {
        if (started) return
        started = true
        scope.launch(Dispatchers.IO) {
            val sw = PerfLog.start("VodCategoryPreloader.movieCategories")
            runCatching {
                // The playlist id is read inside the coroutine and paired with the result, so the
                // stored tag is the id actually used for the fetch.
                val pl = settingsRepository.load().lastPlaylistId
                pl to vodRepository.listMovieCategories(pl)
            }.onSuccess { (pl, list) ->
                if (list.isNotEmpty()) { moviePlaylistId = pl; _movies.value = list }
                // Logs the count even when it is zero and nothing was cached.
                sw.stop("count=${list.size}")
            }.onFailure { sw.stop("error=${it.message}") }
        }
        // Runs in its own coroutine with its own runCatching, so a movie failure does not stop the
        // series load.
        scope.launch(Dispatchers.IO) {
            val sw = PerfLog.start("VodCategoryPreloader.seriesCategories")
            runCatching {
                val pl = settingsRepository.load().lastPlaylistId
                pl to vodRepository.listSeriesCategories(pl)
            }.onSuccess { (pl, list) ->
                if (list.isNotEmpty()) { seriesPlaylistId = pl; _series.value = list }
                sw.stop("count=${list.size}")
            }.onFailure { sw.stop("error=${it.message}") }
        }
    }

    /** Drop the cached movie categories so the next reader re-fetches them. */
    fun invalidateMovies() { moviePlaylistId = null; _movies.value = null }

    /** Series counterpart of [invalidateMovies]. */
    fun invalidateSeries() { seriesPlaylistId = null; _series.value = null }

    /** Post a freshly-fetched movie-category list for [playlistId]. An empty list
     *  calls [invalidateMovies] rather than caching it. */
    fun publishMovies(playlistId: String?, cats: List<VodCategoryEntity>) {
        // Clearing instead of caching an empty list keeps cachedMoviesFor from returning a list
        // with no entries.
        if (cats.isEmpty()) { invalidateMovies(); return }
        moviePlaylistId = playlistId; _movies.value = cats
    }

    /** Series counterpart of [publishMovies]. */
    fun publishSeries(playlistId: String?, cats: List<SeriesCategoryEntity>) {
        if (cats.isEmpty()) { invalidateSeries(); return }
        seriesPlaylistId = playlistId; _series.value = cats
    }

    /** Returns the cached movie categories only when they were fetched for [playlistId];
     *  null if nothing is cached or the cache belongs to another playlist. */
    fun cachedMoviesFor(playlistId: String?): List<VodCategoryEntity>? {
        val cached = _movies.value ?: return null
        // Empty lists are treated as missing.
        if (cached.isEmpty()) return null
        // A list tagged "A" and asked for with "B" gives null; a null tag matches a null request.
        return if (moviePlaylistId == playlistId) cached else null
    }

    /** Series counterpart of [cachedMoviesFor]. */
    fun cachedSeriesFor(playlistId: String?): List<SeriesCategoryEntity>? {
        val cached = _series.value ?: return null
        // Same empty-means-missing rule as the movie cache.
        if (cached.isEmpty()) return null
        return if (seriesPlaylistId == playlistId) cached else null
    }
}
