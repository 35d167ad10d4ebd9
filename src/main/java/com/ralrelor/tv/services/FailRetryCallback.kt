/*
 * Binds a repository, download row and service to DownloadService.failRetry, so the resulting
 * suspend callback needs only the failure reason.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.core.downloads.DownloadRepository

internal class FailRetryCallback(
    private val repo: DownloadRepository,
    private val row: DownloadEntity,
    private val service: DownloadService,
) : suspend (String) -> Unit {
    override suspend fun invoke(reason: String) =
        DownloadService.failRetry(repo, row, service, reason)
}
