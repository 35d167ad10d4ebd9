/*
 * Drives VodSeriesViewModel through the app's repositories against an IPTV server started once for
 * the whole class. setUp writes settings with one endpoint "ep" on that server and playlist "pl"
 * selected, syncs that playlist's series, then builds the view model with AppViewModelFactory and
 * waits until its categories have loaded. Each test then walks the UI state: opening category 20,
 * sorting and searching, opening series 501, playing an episode and saving its progress. Loads
 * finish asynchronously, so each step waits with awaitMain for a condition on vm.state instead of
 * reading it right after the call.
 */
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
class VodSeriesViewModelTest {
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
    private val store = ViewModelStore()
    private lateinit var vm: VodSeriesViewModel

    @Before
    fun setUp() {
        // Blocking here makes the settings patch and the series sync finish before the view model
        // exists; getOrThrow turns a failed sync into a setUp failure instead of empty categories
        // in every test.
        runBlocking {
            app.core.settingsRepository.patch {
                AppSettings(endpoints = listOf(standInEndpoint(iptv, "ep", "pl")), lastPlaylistId = "pl")
            }
            app.core.vodRepository.syncSeries("pl").getOrThrow()
        }
        // The view model belongs to this test's store, which tearDown clears; JUnit makes a new
        // test instance per test, so each test starts with its own store and view model.
        vm = ViewModelProvider(store, AppViewModelFactory(app))[VodSeriesViewModel::class.java]
        vm.loadCategories()
        awaitMain { vm.state.value.categories.isNotEmpty() && !vm.state.value.loading }
    }

    @After
    fun tearDown() = store.clear()

    private fun openDrama(): List<String> {
        // first throws when category 20 is absent, so the test fails right away.
        vm.openCategory(vm.state.value.categories.first { it.category_id == 20L })
        awaitMain { !vm.state.value.loading && vm.state.value.items.isNotEmpty() }
        return vm.state.value.items.map { it.name }
    }

    private fun openHarbourLights() {
        openDrama()
        vm.openSeries(vm.state.value.items.first { it.series_id == 501L })
        awaitMain { !vm.state.value.loadingEpisodes && vm.state.value.episodes.isNotEmpty() }
    }

    @Test
    fun categoriesWithCounts() {
        assertEquals(listOf("Drama", "Kids Shows"), vm.state.value.categories.map { it.category_name })
        // Series counts by category for playlist pl: two in category 20 and one in 21.
        assertEquals(mapOf(20L to 2, 21L to 1), vm.state.value.categoryCountsByPlaylist["pl"])
    }

    @Test
    fun openingAGroupLoadsItsFirstPageAndTotal() {
        assertEquals(listOf("Harbour Lights", "City Doctors"), openDrama())
        assertEquals(listOf(0, 2), listOf(vm.state.value.page, vm.state.value.totalItems))
    }

    @Test
    fun searchAndSort() {
        openDrama()
        vm.setSort(VodSort.A_Z)
        // Waiting for the expected first title, not only for loading to be false, keeps the check
        // from reading the list before the re-sorted page arrives.
        awaitMain { !vm.state.value.loading && vm.state.value.items.first().name == "City Doctors" }
        vm.setSort(VodSort.RATING)
        awaitMain { !vm.state.value.loading && vm.state.value.items.first().name == "Harbour Lights" }
        vm.setSearch("doctor")
        awaitMain { !vm.state.value.loading && vm.state.value.items.size == 1 }
        assertEquals(listOf("City Doctors"), vm.state.value.items.map { it.name })
    }

    @Test
    fun detailListsTheEpisodes() {
        openHarbourLights()
        assertTrue(vm.state.value.view is SeriesView.Detail)
        assertEquals(listOf(50101L, 50102L, 50103L, 50201L, 50202L), vm.state.value.episodes.map { it.episode_id })
    }

    @Test
    fun playingAnEpisodeOpensThePlayerWithItsUrl() {
        openHarbourLights()
        val series = (vm.state.value.view as SeriesView.Detail).series
        vm.playEpisode(series, vm.state.value.episodes.first())
        awaitMain { vm.state.value.view is SeriesView.Player }
        val player = vm.state.value.view as SeriesView.Player
        // The URL is also the failure message, so a mismatch shows it; only its path suffix is
        // checked, which leaves out the server's address.
        assertTrue(player.playUrl, player.playUrl.endsWith("/series/user/pass/50101.mp4"))
        vm.goBack()
        assertEquals(SeriesView.Detail(series), vm.state.value.view)
    }

    @Test
    fun episodeProgressIsSavedAndResumed() {
        openHarbourLights()
        val series = (vm.state.value.view as SeriesView.Detail).series
        val episode = vm.state.value.episodes.first()
        // Times go in as milliseconds: 300_000 ms of 2_400_000 is kept as 300 positionSeconds, and
        // the next playEpisode starts the player at 300_000 ms.
        vm.saveEpisodeProgress(series, episode, 300_000L, 2_400_000L)
        awaitMain { vm.state.value.episodeProgress[50101L] != null }
        assertEquals(300L, vm.state.value.episodeProgress.getValue(50101L).positionSeconds)
        vm.playEpisode(series, episode)
        awaitMain { vm.state.value.view is SeriesView.Player }
        assertEquals(300_000L, (vm.state.value.view as SeriesView.Player).startPositionMs)
    }
}
