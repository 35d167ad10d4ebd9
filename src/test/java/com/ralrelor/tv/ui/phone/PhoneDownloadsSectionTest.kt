package com.ralrelor.tv.ui.phone

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.cloud.GoogleDriveAuthManager
import com.ralrelor.tv.cloud.DeviceFlowDriveAuth
import com.ralrelor.tv.core.cloud.GoogleDriveApi
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.services.DownloadService
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.ralrelor.tv.idleUntil

/**
 * The Downloads section from the launched app: a download of a movie on the IPTV stand-in, and the
 * recordings folder on the Drive stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneDownloadsSectionTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }

        /** The stand-in's movie file (sample.mp4). */
        const val MOVIE_BYTES = 16_363L
    }

    private val sample = File("stubs/servers/data/media/sample.mp4").readBytes()
    private lateinit var row: DownloadEntity

    /**
     * Before the activity starts: the source and a download of its movie 1002, half fetched and stopped.
     * The cloud test also has cloud saving on, saved into the profile as the app's own save does: the
     * account sync a few seconds after start sets the profile's saved settings again.
     */
    private val seeded = object : TestWatcher() {
        override fun starting(description: Description) {
            AppTestSupport.seedXtreamSource()
            val core = AppTestSupport.app().core
            val repo = core.downloadRepository
            runBlocking {
                if (description.methodName == "aCloudFileIsListedThenDeleted") {
                    core.settingsRepository.save(core.settingsRepository.load().copy(cloudSaveEnabled = true))
                }
                core.vodRepository.syncMovies("main").getOrThrow()
                row = repo.enqueueMovie("main", 1002L, "Steel Harbour", null, "mp4")
                File(row.dest_path).writeBytes(sample.copyOf(10_000))
                repo.setProgress(row.id, 10_000L, MOVIE_BYTES)
                repo.markStopped(row.id)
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
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test
    fun aStoppedDownloadShowsItsProgressThenResumesToCompletion() {
        open("Downloads")
        waitFor("movie · stopped · 9.8 KB / 16.0 KB")
        open("Resume")
        compose.idleUntil(15_000) { runBlocking { AppTestSupport.app().core.downloadRepository.getById(row.id) }?.status == "queued" }
        // What the app's start of the download service runs (Robolectric only records the start).
        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        waitFor("movie · complete · 16.0 KB / 16.0 KB")
        assertTrue(File(row.dest_path).readBytes().contentEquals(sample))
    }

    @Test
    fun aCompletedDownloadPlaysLocally() {
        val repo = AppTestSupport.app().core.downloadRepository
        runBlocking {
            File(row.dest_path).writeBytes(sample)
            repo.setProgress(row.id, MOVIE_BYTES, MOVIE_BYTES)
            repo.setStatus(row.id, "complete")
        }
        open("Downloads")
        open("Play")
        compose.idleUntil(15_000) { AppTestSupport.app().localPlaybackActive }
    }

    @Test
    fun aCloudFileIsListedThenDeleted() {
        val app = AppTestSupport.app()
        val google = AppTestSupport.standIns.google
        // The build has no OAuth client id, so the device-code sign-in is done here with one of the
        // test's and its refresh token stored where the app keeps it.
        val http = OkHttpClient()
        fun post(path: String, vararg form: Pair<String, String>) = http.newCall(
            Request.Builder().url(google.baseUrl() + path)
                .post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()).build(),
        ).execute().use { JSONObject(it.body!!.string()) }
        val code = post("/device/code", "client_id" to "test", "scope" to "https://www.googleapis.com/auth/drive.file")
        assertTrue(google.approve(code.getString("user_code")))
        val grant = post(
            "/token", "client_id" to "test", "device_code" to code.getString("device_code"),
            "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
        )
        app.getSharedPreferences("ralrelor_cloud", Context.MODE_PRIVATE).edit()
            .putString("drive_tv_refresh_token", grant.getString("refresh_token")).commit()
        GoogleDriveAuthManager.notifyDeviceFlowConnected(app, google.email)
        val drive = GoogleDriveApi()
        val token = DeviceFlowDriveAuth.getAccessToken(app)!!
        val folder = drive.ensureFolder(token)
        val recording = File(app.cacheDir, "Match night.ts").apply { writeBytes(sample) }
        drive.upload({ token }, folder, recording, recording.name, null, {}, { _, _ -> })

        open("Downloads")
        waitFor("Match night.ts")
        // The download row has a Delete too: the cloud file's is the last one.
        compose.onAllNodes(hasText("Delete") and hasClickAction()).fetchSemanticsNodes().size.let { n ->
            compose.onAllNodes(hasText("Delete") and hasClickAction())[n - 1].performClick()
        }
        compose.idleUntil(15_000) { compose.onAllNodes(hasText("Match night.ts")).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), drive.listFiles(token, folder))
    }
}
