/*
 * Searches subtitles by title, downloads the first result as WebVTT, and checks that a wrong
 * password makes the download fail with the server's message.
 */
package com.ralrelor.tv.core.subtitles

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.AppTestSupport
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OpenSubtitlesApiTest {
    /**
     * Touches AppTestSupport.standIns before the field initializers below run, since a class body
     * initializes top to bottom.
     */
    init {
        AppTestSupport.standIns
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
    private val settings = SettingsRepository(context, db)

    @After
    fun tearDown() = db.close()

    @Test
    fun searchesInTheDefaultLanguageAndDownloadsAVttFile() = runBlocking {
        // Language and account are set before the api is built.
        settings.patch { it.copy(defaultSubtitleLanguage = "en", opensubtitlesUsername = "subuser", opensubtitlesPassword = "subpass") }
        val api = OpenSubtitlesApi(context, settings)

        val results = api.search("Night Runner")
        // Both results, in the order the server lists them.
        assertEquals(listOf("7000101", "7000102"), results.map { it.id })
        // The download is converted to WebVTT, so the file starts with its header.
        val file = api.downloadAsVtt(results.first().id)
        assertTrue(file.readText().startsWith("WEBVTT"))

        settings.patch { it.copy(opensubtitlesPassword = "wrong") }
        // A new OpenSubtitlesApi sees the changed password; runCatching keeps the exception so its
        // message can be checked.
        val refused = runCatching { OpenSubtitlesApi(context, settings).downloadAsVtt("7000102") }
        assertEquals("Error, invalid username/password", refused.exceptionOrNull()?.message)
    }
}
