/*
 * Checks the top bar's profile switcher and the in-app reminder dialog in the launched app. An
 * ExternalResource seeds the Xtream source and syncs its live channels before the compose rule
 * starts MainActivity, and the start-up sync rule runs inside that. The UI is driven only through
 * clickable text, while the outcomes (the active profile, the Live section's playlist, the play
 * URL) are read straight from the settings repository and the LiveViewModel.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.ReminderEvent
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.ui.live.LiveViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ralrelor.tv.idleUntil

/** The profile switcher of the top bar and the in-app reminder, with an Xtream source on the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneProfileReminderTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    private val seeded = object : ExternalResource() {
        override fun before() {
            AppTestSupport.seedXtreamSource()
            runBlocking { AppTestSupport.app().core.liveRepository.syncLive("main").getOrThrow() }
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seeded).around(compose).around(AppTestSupport.startupSynced(compose))

    private val settings get() = AppTestSupport.app().core.settingsRepository

    /**
     * Waits until the text's presence equals shown, so the same helper also waits for a dialog or
     * a label to go away.
     */
    private fun waitFor(text: String, shown: Boolean = true) = compose.idleUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown
    }

    private fun open(text: String) {
        waitFor(text)
        // Matching on a click action as well picks the button or item, not plain text that shows
        // the same words.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test
    fun aSecondProfileIsCreatedThenTheFirstSwitchedBackTo() {
        // single() also checks that the app starts with exactly one profile.
        val main = runBlocking { settings.profileSummaries() }.single()
        val mainEmoji = AccountProfiles.avatar(main.iconId).emoji
        // The new profile's avatar; once Kids is active, it is also the badge that opens the
        // switcher.
        val star = AccountProfiles.avatars[5].emoji
        open(mainEmoji)
        open("New profile")
        compose.onNode(hasSetTextAction()).performTextInput("Kids")
        open(star)
        open("Create")
        waitFor("Create", shown = false)
        // Creating a profile also makes it the active one; polled because the switch is stored
        // asynchronously.
        compose.idleUntil(15_000) {
            runBlocking { settings.activeProfileId().let { id -> settings.profileSummaries().any { it.name == "Kids" && it.id == id } } }
        }

        open(star)
        open(main.name)
        // The dialog closes, then the badge shows the profile switched to.
        waitFor(main.name, shown = false)
        waitFor(mainEmoji)
        assertEquals(main.id, runBlocking { settings.activeProfileId() })
        // Its playlist is the one the Live section shows.
        assertEquals("main", ViewModelProvider(compose.activity)[LiveViewModel::class.java].state.value.selectedPlaylistId)
    }

    @Test
    fun aReminderShowsItsDialogWhichOpensTheChannel() {
        waitFor("Live TV")
        val app = AppTestSupport.app()
        // The 101 is what the check below looks for in the play URL once Watch is tapped.
        compose.runOnIdle { app.publishReminder(ReminderEvent("r1", "Daily News", "Morning Headlines", 101L, 0L)) }
        waitFor("Morning Headlines on Daily News")
        open("Watch")
        val liveVm = ViewModelProvider(compose.activity)[LiveViewModel::class.java]
        // Matching "/101." in the URL shows that the reminder's channel is the one playing, not
        // some other channel.
        compose.idleUntil(15_000) { liveVm.state.value.playUrl?.contains("/101.") == true }
        waitFor("Morning Headlines on Daily News", shown = false)
    }
}
