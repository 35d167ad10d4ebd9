/*
 * Wraps one cloud file and the view model as a no-argument callback that deletes that file by id.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.cloud.CloudFile
import com.ralrelor.tv.ui.downloads.DownloadsViewModel

/** Delete action for a cloud file. */
internal class CloudDeleteAction(
    private val vm: DownloadsViewModel,
    private val file: CloudFile,
) : () -> Unit {
    override fun invoke() {
        vm.deleteCloud(file.id)
    }
}
