/*
 * Arms exact wake-up alarms whose broadcasts carry a task's id, title and body to
 * TaskReminderReceiver, which then calls showNotification. Each alarm's PendingIntent is keyed by
 * a per-task data URI and the request code taskId.toInt(), and the notification reuses that int.
 * Because of this, cancel can rebuild the same PendingIntent and also clear any notification
 * already shown.
 */
package com.zalroria.newtasks

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

object TaskReminderScheduler {
    const val ACTION_NOTIFY = "com.zalroria.newtasks.TASK_REMINDER"
    const val ACTION_RESTORE = "com.zalroria.newtasks.RESTORE_TASK_REMINDERS"
    private const val CHANNEL_ID = "task_reminders"

    fun schedule(context: Context, task: TaskRecord, atMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 31, a missing exact-alarm grant throws instead of falling back; the receiver's
        // restore loop wraps each call in runCatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            throw IllegalStateException("Exact alarm permission is required to schedule task reminders.")
        }
        // Tasks in a locked category don't reveal their body in the notification.
        val body = if (task.category.isNotBlank() && TasksStore(context).use { it.isCategoryLocked(task.category) }) "" else task.body
        // Extras are fixed when the alarm is set, so a later edit or lock only shows after
        // rescheduling.
        val pendingIntent = pendingIntent(context, task.id, task.title, body)
        when {
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device; this variant
            // also fires in Doze.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> alarmManager.setExact(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
            else -> alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        }
    }

    fun cancel(context: Context, taskId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Blank extras still match the armed intent, since PendingIntent matching ignores extras
        // and compares action, data, component and request code.
        val pendingIntent = pendingIntent(context, taskId, "", "")
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(taskId.toInt())
    }

    private fun pendingIntent(context: Context, taskId: Long, title: String, body: String): PendingIntent {
        val intent = Intent(context, TaskReminderReceiver::class.java).apply {
            action = ACTION_NOTIFY
            // Keeps intents of different tasks distinct even when their ids truncate to one
            // request code, e.g. ids 1 and 4294967297 both give 1.
            data = Uri.parse("tasks-reminder://task/$taskId")
            putExtra("task_id", taskId)
            putExtra("task_title", title)
            putExtra("task_body", body)
        }
        // FLAG_UPDATE_CURRENT replaces title and body when a task is rescheduled; FLAG_IMMUTABLE
        // exists only from API 23.
        return PendingIntent.getBroadcast(context, taskId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    }

    fun showNotification(context: Context, taskId: Long, title: String, body: String) {
        // Without the API 33 notification grant it posts nothing, though the receiver still clears
        // reminderSet afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Task reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title.ifBlank { "Task reminder" })
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .build()
        // Shares cancel's id, so a later reminder for the same task replaces this one.
        manager.notify(taskId.toInt(), notification)
    }
}
