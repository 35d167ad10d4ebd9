package com.ralrelor.tv.core.downloads

import com.ralrelor.tv.core.data.db.DownloadEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/** Queues a direct download of [sourceUrl] into a unique file under [subDir]. */
suspend fun DownloadRepository.enqueueDirect(
    containerExtension: String?,
    sourceUrl: String,
    subDir: String,
    label: String,
    kind: String,
    posterUrl: String?,
): DownloadEntity = withContext(Dispatchers.IO) {
    // Extension precedence: the caller's container, then one taken from the URL, then "mp4" when
    // neither gives one.
    val ext = containerExtension
        ?: extFromUrl(sourceUrl)
        ?: "mp4"
    // Leading dots are trimmed, so ".mkv" and "mkv" name the same extension.
    val target = uniqueFile(downloadsDir(subDir), sanitizeFileName(label), ext.trimStart('.'))
    insert(
        DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = kind,
            status = "queued",
            title = label,
            sourceUrl = sourceUrl,
            localPath = target.absolutePath,
            playlistId = null,
            posterUrl = posterUrl,
        ),
    )
}
