/*
 * Returns an upload access token, taking the current Google Drive token when one is available and
 * otherwise the token given at construction.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.cloud.GoogleDriveAuthManager

internal class UploadTokenProvider(
    private val service: DownloadService,
    private val token: String,
) : () -> String {
    override fun invoke(): String =
        GoogleDriveAuthManager.getAccessToken(service.applicationContext) ?: token
}
