package com.ralrelor.tv.ui.phone

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.core.license.LicensePermissions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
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
            AppTestSupport.standIns
        }
    }

    /** Before the activity starts: the source, its channels and its guide, as the app's own sync leaves them. */
    private val seeded = object : ExternalResource() {
        override fun before() {
            AppTestSupport.seedXtreamSource()
            val core = AppTestSupport.app().core
            runBlocking {
                core.liveRepository.syncLive("main").getOrThrow()
                assertTrue(core.epgRepository.refreshAll().all { it.ok })
            }
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seeded).around(compose).around(AppTestSupport.startupSynced(compose))

    private fun waitFor(text: String, substring: Boolean = false) = compose.idleUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun longPress(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performTouchInput { longClick() }
    }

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
}
