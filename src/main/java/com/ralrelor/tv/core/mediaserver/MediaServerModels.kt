/*
 * Shared constants: a reserved favourites library id and the device-link page address.
 */
package com.ralrelor.tv.core.mediaserver

const val FAVOURITES_LIBRARY_ID: String = "__favourites__"
const val PLEX_LINK_URL: String = "https://www.plex.tv/link/"
