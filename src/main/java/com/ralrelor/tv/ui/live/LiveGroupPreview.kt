/*
 * Describes one keyed, titled live group preview, with its loading flag and channels.
 */
package com.ralrelor.tv.ui.live

data class LiveGroupPreview(
    val key: String,
    val title: String,
    val loading: Boolean,
    val channels: List<LiveGroupPreviewChannel> = emptyList(),
)
