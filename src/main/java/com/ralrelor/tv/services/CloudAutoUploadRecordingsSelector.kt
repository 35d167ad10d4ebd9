/*
 * Exposes the recordings auto-upload flag from AppSettings as a selector function; the flag is
 * nullable, so it may be unset.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.settings.AppSettings

internal object CloudAutoUploadRecordingsSelector : (AppSettings) -> Boolean? {
    override fun invoke(settings: AppSettings) =
        settings.cloudAutoUploadRecordings
}
