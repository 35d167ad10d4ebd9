/*
 * Checks what LicenseRepository.evaluateOnStartup reports when the licence portal refuses and when
 * it cannot be reached. The portal URL is passed through the ralrelor.license.url system property,
 * which tearDown clears after each test. The refusal result must also appear as LicenseGate's
 * snapshot, and LicensePermissions acts on that state after the portal has closed.
 */
package com.ralrelor.tv.core.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.LicencePortal

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LicenseRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        System.clearProperty("ralrelor.license.url")
    }

    @Test
    fun portalRefusesSoGateEndsNotLicensedAndGatedActionsRefuse() = runBlocking {
        LicencePortal.start().use { portal ->
            System.setProperty("ralrelor.license.url", portal.baseUrl())
            val status = LicenseRepository(context).evaluateOnStartup()

            assertEquals(LicenseReason.NOT_LICENSED, status.reason)
            assertFalse(status.hasLicense)
            // evaluateOnStartup publishes its result to LicenseGate, so the snapshot equals the
            // returned status.
            assertEquals(status, LicenseGate.snapshot())
            assertTrue(LicenseGate.snapshot().permissions.isEmpty())
        }
        // Runs after the portal is closed, so the refusal comes from the state left by
        // evaluateOnStartup; require returns false and shows PREMIUM_MESSAGE as a toast.
        assertFalse(LicensePermissions.require(context, LicensePermissions.PLAYLIST))
        assertEquals(LicensePermissions.PREMIUM_MESSAGE, ShadowToast.getTextOfLatestToast())
        // Without a licence there is no counted value for the playlist source prefix.
        assertEquals(null, LicensePermissions.countedValue(LicensePermissions.PLAYLIST_SRC_COUNT_PREFIX))
    }

    @Test
    fun unreachablePortalWithoutCachedTokenGrantsNothing() = runBlocking {
        // use closes the portal before its URL is used, so the address has nothing listening.
        val closed = LicencePortal.start().use { it.baseUrl() }
        System.setProperty("ralrelor.license.url", closed)
        val status = LicenseRepository(context).evaluateOnStartup()

        assertEquals(LicenseReason.SERVER_UNREACHABLE, status.reason)
        assertFalse(status.hasLicense)
        assertTrue(status.permissions.isEmpty())
    }
}
