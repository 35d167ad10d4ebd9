package com.ralrelor.tv

import androidx.compose.runtime.compositionLocalOf

/**
 * Composables read false unless an ancestor provides a value.
 */
val LocalIsInPip = compositionLocalOf { false }
