package com.ralrelor.tv.cloud

import android.content.Context

import com.ralrelor.tv.core.cloud.SmbStreamProxy

/**
 * Process-wide holder for the SMB localhost proxy.
 *
 * The proxy is lazily started once and reads its config from [SmbConfigStore]
 * through a supplier, so setting changes need no rebind.
 */
object SmbPlayback {

    @Volatile
    private var proxy: SmbStreamProxy? = null

    /**
     * The volatile read skips the lock once created; the second check stops two threads both
     * creating a proxy.
     */
    private fun ensure(context: Context): SmbStreamProxy {
        proxy?.let { return it }
        synchronized(this) {
            proxy?.let { return it }
            val appContext = context.applicationContext
            // The supplier is re-read on use, so setting changes apply without a new proxy.
            val created = SmbStreamProxy({ SmbConfigStore.activeConfig(appContext) })
            // Started before publishing, so callers never receive an unstarted proxy.
            created.start()
            proxy = created
            return created
        }
    }

    /** The URL to play for a given SMB file. */
    fun playUrl(context: Context, fileName: String): String? =
        ensure(context).playUrl(fileName)
}
