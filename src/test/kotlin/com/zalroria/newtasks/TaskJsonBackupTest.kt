/*
 * Calls TaskJsonBackup.importJson directly with an in-memory stream and checks what reaches the
 * store and the alarm manager. A valid file merges tasks into existing records by uid and adds
 * both plain and locked categories. It arms alarms only for tasks that are not deleted and whose
 * reminder is in the future. A missing or wrong format, or an unsupported version, throws
 * IllegalArgumentException with a string-resource message before anything is stored.
 */
package com.zalroria.newtasks

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TaskJsonBackupTest {
    private val store by lazy { TasksStore(app) }

    private fun import(json: String) = TaskJsonBackup.importJson(app, json.byteInputStream())

    @Test
    fun importMergesByUidAndArmsOnlyFutureReminders() {
        // Exact alarms are allowed so that the future reminder can actually be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val existing = TaskRecord(uid = "same", title = "Local").also { store.save(it) }
        val future = System.currentTimeMillis() + 3_600_000
        val count = import(
            """{"format":"zalroria.tasks","version":1,"categories":["Home"," "],"lockedCategories":["Diary"],"tasks":[
              {"uid":"same","title":"Imported","updatedAt":7},
              {"uid":"soon","title":"Soon","reminderAt":$future,"reminderSet":true},
              {"uid":"late","title":"Late","reminderAt":1000,"reminderSet":true},
              {"uid":"gone","title":"Gone","deleted":true,"reminderAt":$future,"reminderSet":true},
              {"title":"No uid"}]}"""
        )
        // Four tasks are counted; the entry without a uid is skipped.
        assertEquals(4, count)
        // The blank category " " is dropped, and "Diary" from the locked list also becomes a
        // category, sorted before "Home".
        assertEquals(listOf("Diary", "Home"), store.getCategories())
        assertEquals(listOf("Diary"), store.getLockedCategories())
        // The existing record keeps its id and takes the imported title.
        assertEquals(listOf(existing.id, "Imported"), store.findByUid("same")!!.let { listOf(it.id, it.title) })
        assertTrue(store.findByUid("soon")!!.reminderSet)
        // A reminder at 1000 epoch milliseconds is long past, so it is stored as unset, as is the
        // reminder on the deleted task.
        assertFalse(store.findByUid("late")!!.reminderSet)
        assertFalse(store.findByUid("gone")!!.reminderSet)
        // Only the "soon" reminder is scheduled, at exactly its stored time.
        assertEquals(listOf(future), shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun wrongFormatOrVersionIsRefusedBeforeAnythingIsStored() {
        // A missing "format" field fails the same check as a wrong one.
        val invalid = assertThrows(IllegalArgumentException::class.java) { import("""{"version":1,"tasks":[{"uid":"a"}]}""") }
        assertEquals(app.getString(R.string.backup_invalid_format), invalid.message)
        val version = assertThrows(IllegalArgumentException::class.java) { import("""{"format":"zalroria.tasks","version":2,"tasks":[{"uid":"a"}]}""") }
        assertEquals(app.getString(R.string.backup_unsupported_version), version.message)
        // Neither rejected import stored anything, although each contained a task with a uid.
        assertTrue(store.getAllIncludingTrash().isEmpty())
    }
}
