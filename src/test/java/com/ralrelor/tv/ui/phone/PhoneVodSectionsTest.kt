/*
 * Drives the launched app's Movies and TV Shows screens through Compose semantics, then checks the
 * outcome in the VOD ViewModels and in the stored settings. A rule chain seeds the catalogue and a
 * Jellyfin connection, launches MainActivity, then applies the startup-sync rule, so each test
 * opens on synced data. Helpers wait for a text to appear before clicking it. The ViewModels are
 * read from the activity's store to check playback state that the screen doesn't show. Each test
 * goes from section to group to title to action, then asserts on the player's URL, start position
 * or stored records.
 */
package com.ralrelor.tv.ui.phone

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.ui.vod.MoviesView
import com.ralrelor.tv.ui.vod.SeriesView
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import com.ralrelor.tv.idleUntil

/**
 * The Movies and TV Shows sections from the launched app, with an Xtream source on the IPTV
 * stand-in (its catalogue synced) and a Jellyfin stand-in connection already saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PhoneVodSectionsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    private val seeded = object : ExternalResource() {
        override fun before() {
            // Runs before the activity launches, so the app starts with this source and both
            // catalogues already stored; getOrThrow fails the test if a sync fails.
            AppTestSupport.seedXtreamSource()
            val core = AppTestSupport.app().core
            val jellyfin = AppTestSupport.standIns.jellyfin
            runBlocking {
                core.vodRepository.syncMovies("main").getOrThrow()
                core.vodRepository.syncSeries("main").getOrThrow()
                core.mediaServerRepository.connect("jellyfin", jellyfin.baseUrl(), jellyfin.userName(), jellyfin.password(), "")
                // Folded into the account document, as a settings save does, so the account sync at start keeps it.
                core.settingsRepository.save(core.settingsRepository.load())
            }
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: seeded runs first, compose then launches the activity, and the startup-sync
     * rule runs inside it, after the activity exists.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seeded).around(compose).around(AppTestSupport.startupSynced(compose))

    /**
     * onAllNodes with fetchSemanticsNodes gives an empty list while the text is absent, where a
     * single-node lookup would fail, so it can be polled until the limit.
     */
    private fun waitFor(text: String) = compose.idleUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(text: String) {
        waitFor(text)
        // Scrolls first so an item below the fold can be clicked; the text must then match a
        // single node.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun section(title: String) {
        waitFor(title)
        // Requiring a click action picks the section entry rather than other nodes showing the
        // same word.
        compose.onNode(hasText(title) and hasClickAction()).performClick()
    }

    /**
     * Getters, so each read asks the activity's ViewModelStore for this class and gets the
     * instance held there.
     */
    private val moviesVm get() = ViewModelProvider(compose.activity)[VodMoviesViewModel::class.java]
    private val seriesVm get() = ViewModelProvider(compose.activity)[VodSeriesViewModel::class.java]

    /**
     * The dispatcher is driven on the UI thread, where the screens that handle back run.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aGroupSearchedThenAMoviePlayedAndResumedFromItsSavedProgress() {
        section("Movies")
        open("Action")
        waitFor("Night Runner")
        // The top bar's search is behind the licence gate, so the grid's search is set as the bar sets it.
        compose.runOnUiThread { moviesVm.setSearch("steel") }
        // The grid reloads once typing settles; the looper's clock stands still unless moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Night Runner dropping out of the grid shows that the "steel" filter has been applied.
        compose.idleUntil(15_000) { compose.onAllNodes(hasText("Night Runner")).fetchSemanticsNodes().isEmpty() }
        open("Steel Harbour")
        open("Play")
        compose.idleUntil(15_000) { moviesVm.state.value.view is MoviesView.Player }
        val player = moviesVm.state.value.view as MoviesView.Player
        assertTrue(player.playUrl, player.playUrl.endsWith("/movie/user/pass/1002.mp4"))
        assertEquals(0L, player.startPositionMs)
        waitFor("Now playing")

        // What the player reports when it stops at 2:00 of 10:00.
        compose.runOnUiThread { moviesVm.saveProgress(player.movie, 120_000L, 600_000L) }
        back()
        // 120_000 ms is 120 s, shown as 2:00, so this entry exists only if the progress was kept.
        open("Resume from 2:00")
        compose.idleUntil(15_000) { (moviesVm.state.value.view as? MoviesView.Player)?.startPositionMs == 120_000L }
        val saved = runBlocking { AppTestSupport.app().core.settingsRepository.load() }.vodMovieProgress
        // The store keeps seconds: the 120_000 ms saved becomes positionSeconds 120 for stream
        // 1002.
        assertTrue(saved.any { it.streamId == 1002L && it.positionSeconds == 120L })
    }

    @Test
    fun aSeriesEpisodesThenOnePlayed() {
        section("TV Shows")
        open("Drama")
        open("Harbour Lights")
        waitFor("Season 2")
        open("2. The Storm")
        compose.idleUntil(15_000) { seriesVm.state.value.view is SeriesView.Player }
        val player = seriesVm.state.value.view as SeriesView.Player
        // The chosen episode's id, 50102, must also end the series play URL.
        assertEquals(50102L, player.episode.episode_id)
        assertTrue(player.playUrl, player.playUrl.endsWith("/series/user/pass/50102.mp4"))
        waitFor("Now playing")
    }

    @Test
    fun downloadingAMovieIsRefusedByItsGate() {
        section("Movies")
        open("Comedy")
        open("Oops Again")
        open("Download")
        // The gate shows the premium message instead of starting a download.
        waitFor(LicensePermissions.PREMIUM_MESSAGE)
        // Nothing is stored in the downloads table after the refusal.
        assertTrue(runBlocking { AppTestSupport.app().core.database.downloadDao().listAll() }.isEmpty())
    }

    @Test
    fun aJellyfinLibraryBrowsedThenAMoviePlayedThenBackToItsLibrary() {
        section("Movies")
        // The library row: "Movies" under its provider's label.
        val library = hasText("Movies") and hasText("Jellyfin")
        // The library row exists only once the integration groups have loaded, so scrolling waits
        // for them.
        compose.idleUntil(15_000) { moviesVm.state.value.integrationGroups.isNotEmpty() }
        // The row may sit off screen in a lazy list where it isn't composed yet, so the scrollable
        // container is scrolled to it by matcher.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(library)
        compose.onNode(library).performClick()
        open("The Paper Kite")
        open("Play")
        compose.idleUntil(15_000) { moviesVm.state.value.view is MoviesView.Player }
        val player = moviesVm.state.value.view as MoviesView.Player
        assertTrue(player.canonicalId, player.canonicalId.startsWith("jellyfin:") && player.canonicalId.endsWith(":102"))
        assertTrue(player.playUrl, player.playUrl.startsWith(AppTestSupport.standIns.jellyfin.baseUrl()))

        // Stopped, the detail is back: My List toggles there, and Back returns to the library.
        back()
        // Leaving the player returns to the item's detail view, not to the library.
        compose.idleUntil(15_000) { moviesVm.state.value.view is MoviesView.IntegrationDetail }
        open("Add to / remove from My List")
        compose.idleUntil(15_000) {
            // The favourite is stored under the item's remote id, the same 102 that ends the
            // canonical id.
            runBlocking { AppTestSupport.app().core.settingsRepository.load() }.mediaFavourites.any { it.remoteId == "102" }
        }
        back()
        // A second back leaves the detail for the library it was opened from.
        compose.idleUntil(15_000) { moviesVm.state.value.view is MoviesView.IntegrationLibrary }
    }
}
