package com.ralrelor.tv.ui.setup

import com.ralrelor.tv.ui.UiStandIns
import com.ralrelor.tv.ui.app
import com.ralrelor.tv.ui.await
import com.ralrelor.tv.ui.viewModel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CatalogServer

@RunWith(RobolectricTestRunner::class)
class SetupWizardViewModelTest {
    companion object {
        private lateinit var standIns: UiStandIns
        private lateinit var catalog: CatalogServer

        @BeforeClass
        @JvmStatic
        fun start() {
            standIns = UiStandIns()
            catalog = CatalogServer.start()
            // Set once for the class, before any wizard is created.
            System.setProperty("ralrelor.catalog.url", catalog.catalogUrl())
            System.setProperty("ralrelor.catalog.streams.url", catalog.streamsPrefix())
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            catalog.close()
            standIns.close()
        }
    }

    private val settings get() = app().core.settingsRepository

    /** First run: no playlist source and setup never completed. */
    @Before
    fun firstRun() = runBlocking {
        app().core.saveEndpoints(emptyList(), null)
        // Deleting the flag as well as the endpoints is what makes every test a first run.
        app().core.database.settingsKvDao().delete("setup_wizard_completed")
    }

    private fun shownWizard(): SetupWizardViewModel {
        val vm = viewModel<SetupWizardViewModel>()
        // The visible flag is read only once checking is over.
        assertTrue(await { vm.state.value.takeIf { !it.checking } }.visible)
        return vm
    }

    @Test
    fun showsOnFirstRunAndCreatingTheFirstProfileClosesItForGood() {
        val vm = shownWizard()
        vm.showProfileStep()
        // Only the name changes; the current icon id is passed back as it is.
        vm.updateProfileDraft("Garden", vm.state.value.profileIconId)
        var closed = false
        vm.submitProfile { closed = true }
        // Waits until submitProfile reports that it is done.
        await { closed.takeIf { it } }

        assertFalse(vm.state.value.visible)
        // The install's untouched Main profile is the one renamed.
        assertEquals(listOf("Garden"), runBlocking { settings.profileSummaries() }.map { it.name })
        // The wizard stays closed on later starts.
        assertFalse(runBlocking { settings.shouldShowSetupWizard() })
    }

    @Test
    fun importingACountryPlaylistIsRefusedByTheLicenceGate() {
        val vm = shownWizard()
        vm.chooseLocalSources()
        vm.acceptLicenseWarning()
        // After choosing local sources and accepting the warning, the Country step lists
        // countries, and the first one is used.
        val country = await { vm.state.value.takeIf { it.step == SetupStep.Country }?.countries?.first() }
        vm.selectCountry(country)
        var imported = false
        vm.importSource(country.sources.first()) { imported = true }
        // The refusal lands on the Source step as its error.
        val error = await { vm.state.value.takeIf { it.step == SetupStep.Source }?.error }

        assertEquals("This feature is for premium users only", error)
        assertFalse(imported)
        // A refused import leaves setup still due.
        assertTrue(runBlocking { settings.shouldShowSetupWizard() })
    }

    @Test
    fun mobileSetupServesThePageAndReportsARefusedPlaylist() {
        val vm = shownWizard()
        vm.beginMobileSetup()
        val pageUrl = await { vm.state.value.mobilePageUrl }
        val http = OkHttpClient()
        // The served setup page answers 200.
        assertEquals(200, http.newCall(Request.Builder().url(pageUrl).build()).execute().use { it.code })

        // substringAfter keeps everything after the first "t=", so the token is expected to end
        // the URL.
        val token = pageUrl.substringAfter("t=")
        val playlist = """{"token":"$token","type":"xtream","label":"Home","portal":"${standIns.iptv.portalUrl()}","username":"user","password":"pass"}"""
        // The API address shares the page's origin: everything before "/setup", plus
        // "/api/playlist".
        http.newCall(
            Request.Builder().url(pageUrl.substringBefore("/setup") + "/api/playlist")
                .post(playlist.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
        // The posted playlist reaches the ViewModel, which reports the gate's refusal as its
        // error.
        val error = await { vm.state.value.error }

        assertEquals("This feature is for premium users only", error)
        assertTrue(vm.state.value.visible)
        vm.back()
        // Back from mobile setup returns to the first choice.
        assertEquals(SetupStep.Choice, vm.state.value.step)
    }
}
