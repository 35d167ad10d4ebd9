/*
 * Checks that RalreLorEpgFallback fills in guide data from a GuideService for a playlist category
 * that has no programmes, and records when it did so. setUp starts the service and publishes its
 * base URL through the ralrelor.guide.url system property. tearDown clears that property and
 * closes the service and the database, so later tests do not reach a closed server.
 */
package com.ralrelor.tv.core.epg

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GuideService

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RalreLorEpgFallbackTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var guide: GuideService
    private lateinit var db: RalreLorDatabase

    @Before
    fun setUp() {
        guide = GuideService.start()
        // The code under test finds the guide service through this system property.
        System.setProperty("ralrelor.guide.url", guide.baseUrl())
        db = Room.inMemoryDatabaseBuilder(context, RalreLorDatabase::class.java).build()
    }

    @After
    fun tearDown() {
        System.clearProperty("ralrelor.guide.url")
        guide.close()
        db.close()
    }

    @Test
    fun groupWithoutGuideIsFilledFromTheGuideServiceThenThrottled() = runBlocking {
        val settings = SettingsRepository(context, db)
        // Turns the fallback on; repo and fallback below read settings through the same database.
        settings.patch { it.copy(omniEpgFallbackEnabled = true) }
        val repo = EpgRepository(db = db, settingsRepository = settings, cacheDir = context.cacheDir)
        val fallback = RalreLorEpgFallback(repo, settings)
        // Two streams in category 1 of playlist pl, with stream ids 1 and 2 from their list
        // positions and each name doubling as its epg_channel_id.
        val streams = listOf("dailynews.stand", "info.stand").mapIndexed { i, tvgId ->
            LiveStreamEntity(
                library_id = "pl", playlist_id = "pl", stream_id = i + 1L, name = tvgId, stream_icon = null,
                category_id = 1L, epg_channel_id = tvgId, container_extension = null, direct_source = null,
            )
        }

        // The database starts with no programmes, so both channels lack a guide, and the call must
        // report that it filled the group.
        assertTrue(fallback.maybeFillMissingGuide("pl", 1L, streams))
        val now = System.currentTimeMillis()
        val current = repo.currentForChannels(listOf("dailynews.stand", "info.stand"), now)
        // Every current programme carries the fallback's source id.
        assertEquals(setOf(RalreLorEpgFallback.SOURCE_ID), current.values.map { it.source_id }.toSet())
        // Both channels got a current programme. The throttle entry checked next is keyed by
        // playlist id and category id joined with a colon, here pl:1.
        assertEquals(2, current.size)
        // The group was fetched in full, so it is throttled for three hours.
        assertTrue(settings.load().omniEpgGroupFetchedUtc.containsKey("pl:1"))
    }
}
