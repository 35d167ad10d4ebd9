package com.ralrelor.tv.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ralrelor.tv.MainActivity
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.R
import com.ralrelor.tv.ReminderEvent
import com.ralrelor.tv.core.data.db.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives AlarmManager ticks for every scheduled event.
 *
 * Action types handled by this receiver:
 *  - [TYPE_RECORDING_START] → start the [DownloadService].
 *  - [TYPE_REMINDER_5], [TYPE_REMINDER_START] → post a heads-up
 *    notification, mark the row as notified and publish an in-app
 *    [ReminderEvent] (for `reminder_start` only if the 5-minute
 *    reminder was not already sent).
 *  - [TYPE_UPLOAD_RETRY] → re-queue failed uploads and wake the
 *    [DownloadService] if any were re-queued.
 *
 * Extras carry the row id + type.
 */
class ScheduleAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getStringExtra(EXTRA_TYPE) ?: return
        val rowId = intent.getStringExtra(EXTRA_ROW_ID) ?: return
        // goAsync() keeps the broadcast alive while the IO coroutine runs. The early returns above
        // happen before it, so they need no finish().
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as RalreLorApplication
                val repo = app.core.downloadRepository
                // The upload-retry tick isn't tied to a schedule row; re-queue
                // failed uploads and wake the worker, bypassing the single-row
                // lookup below.
                if (type == TYPE_UPLOAD_RETRY) {
                    // The count is the number of uploads re-queued. At zero the service is not
                    // started.
                    if (repo.requeueFailedUploads() > 0) {
                        DownloadService.start(context)
                    }
                    return@launch
                }
                // If the row has been deleted since the alarm was armed, the tick does nothing.
                val row = repo.getById(rowId) ?: return@launch
                // A type not listed here, with an existing row, is ignored.
                when (type) {
                    TYPE_RECORDING_START -> {
                        DownloadService.start(context)
                    }
                    TYPE_REMINDER_5 -> {
                        notifyReminder(context, row.label, row.id, "starts in 5 minutes", isStart = false)
                        // Carry the current start flag through, so the 5-minute update does not
                        // reset it.
                        val st = row.notified_start
                        repo.setReminderNotified(row.id, n5 = true, nStart = st)
                        publishReminderEvent(app, row)
                    }
                    TYPE_REMINDER_START -> {
                        notifyReminder(context, row.label, row.id, "is starting now", isStart = true)
                        // This is taken from the row as loaded, before the update below sets both
                        // flags true. It tells whether the 5-minute tick already published the
                        // event.
                        val s = row.notified5
                        repo.setReminderNotified(row.id, n5 = true, nStart = true)
                        // Only publish the in-app event if the 5-minute reminder
                        // hasn't already done so.
                        if (!s) {
                            publishReminderEvent(app, row)
                        }
                    }
                }
            } finally {
                // This runs on every path, including exceptions, so the pending broadcast is
                // always finished.
                pending.finish()
            }
        }
    }

    private fun publishReminderEvent(
        app: RalreLorApplication,
        row: DownloadEntity,
    ) {
        // The label is split at the first " — ". For example, "Ch1 — Evening News" gives ch "Ch1"
        // and prog "Evening News". With no separator, both ch and prog are the whole label.
        val parts = row.label.split(" — ", limit = 2)
        val (ch, prog) = (parts.getOrElse(0) { "" } to parts.getOrElse(1) { row.label })
        // startUtc is in seconds. With no schedule start it falls back to the current time.
        app.publishReminder(
            ReminderEvent(
                rowId = row.id,
                channelName = ch,
                programmeTitle = prog,
                streamId = row.stream_id,
                startUtc = row.schedule_start_utc ?: (System.currentTimeMillis() / 1000),
            ),
        )
    }

    companion object {
        const val ACTION = "com.ralrelor.tv.SCHEDULE_FIRE"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_ROW_ID = "extra_row_id"

        const val TYPE_RECORDING_START = "recording_start"
        const val TYPE_REMINDER_5 = "reminder_5"
        const val TYPE_REMINDER_START = "reminder_start"

        // The upload-retry tick isn't tied to a schedule row, so it carries its
        // own type plus a sentinel row id and its own request code
        // ([UPLOAD_RETRY_REQUEST_CODE]).
        const val TYPE_UPLOAD_RETRY = "upload_retry"
        const val UPLOAD_RETRY_ROW_ID = "upload-retry"

        /** Dedicated request code for the upload-retry PendingIntent. */
        const val UPLOAD_RETRY_REQUEST_CODE = 712173

        const val REMINDER_CHANNEL_ID = "ralrelor-reminders"

        /** Build a PendingIntent targeted at this receiver. Always
         *  uses FLAG_UPDATE_CURRENT + immutable so re-scheduling with
         *  the same id replaces the prior one cleanly. */
        fun pendingIntent(
            context: Context,
            type: String,
            rowId: String,
            requestCode: Int,
        ): PendingIntent {
            val intent = Intent(context, ScheduleAlarmReceiver::class.java)
                .setAction(ACTION)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_ROW_ID, rowId)
            // Intent equality ignores extras, so requestCode is what keeps one row's or type's
            // PendingIntent apart from another's. FLAG_UPDATE_CURRENT swaps in the new extras.
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun ensureReminderChannel(context: Context) {
            // Notification channels exist only from API 26. Older versions post without one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created once. Later calls leave its settings untouched.
            if (nm.getNotificationChannel(REMINDER_CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(
                    REMINDER_CHANNEL_ID,
                    "Programme reminders",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Notifies you when a saved programme is about to start."
                },
            )
        }

        private fun notifyReminder(
            context: Context,
            programmeLabel: String,
            rowId: String,
            line: String,
            isStart: Boolean,
        ) {
            ensureReminderChannel(context)
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val launchIntent = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Every reminder shares request code 0 and the same intent, so all of them reuse one
            // PendingIntent that opens MainActivity.
            val pi = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(if (isStart) "Programme starting" else "Reminder")
                .setContentText("$programmeLabel $line")
                .setStyle(NotificationCompat.BigTextStyle().bigText("$programmeLabel $line"))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // The id comes from the row id alone, so the start notification replaces that row's
            // 5-minute one.
            nm.notify(rowId.hashCode(), notif)
        }
    }
}
