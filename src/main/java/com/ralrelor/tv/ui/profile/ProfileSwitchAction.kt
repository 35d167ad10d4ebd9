/*
 * Runs a profile switch as a zero-argument callback, doing each step in order inside one coroutine
 * on the given scope: the repository switch, clearing the profile choice, closing the picker,
 * reloading the profile states, then calling onSwitched.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.account.AccountProfiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileSwitchAction(
    private val scope: CoroutineScope,
    private val app: RalreLorApplication,
    private val profile: AccountProfiles.Summary,
    private val onSwitched: (String) -> Unit,
    private val openState: MutableState<Boolean>,
    private val profilesState: MutableState<List<AccountProfiles.Summary>>,
    private val activeIdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val s = app.core.settingsRepository.switchProfile(profile.id)
            app.core.clearProfileChoice()
            openState.value = false
            reloadProfiles(app, profilesState, activeIdState)
            // A missing last playlist id reaches onSwitched as an empty string.
            onSwitched(s.lastPlaylistId.orEmpty())
        }
    }
}
