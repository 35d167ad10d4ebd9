package com.ralrelor.tv.core.license

/** The hardware ids a licence and the cloud backup are bound to. */
data class DeviceIdentity(
    val mac: String,
    val motherboardUuid: String,
)
