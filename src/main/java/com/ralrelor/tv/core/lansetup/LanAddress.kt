package com.ralrelor.tv.core.lansetup

/** A LAN IPv4 address tagged with the kind of link it sits on. */
data class LanAddress(val ipv4: String, val link: LanLink)
