/*
 * Each function only reads or assigns .value on the MutableState passed in, with no checks or
 * changes to the value. A write goes through Compose's snapshot system, so composables that read
 * that state recompose.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

// Reads and writes of the phone root's shared states, as the root's actions call them.

internal fun readSection(state: MutableState<PhoneSection>): PhoneSection = state.value

internal fun readLiveView(state: MutableState<LiveView>): LiveView = state.value

internal fun writeLiveView(state: MutableState<LiveView>, value: LiveView) {
    state.value = value
}

internal fun readSearchActive(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeStorageDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
