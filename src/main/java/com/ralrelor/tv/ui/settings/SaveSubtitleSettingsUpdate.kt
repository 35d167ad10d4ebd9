/*
 * Saves subtitle preferences. The language is trimmed and lowercased, so " EN " becomes "en". The
 * username is trimmed and the password is stored as given.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal fun saveSubtitleSettingsUpdate(subtitles: SubtitleSettingsState): (AppSettings) -> AppSettings =
    { current ->
        current.copy(
            defaultSubtitleLanguage = subtitles.defaultLanguage.trim().lowercase(),
            opensubtitlesUsername = subtitles.opensubtitlesUsername.trim(),
            opensubtitlesPassword = subtitles.opensubtitlesPassword,
        )
    }
