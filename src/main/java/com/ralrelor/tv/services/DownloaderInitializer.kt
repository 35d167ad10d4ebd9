/*
 * Builds a new ResumableHttpDownloader each time this factory is invoked.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.downloads.ResumableHttpDownloader

internal object DownloaderInitializer : () -> ResumableHttpDownloader {
    override fun invoke() = ResumableHttpDownloader()
}
