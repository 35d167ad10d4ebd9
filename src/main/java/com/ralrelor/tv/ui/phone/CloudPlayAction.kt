/*
 * Resolves one cloud file's play URL through the view model and passes it, with the file's name
 * and size, to onPlayCloud.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.cloud.CloudFile
import com.ralrelor.tv.ui.downloads.DownloadsViewModel

/** Play action for a cloud file. */
internal class CloudPlayAction(
    private val vm: DownloadsViewModel,
    private val file: CloudFile,
    private val onPlayCloud: (String, String, Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val url = vm.cloudPlayUrl(file.id)
        // When the URL is null, nothing is played.
        if (url != null) onPlayCloud(url, file.name, file.size)
    }
}
