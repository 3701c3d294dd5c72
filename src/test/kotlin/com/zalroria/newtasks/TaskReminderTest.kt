/*
 * Tests reminder scheduling under Robolectric. Tasks are saved in TasksStore and scheduled through
 * TaskReminderScheduler; the shadow alarm manager fires the pending alarm, and the posted
 * notification is read back from the shadow notification manager. The store and both shadows are
 * built lazily on first use, so they belong to the current test's application.
 */
package com.zalroria.newtasks

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TaskReminderTest {
    private val store by lazy { TasksStore(app) }
    private val alarms by lazy { shadowOf(app.getSystemService(AlarmManager::class.java)) }
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

    @Before
    fun allow() {
        // Exact alarms and POST_NOTIFICATIONS are granted before every test, so both scheduling
        // and posting run with permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun fire() {
        // single() throws unless exactly one alarm is pending, so each test must have scheduled
        // exactly one alarm before firing.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Runs the main looper so the alarm's broadcast is handled before the test reads the
        // notifications.
        idle()
    }

    @Test
    fun alarmShowsNotificationAndHidesBodyOfLockedCategory() {
        val open = TaskRecord(title = "Open", body = "visible").also { store.save(it) }
        TaskReminderScheduler.schedule(app, open, System.currentTimeMillis() + 60_000)
        fire()
        // The notification is looked up by the task id narrowed to Int.
        val shown = notifications.getNotification(open.id.toInt())
        assertEquals("visible", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        store.addCategory("Diary")
        store.setCategoryLocked("Diary", true)
        val secret = TaskRecord(title = "Secret", body = "hidden", category = "Diary").also { store.save(it) }
        TaskReminderScheduler.schedule(app, secret, System.currentTimeMillis() + 60_000)
        fire()
        val locked = notifications.getNotification(secret.id.toInt())
        assertEquals("Secret", locked.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Either a null or an empty text passes for a locked category's notification.
        assertEquals("", locked.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty())
    }

    @Test
    fun cancelRemovesAlarmAndNotification() {
        val task = TaskRecord(title = "Call").also { store.save(it) }
        // A notification is posted first so the test can check that cancel clears it as well as
        // the alarm.
        TaskReminderScheduler.showNotification(app, task.id, task.title, "")
        TaskReminderScheduler.schedule(app, task, System.currentTimeMillis() + 60_000)
        TaskReminderScheduler.cancel(app, task.id)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, notifications.size())
    }

    @Test
    fun bootRearmsPendingRemindersOnly() {
        val at = System.currentTimeMillis() + 60_000
        store.save(TaskRecord(title = "Pending", reminderAt = at, reminderSet = true))
        store.save(TaskRecord(title = "Stopped", reminderAt = at + 1, reminderSet = false))
        store.save(TaskRecord(title = "Trashed", reminderAt = at + 2, reminderSet = true, deleted = true))
        val fired = TaskRecord(title = "Fired", reminderAt = at + 3, reminderSet = true).also { store.save(it) }
        // The notify action for "Fired" is delivered before boot, so "Fired" counts as already
        // handled.
        TaskReminderReceiver().onReceive(app, Intent(TaskReminderScheduler.ACTION_NOTIFY).putExtra("task_id", fired.id))
        TaskReminderReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Each trigger time is unique (at, at+1, at+2, at+3), so the list shows which task was
        // rearmed: only "Pending".
        assertEquals(listOf(at), alarms.scheduledAlarms.map { it.triggerAtMs })
    }
}
