package com.ralrelor.tv.ui

import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import org.robolectric.Shadows.shadowOf
import stubs.IptvServer
import stubs.LicencePortal

/** The licence portal (always refuses) and the IPTV portal the app's ViewModels are tested against. */
internal class UiStandIns {
    val licence: LicencePortal
    val iptv: IptvServer = IptvServer.start()

    init {
        pointStartupServicesAtClosedPort()
        licence = LicencePortal.start()
        System.setProperty("ralrelor.license.url", licence.baseUrl())
    }

    fun xtreamSource(endpointId: String, accountId: String, password: String = iptv.password) = XtreamEndpointEntry(
        id = endpointId,
        label = endpointId,
        portalUrl = iptv.portalUrl(),
        playlists = listOf(XtreamPlaylistEntry(id = accountId, username = iptv.username, password = password)),
    )

    fun close() {
        iptv.close()
        licence.close()
    }
}

/** The app keeps one database for the whole test run, so each test sets the state it starts from. */
internal fun app(): RalreLorApplication = ApplicationProvider.getApplicationContext()

/** A ViewModel as the app's factory builds it from the running app's core. */
internal inline fun <reified T : ViewModel> viewModel(): T = AppViewModelFactory(app()).create(T::class.java)

/**
 * Runs the main looper (where the ViewModels resume), moving its clock on with real time so their
 * delays pass, until [probe] gives a value.
 */
internal fun <T : Any> await(timeoutMs: Long = 30_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out waiting for the ViewModel" }
        Thread.sleep(20)
    }
}
