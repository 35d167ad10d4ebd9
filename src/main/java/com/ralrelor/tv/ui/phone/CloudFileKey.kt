/*
 * Turns a cloud file into the list key "cloud-" plus its id.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.cloud.CloudFile

/** Stable cloud-row keys. */
internal object CloudFileKey : (CloudFile) -> String {
    override fun invoke(file: CloudFile): String = "cloud-${file.id}"
}
