/*
 * Runs a first-run setup wizard as one immutable SetupWizardState in a StateFlow that the UI
 * observes, with each action moving between SetupStep values through copy updates. One path loads
 * the sources catalog, picks a country and imports a source after licence checks. The others use a
 * LAN server for phone-based setup, create a profile, or finish manually or through cloud setup,
 * and each of these finishing paths marks the wizard completed and hides it. The view model owns
 * at most one LAN server, and a generation counter makes callbacks from a stopped server leave
 * state untouched.
 */
package com.ralrelor.tv.ui.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.lansetup.LanSetupApplyResult
import com.ralrelor.tv.core.lansetup.LanSetupServer
import com.ralrelor.tv.core.lansetup.LanSetupStart
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.playlist.IptvCountry
import com.ralrelor.tv.core.playlist.IptvSource

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SetupWizardViewModel(
    private val core: RalreLorCore,
) : ViewModel() {

    /**
     * Only this view model writes the state; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(SetupWizardState())
    val state: StateFlow<SetupWizardState> = _state.asStateFlow()

    /**
     * The server currently running for phone setup. It is replaced or cleared only through
     * stopMobileServer.
     */
    private var mobileServer: LanSetupServer? = null

    // Bumped whenever the LAN server is stopped, so callbacks from an older server are ignored.
    private val mobileGeneration = AtomicInteger(0)

    init {
        viewModelScope.launch {
            // If reading the flag throws, the wizard is shown anyway. The state stays in checking
            // mode until this read returns.
            val show = runCatching { core.settingsRepository.shouldShowSetupWizard() }.getOrDefault(true)
            _state.update { it.copy(checking = false, visible = show) }
        }
    }

    fun chooseLocalSources() {
        _state.update { it.copy(step = SetupStep.LicenseWarning, error = null) }
    }

    fun acceptLicenseWarning() {
        viewModelScope.launch {
            _state.update { it.copy(step = SetupStep.LoadingCatalog, error = null) }
            // On failure the step returns to LicenseWarning with the error message, and getOrNull
            // plus return ends the launch before the Country step.
            val catalog = runCatching { core.iptvCatalogApi.load() }
                .onFailure { error ->
                    _state.update { it.copy(step = SetupStep.LicenseWarning, error = error.message ?: "Could not load the sources catalog.") }
                }
                .getOrNull() ?: return@launch
            // For example, a locale country of "DE" matches a catalog code "de" because case is
            // ignored. With no match, selectedCountry is null.
            val defaultCountry = Locale.getDefault().country
            val suggested = catalog.countries.firstOrNull { it.code.equals(defaultCountry, ignoreCase = true) }
            _state.update {
                it.copy(
                    step = SetupStep.Country,
                    countries = catalog.countries,
                    selectedCountry = suggested,
                )
            }
        }
    }

    fun selectCountry(country: IptvCountry) {
        _state.update { it.copy(step = SetupStep.Source, selectedCountry = country, error = null) }
    }

    fun importSource(source: IptvSource, onComplete: () -> Unit) {
        // Without a selected country the call does nothing, and onComplete is never invoked.
        val country = _state.value.selectedCountry ?: return
        viewModelScope.launch {
            _state.update { it.copy(step = SetupStep.Importing, error = null) }
            val result = runCatching {
                core.licenseRepository.evaluateOnStartup()
                // Each failed check throws IllegalStateException, and onFailure below copies its
                // message into the state's error.
                check(LicensePermissions.has("PLAYLIST")) { "This feature is for premium users only" }
                // A missing count is treated as 0, so the check below then rejects every import.
                // With max 2 and two configured endpoints, 2 < 2 is false and the import is
                // refused.
                val max = LicensePermissions.countedValue("PLAYLIST_SRC_COUNT_") ?: 0
                // Endpoints that already have a portal, M3U or MAC address configured.
                val current = core.currentSettings().endpoints.count {
                    !(it.portalUrl.isBlank() && it.m3uUrl.isBlank() && it.macAddress.isBlank())
                }
                check(current < max) { "Your licence does not allow another playlist source." }
                val sync = core.importCatalogSource(country.name, source)
                // A live error turns the import into a failure before markSetupWizardCompleted, so
                // the wizard stays open on the Source step.
                if (sync.liveError != null) {
                    error(sync.liveError ?: "Playlist import failed.")
                }
                core.settingsRepository.markSetupWizardCompleted()
            }
            result
                .onSuccess {
                    _state.update { it.copy(visible = false) }
                    // Runs only after the import succeeds and the wizard is marked completed.
                    onComplete()
                }
                .onFailure { error ->
                    _state.update { it.copy(step = SetupStep.Source, error = error.message ?: "Could not import this playlist.") }
                }
        }
    }

    fun beginMobileSetup() {
        // Repeat calls are ignored once a page URL is shown. A call made while the server is still
        // starting restarts it.
        if (_state.value.step == SetupStep.Mobile && _state.value.mobilePageUrl != null) return
        viewModelScope.launch {
            stopMobileServer()
            // Read after stopMobileServer has incremented the counter, so this is this launch's
            // own generation. Any later stop makes it stale.
            val myGen = mobileGeneration.get()
            _state.update {
                it.copy(
                    step = SetupStep.Mobile,
                    mobileBusy = true,
                    mobileStatus = "Starting…",
                    error = null,
                    mobilePageUrl = null,
                    mobileAddress = null,
                    mobileFinished = false,
                )
            }
            val server = LanSetupServer(
                applyPlaylist = { data ->
                    kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                        core.applyLanSetupPlaylist(data) { message ->
                            if (mobileGeneration.get() == myGen) {
                                _state.update { it.copy(error = null, mobileStatus = message, mobileBusy = true) }
                            }
                        }
                    }
                },
                listener = object : LanSetupServer.Listener() {
                    // The error is cleared only while busy, so an idle status keeps the last error
                    // visible.
                    override fun onStatus(message: String, busy: Boolean) {
                        if (mobileGeneration.get() != myGen) return
                        _state.update {
                            it.copy(
                                mobileStatus = message,
                                mobileBusy = busy,
                                error = if (busy) null else it.error,
                            )
                        }
                    }

                    override fun onResult(result: LanSetupApplyResult) {
                        if (mobileGeneration.get() != myGen) return
                        // Successful results leave the state as it is, and completion is handled
                        // by onFinished.
                        if (result.ok) return
                        _state.update { it.copy(error = result.message, mobileStatus = "Waiting for your phone…", mobileBusy = false) }
                    }

                    override fun onFinished() {
                        if (mobileGeneration.get() != myGen) return
                        // The callback is not a suspend function, so finishing is launched on
                        // viewModelScope.
                        viewModelScope.launch { finishMobileSetup() }
                    }
                },
            )
            // Stored before start so that a stop issued during startup can reach this server.
            mobileServer = server
            val started = withContext(Dispatchers.IO) { server.start() }
            // If the wizard went back, restarted or was cleared while start ran, this server is
            // stale. It is stopped and its start result is discarded.
            if (mobileGeneration.get() != myGen) {
                server.stop()
                return@launch
            }
            when (started) {
                is LanSetupStart.Ready -> {
                    _state.update {
                        it.copy(
                            error = null,
                            mobilePageUrl = started.advertisement.pageUrl,
                            mobileAddress = started.advertisement.lanAddress,
                            mobileLink = started.advertisement.link,
                            mobileStatus = "Waiting for your phone…",
                            mobileBusy = false,
                        )
                    }
                }
                is LanSetupStart.Failed -> _state.update { it.copy(error = started.message, mobileStatus = null, mobileBusy = false) }
            }
        }
    }

    private suspend fun finishMobileSetup() {
        // Stopping first bumps the generation, so any later callbacks from this server are
        // ignored.
        stopMobileServer()
        core.settingsRepository.markSetupWizardCompleted()
        _state.update {
            it.copy(
                visible = false,
                cloudSetupOpen = false,
                mobilePageUrl = null,
                mobileStatus = null,
                mobileBusy = false,
                mobileFinished = true,
            )
        }
    }

    private fun stopMobileServer() {
        // The counter is incremented before the server is stopped, so callbacks that race with
        // stop already see a stale generation.
        mobileGeneration.incrementAndGet()
        val server = mobileServer
        mobileServer = null
        server?.stop()
    }

    fun showProfileStep() {
        _state.update { it.copy(step = SetupStep.Profile, error = null) }
    }

    fun updateProfileDraft(name: String, iconId: String) {
        _state.update { it.copy(profileName = name, profileIconId = iconId) }
    }

    fun submitProfile(onComplete: () -> Unit) {
        viewModelScope.launch {
            // A failure to create the profile is swallowed, and the wizard is still marked
            // completed.
            runCatching {
                core.settingsRepository.createProfile(_state.value.profileName, _state.value.profileIconId)
            }
            core.settingsRepository.markSetupWizardCompleted()
            _state.update { it.copy(visible = false, cloudSetupOpen = false) }
            onComplete()
        }
    }

    fun finishManual(onComplete: () -> Unit) {
        viewModelScope.launch {
            core.settingsRepository.markSetupWizardCompleted()
            _state.update { it.copy(visible = false, cloudSetupOpen = false) }
            onComplete()
        }
    }

    fun finishCloud(onComplete: () -> Unit) {
        viewModelScope.launch {
            core.settingsRepository.markSetupWizardCompleted()
            _state.update { it.copy(visible = false, cloudSetupOpen = false) }
            onComplete()
        }
    }

    fun beginCloud(onOpenCloud: () -> Unit) {
        // The wizard is hidden but not marked completed. cancelCloud brings it back on the Choice
        // step, and finishCloud completes it.
        _state.update { it.copy(visible = false, cloudSetupOpen = true) }
        onOpenCloud()
    }

    fun cancelCloud() {
        // This acts only when cloud setup was opened through beginCloud.
        if (!_state.value.cloudSetupOpen) return
        _state.update { it.copy(visible = true, cloudSetupOpen = false, step = SetupStep.Choice) }
    }

    fun back() {
        // Back is ignored while the phone flow is busy, for example while a playlist is being
        // applied.
        if (_state.value.mobileBusy) return
        if (_state.value.step == SetupStep.Mobile) {
            stopMobileServer()
        }
        _state.update {
            // Each step maps to its previous step. For example, Source goes to Country, and
            // Profile and Mobile go straight to Choice. Choice stays where it is, with only the
            // error cleared.
            when (it.step) {
                SetupStep.Choice -> it.copy(step = SetupStep.Choice, error = null)
                SetupStep.LicenseWarning -> it.copy(step = SetupStep.Choice, error = null)
                SetupStep.LoadingCatalog -> it.copy(step = SetupStep.LicenseWarning, error = null)
                SetupStep.Country -> it.copy(step = SetupStep.LicenseWarning, error = null)
                SetupStep.Source -> it.copy(step = SetupStep.Country, error = null)
                SetupStep.Importing -> it.copy(step = SetupStep.Source, error = null)
                SetupStep.Profile -> it.copy(step = SetupStep.Choice, error = null)
                // Leaving Mobile clears the advertised address and status along with stopping the
                // server above.
                SetupStep.Mobile -> it.copy(
                    step = SetupStep.Choice,
                    error = null,
                    mobilePageUrl = null,
                    mobileAddress = null,
                    mobileStatus = null,
                    mobileBusy = false,
                )
            }
        }
    }

    /**
     * Stops the LAN server so it does not outlive the view model.
     */
    override fun onCleared() {
        stopMobileServer()
        super.onCleared()
    }
}
