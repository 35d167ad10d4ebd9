package com.ralrelor.tv.ui.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.home.VodDeepLink
import com.ralrelor.tv.ui.vod.MoviesView
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ralrelor.tv.idleUntil

/** Links the app is opened with, from the launched MainActivity, with an Xtream source on the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneDeepLinkTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(uri: Uri): ActivityScenario<MainActivity> {
        AppTestSupport.seedXtreamSource()
        runBlocking { AppTestSupport.app().core.vodRepository.syncMovies("main").getOrThrow() }
        return ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, uri).setClass(AppTestSupport.app(), MainActivity::class.java))
            .also { AppTestSupport.awaitStartupSync(compose) }
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.idleUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aVodLinkOpensItsMovie() {
        val scenario = launch(VodDeepLink.build(VodDeepLink.KIND_MOVIE, "stand-in::main", 1002L))
        // The title Letterboxd gives ("Steel Harbour (2021)") replaces the portal's once it loads.
        waitFor("Steel Harbour", substring = true)
        waitFor("Play")
        scenario.onActivity { activity ->
            val view = ViewModelProvider(activity)[VodMoviesViewModel::class.java].state.value.view
            assertEquals(1002L, (view as MoviesView.Detail).movie.stream_id)
        }
    }

    /**
     * A setup link reaches its dialog. No setup link can parse as valid as the code stands (the
     * version and EPG-URL parameter names are blank), so the one tried is refused.
     */
    @Test
    fun aSetupLinkShowsItsDialog() {
        launch(Uri.parse("ralrelor://playlist/add?type=xtream&portal=http://portal.example&username=u&password=p"))
        waitFor("Invalid setup link")
    }
}
