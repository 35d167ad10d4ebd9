package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.account.AccountProfiles

/** Reads the stored profiles and the active profile id into the picker's states. */
internal suspend fun reloadProfiles(
    app: RalreLorApplication,
    profilesState: MutableState<List<AccountProfiles.Summary>>,
    activeIdState: MutableState<String>,
) {
    profilesState.value = app.core.settingsRepository.profileSummaries()
    activeIdState.value = app.core.settingsRepository.activeProfileId().orEmpty()
}
