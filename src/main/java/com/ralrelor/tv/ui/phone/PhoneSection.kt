/*
 * Defines the four phone UI sections, and gives each one a display title and a Material icon.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/** The main sections of the phone UI. */
enum class PhoneSection(val title: String, val icon: ImageVector) {
    Live("Live TV", Icons.Default.LiveTv),
    Movies("Movies", Icons.Default.Movie),
    /**
     * The displayed title is "TV Shows" while the constant is named Series, so a lookup by name
     * and a lookup by title give different strings.
     */
    Series("TV Shows", Icons.Default.Tv),
    Downloads("Downloads", Icons.Default.Download),
}
