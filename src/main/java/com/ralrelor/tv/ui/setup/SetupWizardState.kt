/*
 * Immutable setup wizard state, so changes need copy. It starts with checking true, hidden, at the
 * Choice step with no countries and mobileLink set to LanLink.WIFI. Nullable fields such as
 * selectedCountry, error and the mobile URL, address and status stay null until set.
 */
package com.ralrelor.tv.ui.setup

import com.ralrelor.tv.core.lansetup.LanLink
import com.ralrelor.tv.core.playlist.IptvCountry

data class SetupWizardState(
    val checking: Boolean = true,
    val visible: Boolean = false,
    val step: SetupStep = SetupStep.Choice,
    val countries: List<IptvCountry> = emptyList(),
    val selectedCountry: IptvCountry? = null,
    val error: String? = null,
    val cloudSetupOpen: Boolean = false,
    val mobilePageUrl: String? = null,
    val mobileAddress: String? = null,
    val mobileLink: LanLink = LanLink.WIFI,
    val mobileStatus: String? = null,
    val mobileBusy: Boolean = false,
    val mobileFinished: Boolean = false,
    val profileName: String = "",
    val profileIconId: String = "avatar_02",
)
