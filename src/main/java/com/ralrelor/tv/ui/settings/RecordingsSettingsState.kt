/*
 * Immutable recordings and upload settings; every toggle defaults to off except Wi-Fi-only and
 * retry on error.
 */
package com.ralrelor.tv.ui.settings

data class RecordingsSettingsState(
    val cloudSaveEnabled: Boolean = false,
    val autoUploadRecordings: Boolean = false,
    val autoUploadVod: Boolean = false,
    val maxTotalSizeMb: Int = 5120,
    val wifiOnly: Boolean = true,
    val retryDownloadOnError: Boolean = true
)
