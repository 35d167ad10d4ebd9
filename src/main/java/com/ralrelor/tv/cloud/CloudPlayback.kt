package com.ralrelor.tv.cloud

import android.content.Context
import com.ralrelor.tv.core.cloud.CloudStreamProxy

/**
 * Process-wide holder of the range proxy that turns a cloud-saved Drive file id into a local URL
 * players can fetch. The proxy is created and started once, on first use.
 *
 * The proxy's access-token callback resolves the OAuth token through
 * [GoogleDriveAuthManager.getAccessToken].
 */
object CloudPlayback {

    @Volatile private var proxy: CloudStreamProxy? = null

    private fun ensure(context: Context): CloudStreamProxy {
        proxy?.let { return it }
        // Re-checked under the lock so concurrent first callers create and start only one proxy.
        return synchronized(this) {
            proxy ?: run {
                val appContext = context.applicationContext
                CloudStreamProxy(
                    { GoogleDriveAuthManager.getAccessToken(appContext) },
                ).also {
                    it.start()
                    // Published only after start(), so the lock-free fast path never returns an
                    // unstarted proxy.
                    proxy = it
                }
            }
        }
    }

    /** A proxied local URL for a cloud-saved Drive file id. */
    fun playUrl(context: Context, fileId: String): String? =
        ensure(context).playUrl(fileId)
}
