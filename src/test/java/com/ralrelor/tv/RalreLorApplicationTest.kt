package com.ralrelor.tv

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.services.DownloadService
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicencePortal

@RunWith(RobolectricTestRunner::class)
class RalreLorApplicationTest {
    companion object {
        private lateinit var licence: LicencePortal
        private val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            pointStartupServicesAtClosedPort()
            // The licence portal runs (and refuses); cloud backup and guide are not running.
            licence = LicencePortal.start()
            System.setProperty("ralrelor.license.url", licence.baseUrl())
            Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() = licence.close()
    }

    @Test
    fun startsTheCoreAndItsBackgroundWorkWithoutThrowing() {
        val app = ApplicationProvider.getApplicationContext<RalreLorApplication>()
        assertNotNull(app.core.downloadRepository)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(DownloadService.CHANNEL_ID))
        // No playlist is set up, so the capacity check finds nothing to pick.
        assertNull(runBlocking { withTimeout(20_000) { app.startupPlaylistCapacityCheck.await() } })
        // Past the delayed push/account sync (4 s) and EPG refresh (8 s).
        Thread.sleep(9_000)
        assertEquals(emptyList<Throwable>(), uncaught.toList())
    }
}
