package com.ralrelor.tv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.AppSettingsJson
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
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

    /**
     * Waits for the account sync that the app runs a few seconds after start (the first one always
     * leaves a server revision): it saves the settings again, and the screens rebuild their lists.
     */
    fun awaitStartupSync(compose: ComposeTestRule) = compose.idleUntil(30_000) {
        runBlocking { AccountProfiles.syncRequest(app().core.settingsRepository.accountStateJson()).first > 0 }
    }

    /** A rule inside the compose rule: each test begins after [awaitStartupSync]. */
    fun startupSynced(compose: ComposeTestRule): TestRule = object : ExternalResource() {
        override fun before() = awaitStartupSync(compose)
    }
}

/** Leaves [repo] as a fresh install has it: the default settings and the account built from them. */
suspend fun freshInstall(repo: SettingsRepository) {
    val fresh = SettingsNormalizer.normalize(AppSettings())
    repo.replaceAccountState(AccountProfiles.ensure(null, AppSettingsJson.json.encodeToString(AppSettings.serializer(), fresh)), fresh)
}

/**
 * [ComposeTestRule.waitUntil] that lets the main looper run before each check: the app's coroutines
 * resume there, and under Robolectric it only runs while the test waits for idle.
 */
fun ComposeTestRule.idleUntil(timeoutMillis: Long, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); condition() }
