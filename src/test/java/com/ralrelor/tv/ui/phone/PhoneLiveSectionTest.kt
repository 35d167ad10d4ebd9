package com.ralrelor.tv.ui.phone

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.core.license.LicensePermissions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.ralrelor.tv.idleUntil

/** The Live TV section from the launched app, with an Xtream source on the IPTV stand-in already saved. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PhoneLiveSectionTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            // The value is discarded: only the read matters, and it happens once for the class,
            // before any test's seeding rule runs.
            AppTestSupport.standIns
        }
    }

    /**
     * Before the activity starts: the source, its channels and its guide, as the app's own sync leaves
     * them; for the fallback guide's test, no guide (none downloaded, none at start).
     */
    private val seeded = TestRule { base, description ->
        object : Statement() {
            // Runs entirely before base.evaluate(), so the activity launched by the inner rules
            // starts with this data already stored.
            override fun evaluate() {
                AppTestSupport.seedXtreamSource()
                val core = AppTestSupport.app().core
                runBlocking {
                    // getOrThrow makes a failed sync fail the test here, instead of leaving an
                    // empty group list for the UI steps to time out on.
                    core.liveRepository.syncLive("main").getOrThrow()
                    // The branch is chosen by the test method's name, so renaming that test
                    // silently gives it a downloaded guide again.
                    if (description.methodName == "theFallbackGuideShowsInTheOpenGroupOnceFilled") {
                        // With the launch download off and no refresh here, the open group can
                        // only be filled by the fallback guide.
                        core.settingsRepository.patch { it.copy(epgDownloadOnLaunch = false) }
                    } else {
                        // Every feed's refresh must succeed; one failed feed stops the test before
                        // the activity starts.
                        assertTrue(core.epgRepository.refreshAll().all { it.ok })
                    }
                }
                // Seeding is complete at this point, so the compose rule and the start-up sync
                // rule run only now.
                base.evaluate()
            }
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: seeded wraps compose, which wraps the start-up sync wait, so seeding happens
     * before launch and the sync wait starts after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seeded).around(compose).around(AppTestSupport.startupSynced(compose))

    /**
     * By default the text must match a whole node text; substring = true accepts a part of it.
     * Times out after 15 000 ms.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.idleUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(text: String) {
        waitFor(text)
        // onNodeWithText needs exactly one match, so a text shown twice fails here even after the
        // wait succeeds.
        compose.onNodeWithText(text).performClick()
    }

    private fun longPress(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performTouchInput { longClick() }
    }

    /**
     * The dispatcher is driven on the UI thread, as a real back press would be.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun groupsThenAGroupsChannelsThenAChannelsGuide() {
        waitFor("Sports")
        waitFor("Kids")
        open("News")
        waitFor("Info Channel")
        open("Daily News")
        // The stand-in's guide for Daily News cycles these titles.
        waitFor("Recently aired")
        // Which of the four titles is on air varies from run to run, so any one of them is enough.
        compose.idleUntil(15_000) {
            listOf("Morning Headlines", "World Report", "Business Hour", "Weather Watch").any {
                compose.onAllNodes(hasText("Now: $it", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun backGoesUpOneLevel() {
        open("News")
        open("Daily News")
        waitFor("Recently aired")
        back()
        waitFor("Info Channel")
        // The guide's heading is gone after one back press, but the channel list stays: back goes
        // up one level, not two.
        compose.onNodeWithText("Recently aired").assertDoesNotExist()
        back()
        waitFor("Sports")
        compose.onNodeWithText("Info Channel").assertDoesNotExist()
    }

    @Test
    fun hidingAChannelIsRefusedBehindTheLicenceGate() {
        open("News")
        longPress("Info Channel")
        open("Hide channel")
        waitFor(LicensePermissions.PREMIUM_MESSAGE)
        // The menu action is reached, but the licence refusal leaves the channel listed.
        compose.onNodeWithText("Info Channel").assertExists()
    }

    @Test
    fun hidingChannelsWithSymbolsShowsItsRefusal() {
        open("Sports")
        longPress("Sport One HD ★")
        open("Hide channels with symbols")
        waitFor(LicensePermissions.PREMIUM_MESSAGE)
        compose.onNodeWithText("Sport One HD ★").assertExists()
    }

    @Test
    fun theFallbackGuideShowsInTheOpenGroupOnceFilled() {
        open("Kids")
        waitFor("Learn and Play")
        // The fallback guide service's titles for Learn and Play.
        compose.idleUntil(15_000) {
            listOf("Little Scientists", "Art Corner").any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * The cast button is an Android View, not a Compose node, so it is found by a depth-first walk
     * of the window's view tree; the !! fails the test if no such view exists.
     */
    private fun castButton(): MediaRouteButton {
        fun find(v: View): MediaRouteButton? =
            v as? MediaRouteButton ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    @Test
    fun theTopBarFitsAPhone() {
        // In a group, the back arrow joins the bar.
        open("News")
        waitFor("Info Channel")
        for (node in compose.onAllNodes(hasText("Live TV")).fetchSemanticsNodes()) {
            // The GetTextLayoutResult action fills the list with the node's text layout; single()
            // also checks that there is exactly one.
            val layout = mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
            // A line count of 1 means the title did not wrap, even with the back arrow taking
            // space.
            assertEquals(1, layout.single().lineCount)
        }
        val width = compose.activity.window.decorView.width
        // The storage icon's right edge must stay within the window width, meaning it is not
        // pushed off screen.
        assertTrue(compose.onNodeWithContentDescription("Storage status").fetchSemanticsNode().boundsInRoot.right <= width)
        // View geometry is read on the UI thread.
        compose.runOnUiThread {
            val cast = castButton()
            val at = IntArray(2).also { cast.getLocationInWindow(it) }
            // The x position in the window plus the button's width gives its right edge, which
            // must also fit the window.
            assertTrue(at[0] + cast.width <= width)
        }
    }

    @Test
    fun theCastButtonOpensTheDeviceChooser() {
        waitFor("Sports")
        compose.runOnUiThread { castButton().performClick() }
        compose.idleUntil(15_000) {
            // The device chooser shows up as a dialog fragment in the activity's fragment manager.
            compose.activity.supportFragmentManager.fragments.any { it is MediaRouteChooserDialogFragment }
        }
    }
}
