/*
 * Device-link PIN details; the link page defaults to the shared link URL constant.
 */
package com.ralrelor.tv.core.mediaserver

data class PlexPin(
    val id: String,
    val code: String,
    val deviceId: String,
    val linkUrl: String = PLEX_LINK_URL,
)
