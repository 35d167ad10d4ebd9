package com.ralrelor.tv.core.license

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

/**
 * This device's [DeviceIdentity]: the MAC of its ethernet or Wi-Fi interface and a motherboard
 * UUID derived from the Android id. Both stay the same across app starts.
 */
object DeviceIdentityProvider {

    @Volatile
    private var cached: DeviceIdentity? = null

    fun get(context: Context): DeviceIdentity =
        cached ?: synchronized(this) {
            cached ?: read(context.applicationContext).also { cached = it }
        }

    @SuppressLint("HardwareIds")
    private fun read(context: Context): DeviceIdentity {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val uuid = UUID.nameUUIDFromBytes("ralrelor:$androidId".toByteArray(Charsets.UTF_8))
        return DeviceIdentity(mac = interfaceMac() ?: macFrom(uuid), motherboardUuid = uuid.toString())
    }

    /** Wired first, then Wi-Fi; Android hides the real address from apps as 02:00:00:00:00:00. */
    private fun interfaceMac(): String? {
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } }
            .getOrNull().orEmpty()
        for (prefix in listOf("eth", "wlan")) {
            for (iface in interfaces) {
                if (!iface.name.startsWith(prefix)) continue
                val bytes = runCatching { iface.hardwareAddress }.getOrNull() ?: continue
                if (bytes.size != 6 || bytes.all { it == 0.toByte() }) continue
                val mac = format(bytes)
                if (mac != "02:00:00:00:00:00") return mac
            }
        }
        return null
    }

    /** A locally administered MAC taken from the device UUID when no interface reports one. */
    private fun macFrom(uuid: UUID): String {
        val bytes = ByteArray(6) { i -> (uuid.mostSignificantBits ushr (8 * (7 - i))).toByte() }
        bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte()
        return format(bytes)
    }

    private fun format(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }
}
