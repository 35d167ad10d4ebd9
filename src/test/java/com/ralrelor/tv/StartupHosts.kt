package com.ralrelor.tv

import java.net.InetAddress
import java.net.ServerSocket

/**
 * Points the services the app calls at start (licence portal, cloud backup, guide) at a loopback
 * port nobody listens on, so its background work fails at once instead of going out. Returns that
 * base URL.
 */
internal fun pointStartupServicesAtClosedPort(): String {
    val loopback = InetAddress.getLoopbackAddress()
    val port = ServerSocket(0, 1, loopback).use { it.localPort }
    val closed = "http://${loopback.hostAddress}:$port"
    for (name in listOf("ralrelor.license.url", "ralrelor.backup.url", "ralrelor.guide.url")) {
        System.setProperty(name, closed)
    }
    return closed
}
