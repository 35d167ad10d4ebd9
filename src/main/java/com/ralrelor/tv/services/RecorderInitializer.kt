/*
 * Builds a new LiveStreamRecorder each time this factory is invoked.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.downloads.LiveStreamRecorder

internal object RecorderInitializer : () -> LiveStreamRecorder {
    override fun invoke() = LiveStreamRecorder()
}
