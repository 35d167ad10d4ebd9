package com.ralrelor.tv.core.lansetup

/**
 * LAN setup page details: bare address, the link it was detected on,
 * port, and the page URL.
 */
data class LanSetupAdvertisement(
    val lanAddress: String,
    val link: LanLink,
    val port: Int,
    val pageUrl: String
)
