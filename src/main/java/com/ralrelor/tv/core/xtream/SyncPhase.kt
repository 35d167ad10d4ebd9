/*
 * Names the stages a sync reports progress for.
 */
package com.ralrelor.tv.core.xtream

enum class SyncPhase {
    Downloading,
    Parsing,
    Saving
}
