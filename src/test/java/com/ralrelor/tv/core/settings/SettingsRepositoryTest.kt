/*
 * Checks that SettingsRepository stores AppSettings as JSON in settings_kv under the key
 * app_settings, and that load returns the normalized stored value. It also checks that a backup
 * row is used when the main row cannot be parsed, and that profiles keep separate settings. Tests
 * build new SettingsRepository instances over the same in-memory database, so what they read comes
 * from the database, not from one instance's memory.
 */
package com.ralrelor.tv.core.settings

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.data.db.SettingsKvEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()

    /**
     * One endpoint with a single playlist, pl, which ends up as lastPlaylistId after loading
     * although it is not set here.
     */
    private val configured = AppSettings(
        endpoints = listOf(
            XtreamEndpointEntry(
                id = "ep",
                portalUrl = "http://127.0.0.1:9",
                playlists = listOf(XtreamPlaylistEntry(id = "pl", username = "u", password = "p")),
            ),
        ),
    )

    @After
    fun tearDown() = db.close()

    @Test
    fun saveLoadAndPatchRoundTripThroughSettingsKv() = runBlocking {
        SettingsRepository(context, db).save(configured.copy(cacheTtlSeconds = 900))
        // A new instance patches on top of what the first one saved, so 900 must survive alongside
        // 256.
        SettingsRepository(context, db).patch { it.copy(liveDiskBufferMb = 256) }

        // Reads the raw row and decodes it with the app's own Json configuration.
        val stored = AppSettingsJson.json.decodeFromString(AppSettings.serializer(), db.settingsKvDao().get("app_settings")!!)
        val loaded = SettingsRepository(context, db).load()
        // load must equal the normalized stored value.
        assertEquals(loaded, SettingsNormalizer.normalize(stored))
        assertEquals(900, loaded.cacheTtlSeconds)
        assertEquals(256, loaded.liveDiskBufferMb)
        assertEquals("pl", loaded.lastPlaylistId)
    }

    @Test
    fun loadFallsBackToTheBackupRowWhenTheMainRowIsUnreadable() = runBlocking {
        val repo = SettingsRepository(context, db)
        repo.save(configured.copy(cacheTtlSeconds = 111))
        // After this second save, load can still recover 111, so the backup row holds the value
        // from the save before.
        repo.save(configured.copy(cacheTtlSeconds = 222))
        // Truncated JSON in the main row forces load to fall back.
        db.settingsKvDao().put(SettingsKvEntity("app_settings", "{\"endpoints\": [tru"))

        // The result is 111, not 222: the backup trails the main row by one save.
        assertEquals(111, SettingsRepository(context, db).load().cacheTtlSeconds)
    }

    @Test
    fun profilesAreCreatedAndSwitched() = runBlocking {
        val repo = SettingsRepository(context, db)
        repo.save(configured.copy(cacheTtlSeconds = 111))

        // Index 7 needs at least eight avatars. The new profile becomes active and starts at 300
        // rather than copying the main profile's 111.
        val kids = repo.createProfile("Kids", AccountProfiles.avatars[7].id)
        val kidsId = repo.activeProfileId()!!
        assertEquals(300, kids.cacheTtlSeconds)
        // Goes to the active profile, Kids, only.
        repo.patch { it.copy(cacheTtlSeconds = 555) }

        // switchProfile returns the settings of the profile switched to.
        assertEquals(111, repo.switchProfile(AccountProfiles.MAIN_PROFILE_ID).cacheTtlSeconds)
        assertEquals(AccountProfiles.MAIN_PROFILE_ID, repo.activeProfileId())
        assertEquals(setOf(AccountProfiles.MAIN_PROFILE_ID, kidsId), repo.profileSummaries().map { it.id }.toSet())
        assertEquals(555, repo.switchProfile(kidsId).cacheTtlSeconds)
        // A new instance loads Kids' 555, so the active profile is kept in the database.
        assertEquals(555, SettingsRepository(context, db).load().cacheTtlSeconds)
    }
}
