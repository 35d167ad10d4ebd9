/*
 * Stores Playlists as the requested Settings tab and then switches the phone screen to Settings.
 * Both values are state that the caller owns.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.settings.SettingsTab

/** Phone-root event: opens Settings on the Playlists tab. */
internal class PhoneRootOpenPlaylistsSettings(
    private val initialSettingsTab: MutableState<SettingsTab?>,
    private val screen: MutableState<PhoneScreen>,
) : () -> Unit {
    override fun invoke() {
        initialSettingsTab.value = SettingsTab.Playlists
        screen.value = PhoneScreen.Settings
    }
}
