/*
 * Exposes the VOD auto-upload flag from AppSettings as a selector function; the value may be null.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.settings.AppSettings

internal object CloudAutoUploadVodSelector : (AppSettings) -> Boolean? {
    override fun invoke(settings: AppSettings) =
        settings.cloudAutoUploadVod
}
