/*
 * Walks MainActivity through the first-run setup wizard on a 360x800 dp screen under Robolectric.
 * The companion starts the servers in AppTestSupport.standIns once, before any test's compose rule
 * launches the activity. Each step waits for wizard text with idleUntil, because the app's
 * coroutines resume on the main looper only while the test waits for idle. The profile test then
 * reads the saved profiles back through the settings repository.
 */
package com.ralrelor.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralrelor.tv.core.account.AccountProfiles
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until at least one node carries this text. fetchSemanticsNodes returns
     * an empty list rather than throwing, so a miss just keeps the wait going.
     */
    private fun waitFor(text: String) = compose.idleUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun firstRunShowsTheSetupWizard() {
        waitFor("Choose how you would like to set up this device.")
        compose.onNodeWithText("Choose how you would like to set up this device.").assertExists()
    }

    @Test
    fun theFirstProfileTakesAnAvatarFromTheEndOfTheRow() {
        // The button label uses a typographic apostrophe, so the matched string has to keep it.
        waitFor("I’ll set up myself")
        compose.onNodeWithText("I’ll set up myself").performClick()
        waitFor("Continue")
        // onNode needs exactly one match, so this relies on the name screen having a single field
        // with a set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("Rosa")
        // The test picks the avatar at index 8. Its emoji is what gets clicked, and its id is what
        // the saved profile must carry.
        val books = AccountProfiles.avatars[8]
        compose.onNodeWithText(books.emoji).performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()
        val settings = AppTestSupport.app().core.settingsRepository
        // Saving happens off the test thread, so this polls until the summaries are exactly one
        // profile, Rosa with that avatar id. An extra profile or another icon keeps the wait going
        // until the 10 s timeout fails the test.
        compose.idleUntil(10_000) {
            runBlocking { settings.profileSummaries() }.map { it.name to it.iconId } == listOf("Rosa" to books.id)
        }
    }
}
