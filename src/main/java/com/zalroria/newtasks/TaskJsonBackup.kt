/*
 * Writes all categories, locked categories and tasks, trash included, to a tagged JSON document,
 * and reads such a document back into TasksStore. Import checks the format tag and version before
 * it writes anything, adds categories before tasks, and merges tasks by uid so existing rows are
 * updated. Reminders are cancelled, scheduled or cleared as each imported task is saved. Both
 * methods open their own TasksStore and close the stream they are given.
 */
package com.zalroria.newtasks

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TaskJsonBackup {
    /**
     * Import rejects any document whose format field differs from this tag.
     */
    private const val FORMAT = "zalroria.tasks"

    @Throws(IOException::class, JSONException::class)
    fun export(context: Context, output: OutputStream) {
        val store = TasksStore(context)
        val json = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("categories", JSONArray().apply {
                store.getCategories().forEach { put(it) }
            })
            .put("lockedCategories", JSONArray().apply {
                store.getLockedCategories().forEach { put(it) }
            })
            .put("tasks", JSONArray().apply {
                store.getAllIncludingTrash().forEach { task ->
                    put(
                        JSONObject()
                            .put("uid", task.uid)
                            .put("title", task.title)
                            .put("body", task.body)
                            .put("category", task.category)
                            .put("deleted", task.deleted)
                            .put("createdAt", task.createdAt)
                            .put("updatedAt", task.updatedAt)
                            .put("completed", task.completed)
                            .put("reminderAt", task.reminderAt ?: JSONObject.NULL)
                            .put("reminderSet", task.reminderSet)
                    )
                }
            })
        // Indents by two spaces; closing the writer also closes the output stream.
        output.writer(Charsets.UTF_8).use { it.write(json.toString(2)) }
    }

    @Throws(IOException::class, JSONException::class)
    fun importJson(context: Context, input: InputStream): Int {
        // Reads the whole input into memory before parsing.
        val json = JSONObject(input.reader(Charsets.UTF_8).use { it.readText() })
        // A missing or wrong tag throws IllegalArgumentException with a localized message, and
        // nothing has been written yet.
        if (json.optString("format") != FORMAT) {
            throw IllegalArgumentException(context.getString(R.string.backup_invalid_format))
        }
        if (json.optInt("version", -1) != 1) {
            throw IllegalArgumentException(context.getString(R.string.backup_unsupported_version))
        }

        val store = TasksStore(context)
        val categories = json.optJSONArray("categories")
        // A missing array gives zero iterations, so the !! only runs when the array exists.
        for (i in 0 until (categories?.length() ?: 0)) {
            val category = categories!!.optString(i).trim()
            if (category.isNotEmpty()) store.addCategory(category)
        }
        val lockedCategories = json.optJSONArray("lockedCategories")
        for (i in 0 until (lockedCategories?.length() ?: 0)) {
            val category = lockedCategories!!.optString(i).trim()
            if (category.isNotEmpty()) {
                store.addCategory(category)
                store.setCategoryLocked(category, true)
                // Tasks already stored in the locked category that have a reminder are scheduled
                // again; a scheduling failure is ignored.
                store.getTasks(category = category)
                    .filter { it.reminderSet && it.reminderAt != null }
                    .forEach { task ->
                        runCatching { TaskReminderScheduler.schedule(context, task, task.reminderAt!!) }
                    }
            }
        }

        val tasks = json.optJSONArray("tasks") ?: JSONArray()
        var imported = 0
        for (i in 0 until tasks.length()) {
            // Entries that are not objects or have a blank uid are skipped and not counted.
            val item = tasks.optJSONObject(i) ?: continue
            val uid = item.optString("uid").trim()
            if (uid.isEmpty()) continue
            val existing = store.findByUid(uid)
            val now = System.currentTimeMillis()
            // A missing, null or non-numeric value, or one of 0 or below, all become a null
            // reminder.
            val reminderAt = item.takeUnless { it.isNull("reminderAt") }
                ?.optLong("reminderAt")
                ?.takeIf { it > 0L }
            // Reusing the stored id makes saveRemote update that row; otherwise the id is 0.
            val task = TaskRecord(
                id = existing?.id ?: 0L,
                uid = uid,
                title = item.optString("title"),
                body = item.optString("body"),
                category = item.optString("category"),
                deleted = item.optBoolean("deleted", false),
                createdAt = item.optLong("createdAt", now),
                updatedAt = item.optLong("updatedAt", now),
                completed = item.optBoolean("completed", false),
                reminderAt = reminderAt,
                reminderSet = item.optBoolean("reminderSet", false) &&
                    !item.optBoolean("deleted", false) &&
                    reminderAt != null &&
                    reminderAt > now
            )
            // The old alarm is cancelled when its time changed, the reminder was dropped or the
            // task is now deleted.
            if (existing?.reminderSet == true &&
                (existing.reminderAt != task.reminderAt || !task.reminderSet || task.deleted)
            ) {
                TaskReminderScheduler.cancel(context, existing.id)
            }
            store.saveRemote(task)
            if (task.reminderSet) {
                // If scheduling throws, the flag is cleared and the task is saved again, so the
                // store does not show a reminder that has no alarm.
                try {
                    TaskReminderScheduler.schedule(context, task, task.reminderAt!!)
                } catch (e: Exception) {
                    task.reminderSet = false
                    store.saveRemote(task)
                }
            }
            // Counts every saved task, whether it was new or updated.
            imported++
        }
        return imported
    }
}
