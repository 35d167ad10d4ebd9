/*
 * Holds one process-wide app type that any thread can read; set trims and lowercases it, and
 * stores null for null or blank input.
 */
package com.ralrelor.tv.core.license

object LicenseAppType {
    const val ANDROID_TV = "android-tv"
    const val ANDROID_PHONE = "android-phone"

    @Volatile
    var current: String? = null
        private set

    fun set(appType: String?) {
        current = appType?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
    }
}
