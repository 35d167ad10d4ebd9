/*
 * Creates a profile from the name and icon states, then in order clears the name, leaves create
 * mode, closes the picker, clears the profile choice, reloads the profile states and reports the
 * new profile's last playlist id, all inside one coroutine on the given scope.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.account.AccountProfiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileSwitcherButtonCreateAction(
    private val scope: CoroutineScope,
    private val app: RalreLorApplication,
    private val onSwitched: (String) -> Unit,
    private val nameState: MutableState<String>,
    private val iconIdState: MutableState<String>,
    private val creatingState: MutableState<Boolean>,
    private val openState: MutableState<Boolean>,
    private val profilesState: MutableState<List<AccountProfiles.Summary>>,
    private val activeIdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val n = nameState.value
            val created = app.core.settingsRepository.createProfile(n, iconIdState.value)
            // If createProfile throws, the remaining steps are skipped and the typed name stays.
            nameState.value = ""
            creatingState.value = false
            openState.value = false
            app.core.clearProfileChoice()
            reloadProfiles(app, profilesState, activeIdState)
            onSwitched(created.lastPlaylistId.orEmpty())
        }
    }
}
