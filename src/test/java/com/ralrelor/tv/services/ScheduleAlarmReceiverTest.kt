/*
 * Follows a reminder row from scheduling to delivery.
 * RemindersAndRecordingsScheduler.rescheduleAll arms an alarm for the row's start, and the test
 * sends that alarm's PendingIntent. The receiver is then expected to publish a ReminderEvent, post
 * one notification and mark the row notified_start. The row starts 60 s from now, so its alarm is
 * looked up by trigger time in milliseconds. The main looper is run after sending, so the
 * broadcast is handled before the checks.
 */
package com.ralrelor.tv.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.ReminderEvent
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.pointStartupServicesAtClosedPort
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleAlarmReceiverTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun hosts() {
            pointStartupServicesAtClosedPort()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<RalreLorApplication>()

    @Test
    fun reminderAlarmPostsItsNotificationAndTheInAppEvent() = runBlocking {
        // Epoch seconds; alarm trigger times are in milliseconds, hence the (now + 60) * 1000
        // lookup below.
        val now = System.currentTimeMillis() / 1000
        app.core.database.downloadDao().upsert(
            DownloadEntity(
                id = "rem-1",
                kind = "reminder",
                status = "scheduled",
                label = "Daily News — Evening Bulletin",
                source_url = "",
                dest_path = "",
                playlist_id = null,
                stream_id = 101,
                schedule_start_utc = now + 60,
                schedule_end_utc = now + 3600,
            ),
        )
        // Expected to arm alarms for scheduled rows, this one included.
        RemindersAndRecordingsScheduler.rescheduleAll(app)
        // The shadow AlarmManager lists every alarm armed so far; first { } throws if none fires
        // at the row's start.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Less than five minutes ahead: only the start alarm is armed.
        val alarm = alarms.scheduledAlarms.first { it.triggerAtMs == (now + 60) * 1000 }

        // UNDISPATCHED starts collecting at once, so the event raised by the receiver cannot come
        // before anyone listens.
        val event = async(start = CoroutineStart.UNDISPATCHED) { app.reminderEvents.first() }
        // Sent rather than fired: the app's own start may re-arm (replace) the alarm meanwhile.
        alarm.operation!!.send()
        // Runs the main looper so the broadcast sent above reaches the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // The label "Daily News — Evening Bulletin" shows up split into "Daily News" and "Evening
        // Bulletin", with stream 101 and the start time in seconds.
        assertEquals(
            ReminderEvent("rem-1", "Daily News", "Evening Bulletin", 101L, now + 60),
            withTimeout(10_000) { event.await() },
        )
        // single() also checks that exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(
            "Daily News — Evening Bulletin is starting now",
            posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString(),
        )
        // The handled reminder is flagged as notified on its row.
        assertTrue(app.core.downloadRepository.getById("rem-1")!!.notified_start)
    }
}
