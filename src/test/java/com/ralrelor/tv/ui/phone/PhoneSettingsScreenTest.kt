/*
 * Drives each Settings tab of the launched app through Compose semantics. MainActivity is started
 * with ActivityScenario instead of a compose activity rule, so each test can store its settings
 * first and restart the activity when it needs to. launchOn seeds the source, saves any extra
 * settings, launches, waits for the start-up sync and then opens a tab; close() shuts the scenario
 * after each test. Results are checked on screen and also by reading the settings repository or
 * the database directly.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.core.license.LicenseGate
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.license.LicenseReason
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.HiddenCategoryEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.ui.settings.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.ralrelor.tv.idleUntil

/** The Settings screen from the launched app, with an Xtream source on the IPTV stand-in already saved. */
@RunWith(RobolectricTestRunner::class)
class PhoneSettingsScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until launchOn sets it; the restart test replaces it with a new scenario.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val core get() = AppTestSupport.app().core

    /** Saves the source (and [more]) as the app would have them, then starts the app on the Settings [tab]. */
    private fun launchOn(tab: String, more: (AppSettings) -> AppSettings = { it }) {
        AppTestSupport.seedXtreamSource()
        // No guide download at start: the tests start their own.
        // save() also keeps them in the account, which the app's start-up account sync reloads.
        runBlocking { core.settingsRepository.run { save(more(load().copy(epgDownloadOnLaunch = false))) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The wait comes before any tap, since that sync reloads the saved settings.
        AppTestSupport.awaitStartupSync(compose)
        waitFor("Settings")
        // The navigation entry is matched with a click action, because the Settings text also
        // appears elsewhere.
        compose.onNode(hasText("Settings") and hasClickAction()).performClick()
        tap(tab)
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 20_000) = compose.idleUntil(timeout) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String, index: Int = 0) = tap(hasText(text) and hasClickAction(), index)

    private fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        // Waits until there are more than index matches, so index 2 needs at least three nodes on
        // screen.
        compose.idleUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        val node = compose.onAllNodes(matcher)[index]
        // Tabs and tab content scroll; dialog buttons don't.
        runCatching { node.performScrollTo() }
        // The tab content may still shift as it loads: click the node itself, not a screen point.
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The field is found by its current text or label together with a set-text action;
     * performTextReplacement replaces the whole content, not just appends to it.
     */
    private fun type(fieldText: String, value: String) {
        val field = hasSetTextAction() and hasText(fieldText)
        compose.idleUntil(20_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performScrollTo().performTextReplacement(value)
    }

    private fun settings() = runBlocking { core.settingsRepository.load() }

    @Test
    fun addingASourceIsRefusedByTheLicence() {
        launchOn("Playlists")
        tap("Add Xtream Codes")
        waitFor(LicensePermissions.PREMIUM_MESSAGE)
        // Only the seeded source remains, so the refusal stored nothing.
        assertEquals(1, settings().endpoints.size)
    }

    @Test
    fun anExistingSourceIsEditedTestedAndSynced() {
        launchOn("Playlists")
        type("Stand-in", "Edited stand-in")
        tap("Test connection")
        waitFor("Connected (HTTP 200)", substring = true)
        tap("Save and sync")
        waitFor("Synced ", substring = true, timeout = 60_000)
        // A sync that reports zero channels fails the test even though the "Synced " text showed
        // up.
        compose.onNode(hasText("Synced 0 channels", substring = true)).assertDoesNotExist()
        assertEquals("Edited stand-in", settings().endpoints.single().label)
    }

    @Test
    fun anEpgSourceIsRefreshed() {
        launchOn("EPG")
        tap("Refresh now")
        waitFor("EPG refreshed: 1/1 feed(s)", substring = true, timeout = 60_000)
        waitFor("Stand-in: ", substring = true)
        // The refresh's time is stored under the key of the seeded source's feed.
        assertTrue(settings().epgSourceLastUpdated.containsKey("endpoint:stand-in:main"))
    }

    @Test
    fun aPlayerSettingIsSavedAndReadBackAfterARestart() {
        launchOn("Player")
        type("Xtream user agent", "StandIn-Agent/1.0")
        tap("Save")
        waitFor("Saved.")
        // Closing destroys the activity, so the value read after the new launch comes from storage
        // and not from screen state.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Settings")
        compose.onNode(hasText("Settings") and hasClickAction()).performClick()
        tap("Player")
        waitFor("StandIn-Agent/1.0")
        assertEquals("StandIn-Agent/1.0", settings().xtreamUserAgent)
    }

    @Test
    fun aUserPlaylistIsCreatedAndAnItemRemoved() {
        val items = listOf(
            UserPlaylistItem("live", "main", "stand-in", 101, "Daily News"),
            UserPlaylistItem("live", "main", "stand-in", 102, "Info Channel"),
        )
        launchOn("Group management") {
            it.copy(userPlaylists = listOf(UserPlaylist(id = "fav", name = "Favourites", ownerAccountId = "main", items = items)))
        }
        // Creating needs the PLAYLIST permission, which the refusing licence stand-in never grants.
        type("New playlist name", "Evening")
        tap("Create playlist")
        waitFor(LicensePermissions.PREMIUM_MESSAGE)
        // Beside "fav" stand only the account's own default lists (Favourites, My List x2), all empty.
        assertTrue(settings().userPlaylists.none { it.name == "Evening" })

        waitFor("Daily News")
        tap("Remove")
        // Remove at index 0 removes the first listed item, Daily News, which leaves Info Channel.
        compose.idleUntil(20_000) { fav().items.size == 1 }
        assertEquals(listOf("Info Channel"), fav().items.map { it.name })
    }

    /**
     * Looks the list up by its id, because the default lists may share its name.
     */
    private fun fav() = settings().userPlaylists.single { it.id == "fav" }

    @Test
    fun licenceStatusReadsNotLicensed() {
        launchOn("Backup")
        tap("Refresh licence")
        // The gate passes through a provisional status while the check runs: read it again until
        // the screen shows the portal's answer.
        compose.idleUntil(20_000) {
            // The snapshot is read again on each poll, so the check only passes once the final
            // reason and its message both show.
            val status = LicenseGate.snapshot()
            status.reason == LicenseReason.NOT_LICENSED &&
                compose.onAllNodes(hasText(status.message, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("Licence: Not licensed")
    }

    @Test
    fun storageCleanupFreesTheEpgData() {
        AppTestSupport.seedXtreamSource()
        runBlocking { assertTrue(core.epgRepository.refreshAll().all { it.ok }) }
        assertTrue(programmes() > 0)
        launchOn("Storage")
        // The rows are media, temporary files, the guide and caches, in that order.
        tap("Clean", index = 2)
        tap("Delete")
        waitFor("Freed", substring = true)
        assertEquals(0, programmes())
    }

    private fun programmes(): Int =
        core.database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM epg_programs").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun theUpdateCheckReportsTheNewerVersion() {
        launchOn("Update")
        tap("Check for updates")
        waitFor("Latest version: ${AppTestSupport.standIns.update.version}")
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun liveTvShowsAGroupUnhiddenInGroupManagement() {
        AppTestSupport.seedXtreamSource()
        // Synced before launch so that the Kids group exists to be unhidden and then listed.
        runBlocking { core.liveRepository.syncLive("main").getOrThrow() }
        launchOn("Group management") {
            it.copy(liveGroupLayouts = listOf(LiveGroupLayoutSnapshot("main", "stand-in", listOf(HiddenCategoryEntry(3, "Kids")))))
        }
        tap("Unhide")
        // Unhiding the only hidden group leaves no layout snapshot at all.
        compose.idleUntil(20_000) { settings().liveGroupLayouts.isEmpty() }
        // The bottom bar's Live TV (the tab's "Holds" choice reads Live TV too).
        tap(hasText("Live TV") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        waitFor("Kids")
    }

    /** Taps [button], then confirms on the Google stand-in the code that the screen shows. */
    private fun confirmTheCode(button: String) {
        tap(button)
        // The code prompt is recognised by this fragment of its text.
        val shown = hasText(" and enter ", substring = true)
        compose.idleUntil(20_000) { compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
        val text = compose.onNode(shown).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The code is taken as the last word of the prompt; the full text is the assertion's
        // message if approval fails.
        assertTrue(text, AppTestSupport.standIns.google.approve(text.substringAfterLast(' ')))
    }

    @Test
    fun driveSignsInWithACode() {
        launchOn("Recordings")
        confirmTheCode("Sign in with a code")
        waitFor("Connected as ", substring = true)
    }

    @Test
    fun licenceRegistrationWithACodeEndsInTheLicencesRefusal() {
        launchOn("Backup")
        confirmTheCode("Register with a code")
        lateinit var vm: SettingsViewModel
        // onActivity runs on the main thread and returns after it, so vm is set before the poll
        // below reads it.
        scenario!!.onActivity { vm = ViewModelProvider(it)[SettingsViewModel::class.java] }
        compose.idleUntil(20_000) { vm.state.value.googleRegisterMessage == "No licence is available for this device." }
    }
}
