package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.account.AccountProfiles

// Refreshes the profile list and active profile when the picker opens.
internal suspend fun profileSwitcherButtonOpenPicker(
    app: RalreLorApplication,
    profilesState: MutableState<List<AccountProfiles.Summary>>,
    activeIdState: MutableState<String>,
) {
    // This is the same reload the switch and create actions run after changing profiles.
    reloadProfiles(app, profilesState, activeIdState)
}
