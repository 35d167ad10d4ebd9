/*
 * Builds a RalreLorCore on a plain Application and checks that it registers itself as the instance
 * and can create and activate a profile.
 */
package com.ralrelor.tv.core

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RalreLorCoreTest {
    @Test
    fun buildsEverythingAndCreatesAProfile() = runBlocking {
        val core = RalreLorCore(ApplicationProvider.getApplicationContext())
        assertSame(core, RalreLorCore.getInstance())

        // createProfile returns the new id, which must become the active profile and appear among
        // the summaries.
        val id = core.createProfile("Kids", "fox")
        assertEquals(id, core.settingsRepository.activeProfileId())
        assertTrue(core.settingsRepository.profileSummaries().any { it.id == id })
    }
}
