/*
 * Builds a transform that clears all recorded Omni EPG group fetch times.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal val resetOmniEpgThrottleUpdate: (AppSettings) -> AppSettings =
    { current -> current.copy(omniEpgGroupFetchedUtc = emptyMap()) }
