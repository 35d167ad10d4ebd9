package com.ralrelor.tv.cloud

import android.content.Context
import com.ralrelor.tv.core.settings.AppSettings

/**
 * Resolves which cloud backend recordings are written to.
 *
 * A usable SMB configuration wins over a connected Google Drive, and the whole thing is gated by the
 * cloud/NAS-save setting.
 */
object CloudBackend {

    enum class Kind { NONE, DRIVE, SMB }

    /** The backend recordings would be written to right now, or [Kind.NONE] if there isn't one. */
    fun active(context: Context, settings: AppSettings): Kind {
        if (!settings.cloudSaveEnabled) return Kind.NONE
        return when {
            // SMB is checked before Drive, so a usable share wins even when Drive is also
            // connected.
            SmbConfigStore.current(context).usable -> Kind.SMB
            GoogleDriveAuthManager.isConnected(context) -> Kind.DRIVE
            else -> Kind.NONE
        }
    }

    /**
     * Whether a recording can be written directly to a cloud backend: true when cloud saving is
     * enabled and either a usable SMB share or a connected Google Drive is available.
     */
    fun directRecordingAvailable(context: Context, cloudSaveEnabled: Boolean): Boolean {
        // Same rules as active(), but the setting is passed in; returns true exactly when active()
        // would not be NONE.
        if (!cloudSaveEnabled) return false
        if (SmbConfigStore.current(context).usable) return true
        return GoogleDriveAuthManager.isConnected(context)
    }
}
