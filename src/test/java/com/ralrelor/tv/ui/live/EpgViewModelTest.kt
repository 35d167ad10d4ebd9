/*
 * Checks EpgViewModel's channel detail against a local IptvServer. After a live sync and an EPG
 * refresh, loading channel 101 gives its guide id, two past entries and twelve upcoming ones. Once
 * LiveViewModel saves a channel-id override, the same load reads the other channel's guide
 * instead. Both ViewModels come from one ViewModelProvider over a per-test ViewModelStore, cleared
 * in tearDown. Waits go through awaitMain, which runs the main looper until the condition holds.
 */
package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import com.ralrelor.tv.ui.AppViewModelFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IptvServer

@RunWith(RobolectricTestRunner::class)
class EpgViewModelTest {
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
     * Fresh store per test instance; clear() ends the ViewModels built from it.
     */
    private val store = ViewModelStore()

    @After
    fun tearDown() = store.clear()

    @Test
    fun channelDetailFollowsTheGuideAndTheChannelIdOverride() {
        val stream = runBlocking {
            app.core.settingsRepository.patch {
                // The lambda ignores the current settings and returns a new AppSettings, so every
                // other setting falls back to its default.
                AppSettings(endpoints = listOf(standInEndpoint(iptv, "ep", "pl")), lastPlaylistId = "pl")
            }
            app.core.liveRepository.syncLive("pl").getOrThrow()
            // single() expects exactly one EPG source, and it must have refreshed without error.
            assertTrue(app.core.epgRepository.refreshAll().single().ok)
            // Stream 101 of library "ep"; the !! fails the test if the sync did not store it.
            app.core.liveRepository.getStreamByLibrary("ep", 101L)!!
        }
        val provider = ViewModelProvider(store, AppViewModelFactory(app))
        val epg = provider[EpgViewModel::class.java]

        epg.loadForChannel(stream)
        // Waits for both a resolved id and loading off, so the lists read next come from the
        // finished load.
        awaitMain { epg.channelDetail.value.effectiveEpgChannelId != null && !epg.channelDetail.value.loading }
        val detail = epg.channelDetail.value
        assertEquals("dailynews.stand", detail.effectiveEpgChannelId)
        // Both sizes are compared as one pair, so a failure shows them together.
        assertEquals(listOf(2, 12), listOf(detail.past.size, detail.upcoming.size))
        assertTrue(detail.upcoming.all { it.channel_id == "dailynews.stand" })

        // The override picked in the Change-channel-id dialog is the one the guide reads.
        var applied = false
        // The callback sets applied once the override is saved; the next load waits for that.
        provider[LiveViewModel::class.java].setEpgChannelIdOverride(stream, "info.stand") { applied = true }
        awaitMain { applied }
        epg.loadForChannel(stream)
        awaitMain { epg.channelDetail.value.effectiveEpgChannelId == "info.stand" && !epg.channelDetail.value.loading }
        assertTrue(epg.channelDetail.value.upcoming.isNotEmpty())
        assertTrue(epg.channelDetail.value.upcoming.all { it.channel_id == "info.stand" })
    }
}
