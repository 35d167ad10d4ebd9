package com.ralrelor.tv.ui.search

import androidx.compose.runtime.mutableStateOf
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.ui.UiStandIns
import com.ralrelor.tv.ui.app
import com.ralrelor.tv.ui.await
import com.ralrelor.tv.ui.phone.PhoneRootSearchToggle
import com.ralrelor.tv.ui.viewModel
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvSearchViewModelTest {
    companion object {
        private lateinit var standIns: UiStandIns

        @BeforeClass
        @JvmStatic
        fun start() {
            standIns = UiStandIns()
        }

        @AfterClass
        @JvmStatic
        fun stop() = standIns.close()
    }

    @Test
    fun openingSearchIsRefusedByItsGate() {
        val active = mutableStateOf(false)
        // Invoked directly with plain state holders, so no composition is needed to reach the
        // gate.
        PhoneRootSearchToggle(app(), active, mutableStateOf("")).invoke()
        assertFalse(active.value)
        assertEquals(LicensePermissions.PREMIUM_MESSAGE, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun findsChannelsAndTheLibraryOfTheActivePlaylist() {
        val core = app().core
        runBlocking {
            // The source is saved as the active account and synced, so there are channels, movies
            // and series to search.
            core.saveEndpoints(listOf(standIns.xtreamSource("home", "home-account")), "home-account")
            core.syncPlaylists(listOf("home-account"))
        }
        val vm = viewModel<TvSearchViewModel>()

        vm.setQuery("sport")
        // Waits for searching to end with results, not just for the query to be set.
        val channels = await { vm.state.value.takeIf { !it.searching && it.channels.isNotEmpty() }?.channels }
        assertEquals(listOf("Sport One", "Sport One HD ★"), channels.map { it.name })

        vm.setQuery("harbour")
        // Checking the query too stops results left over from "sport" from being taken.
        val library = await { vm.state.value.takeIf { !it.searching && it.query == "harbour" && it.movies.isNotEmpty() } }
        assertEquals(listOf("Steel Harbour"), library.movies.map { it.name })
        assertEquals(listOf("Harbour Lights"), library.series.map { it.name })
        // No channel matches "harbour", so only library results come back.
        assertEquals(emptyList<Any>(), library.channels)
    }
}
