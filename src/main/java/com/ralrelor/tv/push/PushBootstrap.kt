/*
 * Fetches the Firebase Cloud Messaging token and passes it to onToken asynchronously, only when a
 * Firebase app is initialised; every failure is logged and skips the callback.
 */
package com.ralrelor.tv.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Helper to obtain the current FCM token for portal push-notification delivery.
 *
 * When Firebase isn't configured this is a no-op.
 */
object PushBootstrap {

    fun registerToken(context: Context, onToken: (String) -> Unit) {
        // An exception while checking counts as Firebase being absent.
        val hasFirebase = runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)
        if (!hasFirebase) {
            Log.i("RalreLorPush", "Firebase not configured — skipping FCM token registration.")
            return
        }
        // Catches failures while starting the request; the listener runs later, outside this
        // block.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("RalreLorPush", "Could not obtain FCM token", task.exception)
                    return@addOnCompleteListener
                }
                // Null or blank tokens are dropped, so onToken only ever sees a non-blank string.
                task.result?.takeIf { it.isNotBlank() }?.let(onToken)
            }
        }.exceptionOrNull()?.let { Log.w("RalreLorPush", "FCM token request failed", it) }
    }
}
