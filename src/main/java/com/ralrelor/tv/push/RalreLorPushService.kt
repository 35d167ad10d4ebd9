package com.ralrelor.tv.push

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralrelor.tv.CloudConfigSyncEvent
import com.ralrelor.tv.RalreLorApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives RalreLor portal push messages.
 *
 * The `data` payload keys read here:
 *   - `type`            — handled when it is `config_available`.
 *   - `backup_id`       — id of the pushed backup.
 *   - `message_id`      — id of the push message, passed along when applying the config.
 *
 * On `config_available` the pushed configuration is applied asynchronously, then a
 * [CloudConfigSyncEvent] is published with the outcome.
 */
class RalreLorPushService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Without the app or its core, the new token is dropped.
        val app = applicationContext as? RalreLorApplication ?: return
        val core = app.core ?: return
        scope.launch {
            // A failed registration is swallowed and not retried here.
            runCatching { core.registerPushToken(token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val type = data["type"]
        if (type == "config_available") {
            val app = applicationContext as? RalreLorApplication ?: return
            // Missing or non-numeric ids become null and are still passed on.
            val backupId = data["backup_id"]?.toLongOrNull()
            val messageId = data["message_id"]?.toLongOrNull()
            // Toast must run on the main looper; this callback is not guaranteed to be on it.
            main.post {
                Toast.makeText(app, "Configuration pushed from portal — syncing…", Toast.LENGTH_SHORT).show()
            }
            scope.launch {
                // Any exception from applying counts as not applied, so an outcome event is always
                // published after a config_available push.
                val applied = runCatching { app.core.applyPushedConfig(backupId, messageId) }.getOrDefault(false)
                Log.i("RalreLorPush", "config_available handled (backupId=$backupId), applied=$applied")
                app.publishCloudConfig(
                    CloudConfigSyncEvent(
                        applied,
                        if (applied) "Configuration synced from the cloud." else
                            "Pushed configuration could not be synced. Try Settings → Sync from cloud."
                    )
                )
            }
        }
    }
}
