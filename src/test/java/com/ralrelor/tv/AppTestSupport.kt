package com.ralrelor.tv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlinx.coroutines.runBlocking
import stubs.StandIns

/**
 * What the app-level tests share: the stand-in servers (started once, before the app reads their
 * `ralrelor.*.url` settings) and an Xtream source in the settings. The licence stand-in refuses
 * adding sources, so tries that need one begin with it already saved.
 */
object AppTestSupport {
    val standIns: StandIns by lazy { StandIns.start() }

    fun app(): RalreLorApplication = ApplicationProvider.getApplicationContext()

    /** Saves an Xtream source on the IPTV stand-in as the active playlist, as the Playlists tab saves one. */
    fun seedXtreamSource() {
        val iptv = standIns.iptv
        runBlocking {
            app().core.settingsRepository.patch { s ->
                s.copy(
                    endpoints = listOf(
                        XtreamEndpointEntry(
                            id = "stand-in",
                            label = "Stand-in",
                            portalUrl = iptv.portalUrl(),
                            playlists = listOf(XtreamPlaylistEntry(id = "main", label = "Main", username = "user", password = "pass")),
                        ),
                    ),
                    lastPlaylistId = "main",
                )
            }
        }
    }
}

/**
 * [ComposeTestRule.waitUntil] that lets the main looper run before each check: the app's coroutines
 * resume there, and under Robolectric it only runs while the test waits for idle.
 */
fun ComposeTestRule.idleUntil(timeoutMillis: Long, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); condition() }
