package com.ralrelor.tv.ui.phone

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.core.settings.LiveTvEngine
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.settings.VideoPresentationMode
import com.ralrelor.tv.ui.live.LiveViewModel
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.time.Duration
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/**
 * The player over the sections of the launched app, on the IPTV stand-in (LibVLC's native side is
 * the stand-in in stubs/libvlc; ExoPlayer decodes with Robolectric's MediaCodec stand-ins).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PhonePlayerHostTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    private val core get() = AppTestSupport.app().core

    /**
     * Runs [block] off the main thread while the main looper keeps running (at most 30 s): the
     * app's own settings writes launched on the main thread need it to finish, so blocking it
     * (runBlocking on the test thread) could wait on them forever.
     */
    private fun <T> onIo(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 30_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return job.getCompleted()
    }

    private val iptv get() = AppTestSupport.standIns.iptv

    /**
     * The source "main" and a second one ("backup", another account entry on the same portal), both
     * synced; for the failover test the first source's stored password is then made wrong, so its
     * streams are refused.
     */
    private val seeded = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                AppTestSupport.seedXtreamSource()
                onIo {
                    val repo = core.settingsRepository
                    val settings = repo.load()
                    val main = settings.endpoints.single()
                    val second = main.copy(id = "second", label = "Second", playlists = listOf(main.playlists.single().copy(id = "backup", label = "Backup")))
                    // save() also keeps them in the account, which the app's start-up account sync reloads.
                    repo.save(settings.copy(endpoints = listOf(main, second)))
                    core.liveRepository.syncLive("main").getOrThrow()
                    core.liveRepository.syncLive("backup").getOrThrow()
                    core.vodRepository.syncMovies("main").getOrThrow()
                    core.vodRepository.syncMovies("backup").getOrThrow()
                    if (description.methodName == "aFailingSourceFailsOverToTheSecond") {
                        val s = repo.load()
                        repo.save(s.copy(endpoints = s.endpoints.map { e -> e.copy(playlists = e.playlists.map { p -> if (p.id == "main") p.copy(password = "wrong") else p }) }))
                    }
                }
                base.evaluate()
            }
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seeded).around(compose).around(AppTestSupport.startupSynced(compose))

    private val liveVm get() = ViewModelProvider(compose.activity)[LiveViewModel::class.java]

    /**
     * Waits at most [timeoutMs] for [condition], moving the compose clock on 100 ms a check: the
     * overlay polls the player every 0.5 s of that clock, while the stand-ins run on the wall clock
     * (the sample movie lasts 3 s). The main looper, where the app's coroutines resume, runs first.
     */
    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(100)
        condition()
    }

    private fun waitFor(text: String, timeoutMs: Long = 20_000) = until(timeoutMs) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun press(description: String) {
        until { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    private fun settings() = onIo { core.settingsRepository.load() }

    private fun playDailyNews() {
        open("News")
        open("Daily News")
        waitFor("Playing")
        until { iptv.activeConnections() > 0 }
    }

    @Test
    fun aLiveChannelPlaysWithLibVlc() {
        assertEquals(LiveTvEngine.LIBVLC.storageId, settings().liveTvEngine)
        playDailyNews()
        press("Stop")
        until { liveVm.state.value.playUrl == null && iptv.activeConnections() == 0 }
    }

    /** Robolectric's MediaCodec stand-ins for the sample stream's H.264 and AAC, so ExoPlayer can decode it. */
    private fun addDecoders() {
        fun add(format: MediaFormat, profile: Int, level: Int, colors: IntArray, codec: ShadowMediaCodec.CodecConfig.Codec) {
            val name = "test.decoder." + format.getString(MediaFormat.KEY_MIME)
            val levels = arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level })
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(levels).setColorFormats(colors).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true).setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(500_000, 500_000, codec))
        }
        // A video frame comes out as it went in; an AAC frame as 1024 samples of 16-bit silence (mono).
        add(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080), CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51,
            intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) { input, output -> output.put(input) }
        add(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48_000, 2), CodecProfileLevel.AACObjectLC, 0, intArrayOf()) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(2048))
        }
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun aLiveChannelPlaysWithExoPlayer() {
        addDecoders()
        onIo { core.settingsRepository.run { save(load().copy(liveTvEngine = LiveTvEngine.EXOPLAYER.storageId)) } }
        open("News")
        open("Daily News")
        // ExoPlayer's playback thread runs on Robolectric's clock, which moves only when the test moves it.
        val clock = shadowOf(Looper.getMainLooper())
        until { clock.idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("Playing")).fetchSemanticsNodes().isNotEmpty() }
        until { iptv.activeConnections() > 0 }
        // ExoPlayer's stats, not LibVLC's.
        press("Full screen")
        open("Stats")
        until { compose.onAllNodes(hasText("Buffered:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aChannelThatNamesItsUserAgentPlaysWithExoPlayer() {
        addDecoders()
        onIo {
            core.settingsRepository.run {
                val s = load()
                val m3u = XtreamEndpointEntry(id = "m3u", label = "Plain", type = PlaylistType.M3U.storageId, m3uUrl = iptv.plainM3uUrl(), playlists = listOf(XtreamPlaylistEntry(id = "pm", label = "Plain")))
                save(s.copy(liveTvEngine = LiveTvEngine.EXOPLAYER.storageId, endpoints = s.endpoints + m3u))
            }
            core.liveRepository.syncLive("pm").getOrThrow()
        }
        compose.runOnUiThread { liveVm.selectPlaylist("pm") }
        until(10_000) { settings().lastPlaylistId == "pm" }
        open("Sports")
        // Arena TV is only sent to the User-Agent that its playlist entry names.
        open("Arena TV")
        val clock = shadowOf(Looper.getMainLooper())
        until { clock.idleFor(Duration.ofMillis(100)); iptv.activeConnections() > 0 }
    }

    @Test
    fun aFailingSourceFailsOverToTheSecond() {
        waitFor("News")
        compose.runOnUiThread { liveVm.selectPlaylist("main") }
        until(10_000) { settings().lastPlaylistId == "main" }
        open("News")
        open("Daily News")
        until(30_000) { liveVm.state.value.nowPlayingSourceLabel == "Second · Backup" }
        waitFor("Playing")
        until { iptv.activeConnections() > 0 }
    }

    private fun playNightRunner() {
        compose.onNode(hasText("Movies") and hasClickAction()).performClick()
        waitFor("Action")
        // Both sources have the group: the first is the active one's.
        compose.onAllNodes(hasText("Action"))[0].performScrollTo().performClick()
        open("Night Runner")
        open("Play")
        waitFor("Playing")
    }

    @Test
    fun aMoviePausedAndSeekedSavesItsProgress() {
        playNightRunner()
        press("Pause")
        waitFor("Paused")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        press("Stop")
        until { settings().vodMovieProgress.any { it.streamId == 1001L } }
        val saved = settings().vodMovieProgress.single { it.streamId == 1001L }
        assertTrue("${saved.positionSeconds} of ${saved.durationSeconds}", saved.positionSeconds in (saved.durationSeconds!! / 2 - 2)..(saved.durationSeconds!! / 2 + 2))
    }

    @Test
    fun thePresentationModeSwitches() {
        playDailyNews()
        press("Full screen")
        open(VideoPresentationMode.FIT.displayLabel)
        waitFor(VideoPresentationMode.FILL.displayLabel)
        until { settings().videoPresentationMode == VideoPresentationMode.FILL.storageId }
    }
}
