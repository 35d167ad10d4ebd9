/*
 * Identifies one browsable library by connection and library ids, with name and provider.
 */
package com.ralrelor.tv.core.mediaserver

data class MediaBrowseLibrary(
    val connectionId: String,
    val libraryId: String,
    val name: String,
    val provider: String,
)
