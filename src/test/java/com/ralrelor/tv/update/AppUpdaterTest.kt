/*
 * Runs AppUpdater's update path against a local server of update files, under a plain Application
 * so the app's own Application class is not started. setUp starts the server and sets the system
 * property ralrelor.update.url to its base URL; tearDown clears the property before closing the
 * server. The test checks that the served version differs from the current one, that the
 * downloaded APK is non-empty and the last progress report equals its size, and that installApk
 * starts an ACTION_VIEW activity with the package-archive MIME type.
 */
package com.ralrelor.tv.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateFiles

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppUpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var files: UpdateFiles

    @Before
    fun setUp() {
        files = UpdateFiles.start()
        System.setProperty("ralrelor.update.url", files.baseUrl())
    }

    @After
    fun tearDown() {
        System.clearProperty("ralrelor.update.url")
        files.close()
    }

    @Test
    fun newerVersionIsSeenDownloadedAndHandedToTheInstaller() = runBlocking {
        val latest = AppUpdater.fetchLatestVersion()
        assertEquals(files.version, latest)
        assertNotEquals(AppUpdater.currentVersion(), latest)

        var reported = 0L
        val apk = AppUpdater.downloadApk(context) { done, _ -> reported = done }
        assertTrue(apk.length() > 0)
        assertEquals(apk.length(), reported)

        assertTrue(AppUpdater.installApk(context, apk))
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
