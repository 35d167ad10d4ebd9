package com.ralrelor.tv.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

/**
 * Arms a doze-tolerant `AlarmManager.setAndAllowWhileIdle` tick that makes
 * [ScheduleAlarmReceiver] re-queue failed uploads and wake the [DownloadService].
 */
object UploadRetryScheduler {
    /** Ten minutes. */
    private const val INTERVAL_MS: Long = 10 * 60 * 1000L

    /** Arm the next tick. The dedicated [ScheduleAlarmReceiver.
     *  UPLOAD_RETRY_REQUEST_CODE] makes re-arming replace any prior PendingIntent. */
    fun schedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = ScheduleAlarmReceiver.pendingIntent(
            context,
            ScheduleAlarmReceiver.TYPE_UPLOAD_RETRY,
            ScheduleAlarmReceiver.UPLOAD_RETRY_ROW_ID,
            ScheduleAlarmReceiver.UPLOAD_RETRY_REQUEST_CODE,
        )
        // Any exception from AlarmManager is swallowed, and the tick is then simply not armed.
        runCatching {
            // This is a one-shot, inexact alarm. A further tick only happens if schedule() is
            // called again.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS,
                pi,
            )
        }
    }

    /** Cancel a pending upload-retry tick. */
    fun cancel(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // cancel() matches only if this PendingIntent equals the armed one, so it must use the
        // same type, row id and request code as schedule().
        val pi = ScheduleAlarmReceiver.pendingIntent(
            context,
            ScheduleAlarmReceiver.TYPE_UPLOAD_RETRY,
            ScheduleAlarmReceiver.UPLOAD_RETRY_ROW_ID,
            ScheduleAlarmReceiver.UPLOAD_RETRY_REQUEST_CODE,
        )
        runCatching { am.cancel(pi) }
    }
}
