package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.live.awaitMain
import com.ralrelor.tv.ui.live.standInEndpoint
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
class VodMoviesViewModelTest {
    companion object {
        private lateinit var iptv: IptvServer

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            pointStartupServicesAtClosedPort()
            iptv = IptvServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = iptv.close()
    }

    private val app = ApplicationProvider.getApplicationContext<RalreLorApplication>()
    /**
     * A store owned by the test and cleared after each one, so every test builds a new ViewModel.
     */
    private val store = ViewModelStore()
    private lateinit var vm: VodMoviesViewModel

    @Before
    fun setUp() {
        runBlocking {
            app.core.settingsRepository.patch {
                // The lambda ignores the old settings and returns new ones, so each test starts
                // with only this endpoint and with "pl" active.
                AppSettings(endpoints = listOf(standInEndpoint(iptv, "ep", "pl")), lastPlaylistId = "pl")
            }
            app.core.vodRepository.syncMovies("pl").getOrThrow()
        }
        vm = ViewModelProvider(store, AppViewModelFactory(app))[VodMoviesViewModel::class.java]
        vm.loadCategories()
        // awaitMain waits until categories are in and loading has stopped.
        awaitMain { vm.state.value.categories.isNotEmpty() && !vm.state.value.loading }
    }

    @After
    fun tearDown() = store.clear()

    private fun open(categoryId: Long): List<String> {
        vm.openCategory(vm.state.value.categories.first { it.category_id == categoryId })
        // Waits for the group's movies to load before their names are read.
        awaitMain { !vm.state.value.loading && vm.state.value.movies.isNotEmpty() }
        return vm.state.value.movies.map { it.name }
    }

    @Test
    fun categoriesOfEveryPlaylistWithCounts() {
        assertEquals(listOf("Action", "Comedy", "Documentary"), vm.state.value.categories.map { it.category_name })
        // Counts are kept per playlist and per category id: category 10 has two movies, 11 has two
        // and 12 has one.
        assertEquals(mapOf(10L to 2, 11L to 2, 12L to 1), vm.state.value.categoryCountsByPlaylist["pl"])
    }

    @Test
    fun openingAGroupLoadsItsFirstPageAndTotal() {
        assertEquals(listOf("Night Runner", "Steel Harbour"), open(10L))
        // The page index is zero-based, so the first page is 0, and 2 is the group's full count.
        assertEquals(listOf(0, 2), listOf(vm.state.value.page, vm.state.value.totalMovies))
    }

    @Test
    fun searchFiltersTheGroup() {
        open(11L)
        vm.setSearch("oops")
        awaitMain { vm.state.value.movies.size == 1 && !vm.state.value.loading }
        // Only Oops Again in group 11 matches "oops", and the total follows the filter.
        assertEquals(listOf("Oops Again"), vm.state.value.movies.map { it.name })
        assertEquals(1, vm.state.value.totalMovies)
    }

    @Test
    fun sortByReleaseAndByRating() {
        open(10L)
        vm.setSort(VodSort.RELEASE_DATE)
        // Release date puts Steel Harbour first and rating puts Night Runner first, so each wait
        // shows that its sort was applied.
        awaitMain { !vm.state.value.loading && vm.state.value.movies.first().name == "Steel Harbour" }
        vm.setSort(VodSort.RATING)
        awaitMain { !vm.state.value.loading && vm.state.value.movies.first().name == "Night Runner" }
        assertEquals(listOf("Night Runner", "Steel Harbour"), vm.state.value.movies.map { it.name })
    }

    @Test
    fun detailThenPlayResolvesTheMovieUrlAndAddsRecentlyPlayed() {
        open(10L)
        val movie = vm.state.value.movies.first()
        vm.openDetail(movie)
        // Opening a detail switches the view at once, with no wait.
        assertEquals(MoviesView.Detail(movie), vm.state.value.view)
        vm.play(movie, 0L)
        awaitMain { vm.state.value.view is MoviesView.Player }
        val player = vm.state.value.view as MoviesView.Player
        assertTrue(player.playUrl, player.playUrl.endsWith("/movie/user/pass/1001.mp4"))
        // Playing adds a category at the head of the list; its id appearing first shows that this
        // happened.
        awaitMain { vm.state.value.categories.first().category_id == -1000002L }
        vm.goBack()
        // Going back from the player returns to the same detail.
        assertEquals(MoviesView.Detail(movie), vm.state.value.view)
    }

    @Test
    fun progressIsSavedAndResumed() {
        open(10L)
        val movie = vm.state.value.movies.first()
        // 120_000 ms into a 6_120_000 ms movie, stored against stream 1001.
        vm.saveProgress(movie, 120_000L, 6_120_000L)
        awaitMain { vm.state.value.movieProgress[1001L] != null }
        // Stored in seconds: 120_000 ms becomes 120.
        assertEquals(120L, vm.state.value.movieProgress.getValue(1001L).positionSeconds)
        vm.resume(movie)
        awaitMain { vm.state.value.view is MoviesView.Player }
        // Resume starts the player at the saved position, in milliseconds.
        assertEquals(120_000L, (vm.state.value.view as MoviesView.Player).startPositionMs)
    }
}
