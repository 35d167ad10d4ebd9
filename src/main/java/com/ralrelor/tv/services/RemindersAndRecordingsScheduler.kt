/*
 * Reads scheduled recordings and active reminders from the download repository and arms a wake-up
 * alarm for each pending event, with a pending intent from ScheduleAlarmReceiver. Times stay in
 * epoch seconds until they reach setExact, which multiplies them by 1000. setExact picks the kind
 * of alarm from the exact-alarm permission and falls back to an inexact one if arming throws.
 */
package com.ralrelor.tv.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import com.ralrelor.tv.RalreLorApplication

/**
 * Re-arms alarms for every active reminder and every scheduled recording
 * whose window hasn't ended; past-due ones are armed to fire as soon as
 * possible. Where exact alarms aren't allowed, inexact alarms are used.
 */
object RemindersAndRecordingsScheduler {

    suspend fun rescheduleAll(ctx: Context) {
        val core = (ctx.applicationContext as RalreLorApplication).core
        val dao = core.downloadRepository
        // Without an AlarmManager nothing is armed.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Epoch seconds, matching the stored schedule fields.
        val now = System.currentTimeMillis() / 1000

        for (rec in dao.listScheduledRecordings()) {
            val start = rec.schedule_start_utc ?: continue
            val end = rec.schedule_end_utc ?: continue
            if (end <= now) continue
            // Example: start=1000 and now=1200 give atSec=1201, so the alarm is always in the
            // future.
            val atSec = maxOf(start, now + 1)             // past-due → fire ASAP
            // Each alarm kind hashes a different prefixed string, so the same id gets different
            // request codes for different kinds.
            val pi = ScheduleAlarmReceiver.pendingIntent(
                ctx, "recording_start", rec.id,
                ("rec:" + rec.id).hashCode(),
            )
            setExact(am, at = atSec * 1000, pi = pi)
        }

        for (r in dao.listActiveReminders()) {
            val start = r.schedule_start_utc ?: continue
            if (r.schedule_end_utc ?: continue <= now) continue
            val fiveAt = maxOf(start - 300, now + 1)
            val startAt = maxOf(start, now + 1)
            // The five-minute warning needs more than 300 seconds of lead. Start at now+600 fires
            // it at now+300, and start at now+200 skips it.
            if (!r.notified5 && start - now > 300) {
                val pi = ScheduleAlarmReceiver.pendingIntent(
                    ctx, "reminder_5", r.id,
                    ("rem5:" + r.id).hashCode(),
                )
                setExact(am, fiveAt * 1000, pi)
            }
            // The start alarm is armed even when the five-minute one was skipped.
            if (!r.notified_start) {
                val pi = ScheduleAlarmReceiver.pendingIntent(
                    ctx, "reminder_start", r.id,
                    ("remS:" + r.id).hashCode(),
                )
                setExact(am, startAt * 1000, pi)
            }
        }
    }

    private fun setExact(am: AlarmManager, at: Long, pi: PendingIntent) {
        try {
            // On API 31 and up without exact-alarm permission, an inexact alarm is used.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (_: Throwable) {
            // Any failure of this last attempt is swallowed.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
        }
    }
}
