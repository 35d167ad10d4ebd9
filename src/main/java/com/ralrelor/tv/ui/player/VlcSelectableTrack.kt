/*
 * Describes one track choice by id, display label and current selection.
 */
package com.ralrelor.tv.ui.player

data class VlcSelectableTrack(
    val id: Int,
    val label: String,
    val selected: Boolean
)
