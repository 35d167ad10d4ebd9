package com.ralrelor.tv.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

/**
 * Cast options, discovered via the AndroidManifest's
 * `com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME` meta-data.
 *
 * `CastMediaOptions.notificationOptions` is left null so Cast does not post its own
 * media notification.
 */
class CastOptionsProvider : OptionsProvider {

    /**
     * Called by the Cast framework to build its options; the receiver is the default media
     * receiver, so no custom receiver app is needed.
     */
    override fun getCastOptions(context: Context): CastOptions {
        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(null)
            .build()

        // Google's Default Media Receiver.
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Null adds no extra session providers beyond the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
