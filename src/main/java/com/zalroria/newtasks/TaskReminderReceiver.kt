package com.zalroria.newtasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalroria.newtasks.TaskReminderScheduler.ACTION_NOTIFY
import com.zalroria.newtasks.TaskReminderScheduler.ACTION_RESTORE

class TaskReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_NOTIFY -> {
                // A missing task_id reads as 0.
                val taskId = intent.getLongExtra("task_id", 0)
                val title = intent.getStringExtra("task_title").orEmpty()
                val body = intent.getStringExtra("task_body").orEmpty()
                TaskReminderScheduler.showNotification(context, taskId, title, body)
                // A fired reminder is done, so boot and restore don't arm it again.
                TasksStore(context).use { store -> store.getTaskById(taskId)?.let { store.setReminder(taskId, it.reminderAt, false) } }
            }
            // AlarmManager alarms are cleared on reboot, so boot and the restore action rebuild
            // them from the store; schedule throws when exact alarms aren't allowed, hence the
            // runCatching below.
            ACTION_RESTORE, Intent.ACTION_BOOT_COMPLETED -> {
                val store = TasksStore(context)
                // Re-arm every pending reminder; a failure for one task must not stop the others.
                store.getAllIncludingTrash()
                    .filter { !it.deleted && it.reminderSet && it.reminderAt != null }
                    .forEach { runCatching { TaskReminderScheduler.schedule(context, it, it.reminderAt!!) } }
                store.close()
            }
        }
    }
}
