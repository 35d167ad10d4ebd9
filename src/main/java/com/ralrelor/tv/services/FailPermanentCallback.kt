/*
 * Binds a repository and download row to DownloadService.failPermanent, giving a suspend callback
 * that needs only the failure reason.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.core.downloads.DownloadRepository

internal class FailPermanentCallback(
    private val repo: DownloadRepository,
    private val row: DownloadEntity,
) : suspend (String) -> Unit {
    override suspend fun invoke(reason: String) =
        DownloadService.failPermanent(repo, row, reason)
}
