/*
 * Checks the core's cloud backup, push and account sync against a backup server. Each test starts
 * its own server and sets ralrelor.backup.url before the core is built. It seeds one endpoint, ep,
 * with playlist pl, because upload refuses an empty configuration. Tests cover password-protected
 * upload and restore, pushed config with its ack, a patch surviving syncAccount, an EPG source
 * arriving through applySync, and a restore onto a fresh install.
 */
package com.ralrelor.tv.core.backup

import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.freshInstall
import com.ralrelor.tv.core.SyncFromCloudOutcome
import com.ralrelor.tv.core.UploadToCloudOutcome
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.AppSettingsJson
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackupServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudBackupTest {
    private lateinit var server: BackupServer
    private lateinit var core: RalreLorCore

    @Before
    fun setUp() = runBlocking {
        // Each test gets a new server that tearDown closes. The pushed-config test relies on this
        // when it expects a single backup.
        server = BackupServer.start()
        System.setProperty("ralrelor.backup.url", server.baseUrl())
        core = RalreLorCore(ApplicationProvider.getApplicationContext())
        // Upload refuses an empty configuration; nothing contacts this portal.
        core.settingsRepository.patch {
            it.copy(
                endpoints = listOf(
                    XtreamEndpointEntry(
                        id = "ep",
                        portalUrl = server.baseUrl(),
                        playlists = listOf(XtreamPlaylistEntry(id = "pl", username = "u", password = "p")),
                    ),
                ),
            )
        }
    }

    @After
    fun tearDown() {
        // Clearing the property keeps later tests in the same JVM from pointing at this closed
        // server.
        System.clearProperty("ralrelor.backup.url")
        server.close()
    }

    /**
     * Gives the error code of a failed restore, or null for any other outcome.
     */
    private fun SyncFromCloudOutcome.code() = (this as? SyncFromCloudOutcome.Error)?.code

    @Test
    fun uploadListAndRestoreWithAndWithoutPassword() = runBlocking {
        assertTrue(core.uploadToCloud() is UploadToCloudOutcome.Uploaded)
        core.saveCloudBackupPassword("correct horse")
        // The first upload had no password and this one has one, so the server now holds one
        // backup of each kind.
        assertTrue((core.uploadToCloud() as UploadToCloudOutcome.Uploaded).passwordProtected)

        val backups = (core.listCloudBackups() as CloudBackupListResult.Ok).backups
        // The protected backup, uploaded second, is listed first, so destructuring the ids gives
        // locked and then plain.
        assertEquals(listOf(true, false), backups.map { it.passwordProtected })
        val (locked, plain) = backups.map { it.id }

        // With no password saved, the plain backup restores and the locked one reports
        // password_required. A wrong password gives wrong_password, and only the right one
        // restores.
        core.clearCloudBackupPassword()
        assertTrue(core.syncFromCloud(plain) is SyncFromCloudOutcome.Restored)
        assertEquals("password_required", core.syncFromCloud(locked).code())
        core.saveCloudBackupPassword("wrong")
        assertEquals("wrong_password", core.syncFromCloud(locked).code())
        core.saveCloudBackupPassword("correct horse")
        assertTrue(core.syncFromCloud(locked) is SyncFromCloudOutcome.Restored)
    }

    @Test
    fun pushedConfigIsAppliedAndAcked() = runBlocking {
        assertTrue(core.registerPushToken("fcm-token"))
        core.uploadToCloud()
        val backupId = (core.listCloudBackups() as CloudBackupListResult.Ok).backups.single().id
        val device = core.licenseRepository.deviceIdentity()
        // The server announces the config push for this device, keyed by its MAC and motherboard
        // UUID and naming the one backup.
        server.announce(device.mac, device.motherboardUuid, "config", backupId)

        assertTrue(core.applyPendingCloudConfig())
        // Once the config is applied and acked, checkPending finds nothing left for the device.
        assertNull(PushApi().checkPending(device))
    }

    @Test
    fun aPatchedSettingOutlastsTheAccountSync() = runBlocking {
        // The sync saves the settings again, so this checks that the patched 42 survives that
        // save.
        core.settingsRepository.patch { it.copy(cacheTtlSeconds = 42) }
        assertTrue(core.syncAccount())
        assertEquals(42, core.settingsRepository.load().cacheTtlSeconds)
    }

    @Test
    fun anEpgSourceAddedOnAnotherDeviceArrivesWithTheSync() = runBlocking {
        val state = core.settingsRepository.accountStateJson()
        // The operations must target the active profile, so its id is read from the parsed account
        // state.
        val profileId = (AccountProfiles.parse(state) as Map<*, *>)["activeProfileId"]
        val at = "2099-01-01T00:00:00.000Z"
        val source = """{"id":"epg-news","label":"News guide","url":"http://guide.example/news.xml"}"""
        // A sync reply with revision 1 and two upserts: the EPG entity, whose payload is the
        // settings entry, and the active profile enabling that source.
        val response = """{"ok":true,"revision":1,"full":false,"changes":[{"revision":1,"ops":[
            {"op":"upsert","entity":"epg","id":"epg-news","updatedAt":"$at","data":{"name":"News guide","url":"http://guide.example/news.xml","payload":$source}},
            {"op":"upsert","entity":"profile","id":"$profileId","updatedAt":"$at","data":{"enabledEpgSourceIds":["epg-news"],"enablementUpdatedAt":"$at"}}]}]}"""
        val settings = AppSettingsJson.json.encodeToString(AppSettings.serializer(), core.settingsRepository.load())

        // Passing 0 as the known revision takes every change. The second element is the updated
        // settings JSON.
        val (_, synced) = AccountProfiles.applySync(state, settings, response, 0)
        val sources = AppSettingsJson.json.decodeFromString(AppSettings.serializer(), synced).epgCustomSources
        assertEquals(listOf("epg-news"), sources.map { it.id })
    }

    @Test
    fun aRestoreOntoAFreshInstallMakesTheBackupsPlaylistActive() = runBlocking {
        assertTrue(core.uploadToCloud() is UploadToCloudOutcome.Uploaded)
        // Settings and account go back to fresh-install defaults, so the restore itself has to
        // bring back pl as the last playlist.
        freshInstall(core.settingsRepository)

        assertTrue(core.syncFromCloud() is SyncFromCloudOutcome.Restored)
        assertEquals("pl", core.settingsRepository.load().lastPlaylistId)
    }
}
