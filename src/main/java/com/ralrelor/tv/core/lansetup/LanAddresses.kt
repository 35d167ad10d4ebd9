package com.ralrelor.tv.core.lansetup

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Detect this device's LAN IPv4 address.
 *
 * Prefers Wi-Fi, then ethernet / other links. Cellular interfaces
 * (`rmnet*`, `ccmni*`, `*pdp*`) are never chosen.
 */
object LanAddresses {

    /** Best-quality link first; lower = preferred. */
    private fun linkRank(link: LanLink): Int = when (link) {
        LanLink.WIFI -> 0
        LanLink.ETHERNET -> 1
        LanLink.OTHER -> 2
    }

    /**
     * The most useful LAN address right now, or null when there is no
     * up, non-loopback interface with a private IPv4 address.
     */
    fun detect(): LanAddress? {
        return enumerate()
    }

    private fun enumerate(): LanAddress? {
        val interfaces = NetworkInterface.getNetworkInterfaces()
            ?.let { Collections.list(it) }
            .orEmpty()

        val candidates = mutableListOf<Pair<LanAddress, Int>>()
        for (iface in interfaces) {
            if (!iface.isUp) continue
            if (iface.isLoopback) continue
            // The name is lowercased once so every prefix check below ignores case.
            val name = iface.name.lowercase()
            // Skip mobile data interfaces.
            if (name.startsWith("rmnet") || name.startsWith("ccmni") ||
                name.contains("pdp")
            ) {
                continue
            }
            val link = when {
                // Wi-Fi is tested first, so a name that matches both patterns, such as "eth-wifi",
                // ranks as Wi-Fi.
                name.startsWith("wlan") || name.contains("wifi") ||
                    name.startsWith("wl") -> LanLink.WIFI
                name.startsWith("eth") || name.startsWith("en") -> LanLink.ETHERNET
                else -> LanLink.OTHER
            }
            val rank = linkRank(link)
            for (address in Collections.list(iface.inetAddresses)) {
                if (address !is Inet4Address) continue
                if (address.isLoopbackAddress || address.isLinkLocalAddress) continue
                // Addresses with no text form are skipped.
                val ip = address.hostAddress ?: continue
                if (!isPrivateIpv4(ip)) continue
                candidates.add(LanAddress(ip, link) to rank)
            }
        }
        // Lowest rank wins, and on a tie minByOrNull keeps the first one found, so interface order
        // decides. With no candidates this returns null.
        return candidates.minByOrNull { it.second }?.first
    }

    /**
     * True for RFC1918 private IPv4 ranges (10/8, 172.16/12, 192.168/16)
     * written as four plain decimal octets.
     */
    fun isPrivateIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        val octets = IntArray(4)
        for (i in parts.indices) {
            val part = parts[i]
            if (part.isEmpty() || part.length > 3) return false
            if (part.length > 1 && part.startsWith('0')) return false
            val value = part.toIntOrNull() ?: return false
            if (value !in 0..255) return false
            octets[i] = value
        }
        val (a, b) = octets
        return when {
            a == 10 -> true
            a == 192 && b == 168 -> true
            a == 172 && b in 16..31 -> true
            else -> false
        }
    }
}
