/*
 * Checks that a config_available push makes the app fetch and apply a cloud backup. The test first
 * uploads a config with developerMode on to a local BackupServer and wipes the settings with
 * freshInstall. It then has the server announce that backup for this device and hands a matching
 * RemoteMessage to RalreLorPushService. The result is checked three ways: the event on
 * cloudConfigEvents, the restored developerMode flag, and an empty pending list on the server.
 * setUp and tearDown switch the ralrelor.backup.url property between each test's server and the
 * address fixed once in hosts().
 */
package com.ralrelor.tv.push

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.UploadToCloudOutcome
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.freshInstall
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackupServer

@RunWith(RobolectricTestRunner::class)
class RalreLorPushServiceTest {
    companion object {
        /**
         * Address returned by pointStartupServicesAtClosedPort, kept so tearDown can point the
         * backup URL back at it and the test can use it as a portal URL.
         */
        private lateinit var closed: String

        @BeforeClass
        @JvmStatic
        fun hosts() {
            // Runs once, before any test instance exists, so before the app field below is first
            // read.
            closed = pointStartupServicesAtClosedPort()
        }
    }

    private lateinit var backup: BackupServer
    private val app = ApplicationProvider.getApplicationContext<RalreLorApplication>()

    @Before
    fun setUp() {
        backup = BackupServer.start()
        // Points ralrelor.backup.url at this test's own server; tearDown puts the closed address
        // back before closing it.
        System.setProperty("ralrelor.backup.url", backup.baseUrl())
    }

    @After
    fun tearDown() {
        System.setProperty("ralrelor.backup.url", closed)
        backup.close()
    }

    @Test
    fun configAvailablePushAppliesThePendingConfig() = runBlocking {
        val core = app.core
        // A portal URL makes the local config count as non-empty for the upload.
        core.settingsRepository.patch {
            // developerMode = true is the marker asserted after the push has been handled.
            it.copy(endpoints = listOf(XtreamEndpointEntry(portalUrl = closed)), developerMode = true)
        }
        assertTrue(core.uploadToCloud() is UploadToCloudOutcome.Uploaded)
        // The device it is pushed to: set up anew (a device's own newer settings would outweigh it).
        freshInstall(core.settingsRepository)
        val device = core.licenseRepository.deviceIdentity()
        // single() fails unless the upload left exactly one backup on this device's account; its
        // id is what the push names.
        val backupId = backup.account(device.mac, device.motherboardUuid).backups.single().id
        // Queues a "config" announcement for that backup on the server and returns its message id,
        // which is sent in the push data below.
        val messageId = backup.announce(device.mac, device.motherboardUuid, "config", backupId)

        // UNDISPATCHED runs the coroutine straight into first(), so the collector is already
        // waiting before onMessageReceived is called.
        val event = async(start = CoroutineStart.UNDISPATCHED) { app.cloudConfigEvents.first() }
        val message = RemoteMessage.Builder("portal")
            .setData(mapOf("type" to "config_available", "backup_id" to "$backupId", "message_id" to "$messageId"))
            .build()
        // Robolectric creates the service through its normal lifecycle, and onMessageReceived is
        // then called directly with the built message.
        Robolectric.buildService(RalreLorPushService::class.java).create().get().onMessageReceived(message)

        // withTimeout throws if no event arrives within 20 s, and the event must report applied.
        assertTrue(withTimeout(20_000) { event.await() }.applied)
        assertTrue(core.settingsRepository.load().developerMode)
        // The server must hold no pending entries for this device once the push is handled.
        assertTrue(backup.account(device.mac, device.motherboardUuid).pending.isEmpty())
    }
}
