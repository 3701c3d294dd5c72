/*
 * Tests TasksStore against a real SQLite database under Robolectric. It covers case-insensitive
 * categories, trash and restore, remote saves and the upgrade of a version 1 database file. One
 * test also schedules an alarm to check that deleting a category cancels it. The store is built
 * lazily, so a test can write the database file before the store opens it.
 */
package com.zalroria.newtasks

import android.app.AlarmManager
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TasksStoreTest {
    private val store by lazy { TasksStore(app) }

    @Test
    fun categoriesIgnoreCaseAndDeletingOneTrashesItsTasksWithoutReminders() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // " Work " is stored trimmed, and "work" counts as a duplicate, so only the first spelling
        // is kept.
        store.addCategory(" Work ")
        store.addCategory("work")
        assertEquals(listOf("Work"), store.getCategories())
        // Lock state is set and read with any letter case.
        store.setCategoryLocked("WORK", true)
        assertTrue(store.isCategoryLocked("work"))

        val at = System.currentTimeMillis() + 60_000
        val task = TaskRecord(title = "Report", category = "work", reminderAt = at, reminderSet = true).also { store.save(it) }
        TaskReminderScheduler.schedule(app, task, at)
        val other = TaskRecord(title = "Other").also { store.save(it) }
        // A task saved under "work" is found by "Work"; the task with no category is left out.
        assertEquals(listOf(task.id), store.getTasks(category = "Work").map { it.id })
        store.deleteCategory("Work")
        assertTrue(store.getCategories().isEmpty())
        val trashed = store.getTaskById(task.id)!!
        // Deleting a category expects its tasks to be trashed, their category set to "" and their
        // reminder flag cleared.
        assertEquals(listOf(true, "", false), listOf(trashed.deleted, trashed.category, trashed.reminderSet))
        assertFalse(store.getTaskById(other.id)!!.deleted)
        // The alarm scheduled for the trashed task is expected to be cancelled as well.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun trashDropsReminderFlagAndRestoreKeepsItOff() {
        // The reminder time 5L is already past and no alarm is scheduled, so only the stored flag
        // is tested.
        val task = TaskRecord(title = "Call", reminderAt = 5L, reminderSet = true).also { store.save(it) }
        store.moveToTrash(task.id)
        assertEquals(listOf(task.id), store.getTasks(deleted = true).map { it.id })
        store.restore(task.id)
        val restored = store.getTasks().single()
        // Restore keeps reminderAt but leaves the flag off, so a restored task doesn't remind
        // again unless it is set anew.
        assertFalse(restored.reminderSet)
        assertEquals(5L, restored.reminderAt)
        store.moveToTrash(task.id)
        // Emptying the trash removes the row, so a lookup by id returns null.
        store.emptyTrash()
        assertNull(store.getTaskById(task.id))
    }

    @Test
    fun savingNormalisesNewLinesAndSaveRemoteKeepsItsTimeAndReplacesSameUid() {
        // Both "\r\n" and a lone "\r" are expected to become "\n".
        val task = TaskRecord(title = "a\r\nb", body = "c\rd").also { store.save(it) }
        assertEquals("a\nb" to "c\nd", store.getTaskById(task.id)!!.let { it.title to it.body })
        // The remote record has the same uid, so it replaces the local row and keeps its own
        // updatedAt of 1234 instead of a new time; its category is added to the list.
        store.saveRemote(TaskRecord(uid = task.uid, title = "remote", updatedAt = 1234L, category = "Inbox"))
        val replaced = store.findByUid(task.uid)!!
        assertEquals(listOf("remote", 1234L), listOf(replaced.title, replaced.updatedAt))
        assertEquals(listOf("Inbox"), store.getCategories())
        assertEquals(1, store.getAllIncludingTrash().size)
    }

    @Test
    fun versionOneDatabaseIsUpgraded() {
        // The raw file is written before the lazy store first opens it (at findByUid below), so
        // the store meets a version 1 schema.
        val path = app.getDatabasePath("tasks.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE Tasks (Id INTEGER PRIMARY KEY AUTOINCREMENT, Uid TEXT NOT NULL UNIQUE, Title TEXT NOT NULL, Body TEXT NOT NULL, Category TEXT NOT NULL DEFAULT '', IsDeleted INTEGER NOT NULL DEFAULT 0, CreatedAt INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL)")
            // This version 1 schema has no completion, reminder or category lock columns.
            db.execSQL("CREATE TABLE Categories (Name TEXT PRIMARY KEY COLLATE NOCASE)")
            db.execSQL("INSERT INTO Tasks (Uid, Title, Body, CreatedAt, UpdatedAt) VALUES ('u1', 'Old', '', 1, 1)")
            db.version = 1
        }
        val old = store.findByUid("u1")!!
        // Upgraded rows are expected to read as not completed, with no reminder time and the
        // reminder off.
        assertEquals(listOf(false, null, false), listOf(old.completed, old.reminderAt, old.reminderSet))
        store.addCategory("Home")
        store.setCategoryLocked("Home", true)
        assertEquals(listOf("Home"), store.getLockedCategories())
    }
}
