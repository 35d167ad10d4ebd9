/*
 * Drives LiveViewModel against a local IptvServer synced into one playlist. It checks group and
 * channel listing, playlist switching, playback, EPG offsets and the premium gating of layout
 * edits. Every test starts from settings replaced by setUp, a fresh sync, and a ViewModel from a
 * per-test ViewModelStore. Gated calls are checked through the denied list, fed by a collector of
 * LicensePermissions.denied. The effect those calls would have is then made by writing a
 * LiveGroupLayoutSnapshot straight into settings with saveLayout. Waits use awaitMain, which runs
 * the main looper until a condition on state holds.
 */
package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.ChannelOrderEntry
import com.ralrelor.tv.core.settings.CopiedChannelEntry
import com.ralrelor.tv.core.settings.HiddenCategoryEntry
import com.ralrelor.tv.core.settings.HiddenChannelEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import com.ralrelor.tv.ui.AppViewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
class LiveViewModelTest {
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
     * Per-test store; tearDown clears it, ending the LiveViewModel.
     */
    private val store = ViewModelStore()
    private lateinit var vm: LiveViewModel
    /**
     * Messages from LicensePermissions.denied seen during this test, in order.
     */
    private val denied = mutableListOf<String>()
    private lateinit var deniedJob: Job

    @Before
    fun setUp() {
        runBlocking {
            app.core.settingsRepository.patch {
                // Replaces all settings with one endpoint "ep" holding playlist "pl", and selects
                // "pl".
                AppSettings(endpoints = listOf(standInEndpoint(iptv, "ep", "pl")), lastPlaylistId = "pl")
            }
            // getOrThrow fails setUp if the sync failed, before any ViewModel exists.
            app.core.liveRepository.syncLive("pl").getOrThrow()
        }
        // Dispatchers.Unconfined runs the collector in the emitting thread, and the tests check
        // denied straight after gated calls with no wait.
        deniedJob = CoroutineScope(Dispatchers.Unconfined).launch { LicensePermissions.denied.collect { denied += it } }
        vm = ViewModelProvider(store, AppViewModelFactory(app))[LiveViewModel::class.java]
        // Every test starts once the first category list has loaded.
        awaitMain { vm.state.value.categories.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Stops the denied collector so it does not keep running past this test.
        deniedJob.cancel()
        store.clear()
    }

    private fun names() = vm.state.value.streams.map { it.name }

    private fun openGroup(categoryId: Long): List<String> {
        vm.selectCategory(categoryId)
        // The selected id is checked too, so a list still showing the previous group is not
        // returned.
        awaitMain { !vm.state.value.loadingStreams && vm.state.value.selectedCategoryId == categoryId }
        return names()
    }

    /**
     * Looks the stream up in library "ep"; the !! fails if it is absent.
     */
    private fun stream(id: Long): LiveStreamEntity =
        runBlocking { app.core.liveRepository.getStreamByLibrary("ep", id)!! }

    private fun saveLayout(layout: LiveGroupLayoutSnapshot) {
        // Replaces any saved layouts with this one, bypassing the gated ViewModel calls.
        runBlocking { app.core.settingsRepository.patch { it.copy(liveGroupLayouts = listOf(layout)) } }
        // refreshLists makes the ViewModel read settings again; the wait covers that reload.
        vm.refreshLists()
        awaitMain { !vm.state.value.loading }
    }

    @Test
    fun syncThenGroupsAndTheirChannels() {
        vm.sync()
        // The sync result is reported in state.error even when it succeeds.
        awaitMain { vm.state.value.error?.startsWith("Synced") == true }
        assertEquals("Synced 7 channel(s).", vm.state.value.error)
        assertEquals(listOf("News", "Sports", "Kids"), vm.state.value.categories.map { it.category_name })
        // Group 1 is News; its channels 101 and 102 are Daily News and Info Channel.
        assertEquals(listOf("Daily News", "Info Channel"), openGroup(1L))
    }

    @Test
    fun selectPlaylistAndAnotherPlaylistsGroup() {
        runBlocking {
            app.core.settingsRepository.patch {
                // A second endpoint with its own playlist, synced so that two playlists have
                // categories.
                it.copy(endpoints = listOf(standInEndpoint(iptv, "ep", "pl"), standInEndpoint(iptv, "ep2", "pl2")))
            }
            app.core.liveRepository.syncLive("pl2").getOrThrow()
        }
        vm.selectPlaylist("pl2")
        awaitMain { vm.state.value.selectedPlaylistId == "pl2" && !vm.state.value.loading && vm.state.value.categoriesByPlaylist.size == 2 }
        // selectPlaylist saves its choice as lastPlaylistId.
        assertEquals("pl2", runBlocking { app.core.settingsRepository.load().lastPlaylistId })
        assertEquals("ep2", vm.state.value.categories.first().library_id)

        // Picking a group of another playlist also switches the selection back to "pl", seen
        // through the saved lastPlaylistId.
        vm.selectPlaylistCategory("pl", 2L)
        awaitMain { !vm.state.value.loadingStreams && runBlocking { app.core.settingsRepository.load().lastPlaylistId } == "pl" }
        assertEquals(listOf("Sport One", "Arena TV", "Sport One HD \u2605"), names())
        assertEquals("pl", vm.state.value.selectedPlaylistId)
    }

    @Test
    fun playResolvesTheLiveUrlAndAddsRecentlyPlayed() {
        vm.play(stream(101L))
        awaitMain { vm.state.value.playUrl != null }
        assertTrue(vm.state.value.playUrl!!, vm.state.value.playUrl!!.endsWith("/live/user/pass/101.ts"))
        // Now playing is stream 101, and playEpoch is 1 after this first play.
        assertEquals(listOf(101L, 1L), listOf(vm.state.value.nowPlayingStreamId, vm.state.value.playEpoch))
        // After playing, a group with id -1000001 comes first and lists only the channel just
        // played.
        awaitMain { vm.state.value.categories.first().category_id == -1000001L }
        assertEquals(listOf("Daily News"), openGroup(-1000001L))
    }

    @Test
    fun hidingIsGatedAndUnhideShowsTheSavedHiddenGroupAndChannelAgain() {
        vm.hideCategory(vm.state.value.categories.first { it.category_id == 2L })
        vm.hideChannel(stream(102L), "News")
        // Each of the two hide calls is refused with PREMIUM_MESSAGE, so denied holds two entries.
        assertEquals(listOf(LicensePermissions.PREMIUM_MESSAGE, LicensePermissions.PREMIUM_MESSAGE), denied)

        // Hiding group 2 (Sports) and channel 102 in group 1 leaves the groups News and Kids, with
        // only Daily News in group 1.
        saveLayout(
            LiveGroupLayoutSnapshot(
                playlistId = "pl",
                libraryId = "ep",
                hiddenCategories = listOf(HiddenCategoryEntry(2L, "Sports")),
                hiddenChannels = listOf(HiddenChannelEntry(1L, "News", 102L, "Info Channel")),
            ),
        )
        assertEquals(listOf("News", "Kids"), vm.state.value.categories.map { it.category_name })
        assertEquals(listOf("Daily News"), openGroup(1L))

        // Unhiding is not gated: both calls change the saved layout.
        vm.unhideCategory(2L)
        awaitMain { vm.state.value.categories.size == 3 }
        vm.unhideChannel(1L, 102L)
        awaitMain { runBlocking { app.core.settingsRepository.load() }.liveGroupLayouts.single().hiddenChannels.isEmpty() }
        assertEquals(listOf("Daily News", "Info Channel"), openGroup(1L))
    }

    @Test
    fun reorderIsGatedAndASavedOrderSortsGroupsAndChannels() {
        vm.setCategoryOrder(listOf(3L, 1L, 2L))
        vm.setChannelOrder(1L, listOf(102L, 101L))
        // Both reorder calls are refused, giving two denials.
        assertEquals(2, denied.size)

        // Group order 3, 1, 2 maps to Kids, News, Sports; channel order 102, 101 puts Info Channel
        // before Daily News.
        saveLayout(
            LiveGroupLayoutSnapshot(
                playlistId = "pl",
                libraryId = "ep",
                categoryOrder = listOf(3L, 1L, 2L),
                channelOrders = listOf(ChannelOrderEntry(1L, listOf(102L, 101L))),
            ),
        )
        assertEquals(listOf("Kids", "News", "Sports"), vm.state.value.categories.map { it.category_name })
        assertEquals(listOf("Info Channel", "Daily News"), openGroup(1L))
    }

    @Test
    fun copyToGroupIsGatedAndASavedCopyShowsUntilRemoved() {
        vm.copyChannelToGroup(stream(201L), vm.state.value.categories.first { it.category_id == 3L })
        // The copy is refused; the same copy is then saved directly as a layout below.
        assertEquals(listOf(LicensePermissions.PREMIUM_MESSAGE), denied)

        saveLayout(
            LiveGroupLayoutSnapshot(
                playlistId = "pl",
                libraryId = "ep",
                copiedChannels = listOf(CopiedChannelEntry(3L, "Kids", 201L, "Sport One")),
            ),
        )
        // Copied channel 201 (Sport One) is listed after group 3's own two channels.
        assertEquals(listOf("Cartoon Time", "Learn and Play", "Sport One"), openGroup(3L))

        // Removing a copy is not gated, and it clears the copy from the saved layout.
        vm.removeCopiedChannel(3L, 201L)
        awaitMain { runBlocking { app.core.settingsRepository.load() }.liveGroupLayouts.single().copiedChannels.isEmpty() }
        assertEquals(listOf("Cartoon Time", "Learn and Play"), openGroup(3L))
    }

    @Test
    fun epgOffsetsPerChannelAndPerGroup() {
        // Counts completed offset saves; each callback adds one.
        var applied = 0
        vm.setChannelEpgOffset(stream(101L), 2.5) { applied++ }
        awaitMain { applied == 1 }
        vm.setCategoryEpgOffset("ep", "pl", 1L, -1.0) { applied++ }
        awaitMain { applied == 2 }

        val offsets = mutableMapOf<Long, Double>()
        vm.resolveChannelEpgOffset(stream(101L)) { offsets[101L] = it }
        vm.resolveChannelEpgOffset(stream(102L)) { offsets[102L] = it }
        vm.resolveCategoryEpgOffset("ep", "pl", 1L) { offsets[1L] = it }
        awaitMain { offsets.size == 3 }
        // 101 keeps its own 2.5; 102 has no offset of its own and takes group 1's -1.0; the group
        // itself resolves to -1.0.
        assertEquals(mapOf(101L to 2.5, 102L to -1.0, 1L to -1.0), offsets)
    }

    @Test
    fun catchUpIsGatedWithoutTheLicence() {
        val now = System.currentTimeMillis() / 1000
        // A catch-up window running from an hour ago to half an hour ago.
        vm.playCatchup(stream(101L), now - 3600, now - 1800, "Morning Headlines")
        // One main-looper pass, so any work posted by the call runs before the checks.
        awaitMain { true }
        assertEquals(listOf(LicensePermissions.PREMIUM_MESSAGE), denied)
        assertNull(vm.state.value.playUrl)
    }

    @Test
    fun recordingIsGatedAndAReminderIsQueued() {
        val now = System.currentTimeMillis() / 1000
        var recording: Result<String>? = null
        // Recording window from 10 to 40 minutes ahead, in epoch seconds.
        vm.scheduleRecording(stream(101L), "World Report", "dailynews.stand", now + 600, now + 2400, false) { recording = it }
        assertEquals(listOf(LicensePermissions.PREMIUM_MESSAGE), denied)

        var reminder: Result<String>? = null
        vm.addReminder(stream(101L), "World Report", "dailynews.stand", now + 600, now + 2400) { reminder = it }
        awaitMain { reminder != null }
        assertEquals("Reminder set", reminder!!.getOrThrow())
        // The recording callback was never called; the refusal shows only in denied.
        assertNull(recording)
        // single() expects exactly one reminder row in the database.
        val row = runBlocking { app.core.database.downloadDao().listAll() }.single { it.kind == "reminder" }
        assertEquals(listOf("reminder", "scheduled", 101L, now + 600), listOf(row.kind, row.status, row.stream_id, row.schedule_start_utc))
    }
}
