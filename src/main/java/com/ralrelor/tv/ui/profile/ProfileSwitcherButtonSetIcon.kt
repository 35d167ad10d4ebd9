/*
 * Stores the avatar's id in the icon state on invoke, and the create action later reads it as the
 * new profile's icon.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.account.AccountProfiles

internal class ProfileSwitcherButtonSetIcon(
    private val avatar: AccountProfiles.Avatar,
    private val iconIdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        iconIdState.value = avatar.id
    }
}
