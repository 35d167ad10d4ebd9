/*
 * Result of VodDeepLink.parse; there kind is always movie or series, and libraryId is never blank.
 */
package com.ralrelor.tv.home

data class VodDeepLinkTarget(
    val kind: String,
    val libraryId: String,
    val itemId: Long,
)
