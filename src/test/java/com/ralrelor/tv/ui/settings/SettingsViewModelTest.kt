/*
 * Exercises SettingsViewModel over sources written straight to the store: the licence gate on
 * adding a source, save-and-sync of an existing one, per-account connection tests and the EPG
 * save. settingsWith stores one Xtream source per id and makes the first one's account active. It
 * then waits until the ViewModel lists exactly those ids, in that order, before a test acts.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.ui.UiStandIns
import com.ralrelor.tv.ui.app
import com.ralrelor.tv.ui.await
import com.ralrelor.tv.ui.viewModel
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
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

    private val core get() = app().core

    /** Stores the sources as the app keeps them, then opens the settings screen's ViewModel on them. */
    private fun settingsWith(vararg endpointIds: String): SettingsViewModel {
        runBlocking {
            // Each id gets the account "<id>-account"; first() means at least one id is required.
            core.saveEndpoints(endpointIds.map { standIns.xtreamSource(it, "$it-account") }, "${endpointIds.first()}-account")
        }
        val vm = viewModel<SettingsViewModel>()
        // ensureLoaded starts the load; the wait holds until the listed ids equal the saved ones
        // in order.
        vm.ensureLoaded()
        await { vm.state.value.endpoints.takeIf { list -> list.map { it.id } == endpointIds.toList() } }
        return vm
    }

    @Test
    fun addingAnXtreamSourceIsRefusedByTheLicenceGate() {
        val vm = settingsWith("home")
        // An empty string comes back when the add is refused, and the list keeps only home.
        assertEquals("", vm.addEndpoint(PlaylistType.XTREAM))
        assertEquals(listOf("home"), vm.state.value.endpoints.map { it.id })
    }

    @Test
    fun savesAndSyncsASourceAlreadyInTheSettings() {
        val vm = settingsWith("home")
        var closed = false
        vm.savePlaylistsAndSync(onDone = { closed = true }, endpointId = "home")
        // Waits for the done callback and for busy to clear, then reads the message.
        val message = await { vm.state.value.takeIf { closed && !it.busy }?.message }
        assertTrue(message, message.startsWith("Synced 7 channels"))
        // The seven channels named in the message are the ones stored for home-account.
        assertEquals(7, runBlocking { core.liveRepository.listStreams("home-account", null) }.size)
        assertEquals("home-account", runBlocking { core.settingsRepository.load() }.lastPlaylistId)
    }

    @Test
    fun testsEachAccountOnItsOwnCard() {
        val vm = settingsWith("home")
        vm.testConnection("home", "home-account")
        // Results are keyed by account id, so each card reads its own entry.
        val ok = await { vm.state.value.connectionTests["home-account"]?.takeIf { !it.testing } }
        assertTrue(ok.message, ok.ok)

        // The wrong password makes this account's test fail; the store is written directly, so
        // reloadFromStore is needed for the ViewModel to see it.
        runBlocking { core.saveEndpoints(listOf(standIns.xtreamSource("away", "away-account", password = "wrong")), "away-account") }
        vm.reloadFromStore()
        await { vm.state.value.endpoints.takeIf { list -> list.map { it.id } == listOf("away") } }
        vm.testConnection("away", "away-account")
        val refused = await { vm.state.value.connectionTests["away-account"]?.takeIf { !it.testing } }
        assertFalse(refused.ok)
        // The first card keeps its own result.
        assertTrue(vm.state.value.connectionTests.getValue("home-account").ok)
    }

    @Test
    fun savingTheEpgSettingsKeepsEveryEndpoint() {
        val vm = settingsWith("first", "second")
        // The EPG address and a three-day future retention are edited in state, then saved without
        // a refresh.
        vm.updateEndpointEpgUrl(standIns.iptv.epgUrl())
        vm.updateRetentionFuture(3)
        vm.saveEpgSettings(refresh = false)
        await { vm.state.value.message?.takeIf { it == "EPG settings saved." } }

        val stored = runBlocking { core.settingsRepository.load() }
        // Both endpoints survive the save, and the EPG address lands on the first.
        assertEquals(listOf("first", "second"), stored.endpoints.map { it.id })
        assertEquals(standIns.iptv.epgUrl(), stored.endpoints.first().epgUrl)
        assertEquals(3, stored.epgRetentionDaysFuture)
    }
}
