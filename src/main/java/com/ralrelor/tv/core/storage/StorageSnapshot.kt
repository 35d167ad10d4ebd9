package com.ralrelor.tv.core.storage

// ── Storage diagnostics ──
//
// A breakdown of where RalreLor's own data lives, plus the whole-device
// storage picture.

data class StorageSnapshot(
    val appBytes: Long,
    // ── Device context ──
    val deviceTotalBytes: Long,
    val deviceFreeBytes: Long,
    // ── RalreLor app-specific ──
    val media: StorageCategory,
    val temporary: StorageCategory,
    val guideDatabase: StorageCategory,
    val caches: StorageCategory,
    val otherBytes: Long,
) {
    /**
     * Zero or negative total gives 0 instead of dividing by zero. Free above total clamps to 0.
     * Example: total 64 GB, free 16 GB gives 75.
     */
    val deviceUsedPercent: Int get() =
        if (deviceTotalBytes <= 0) 0
        else (((deviceTotalBytes - deviceFreeBytes) * 100) / deviceTotalBytes).toInt().coerceIn(0, 100)
}
