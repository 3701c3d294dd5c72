/*
 * Stores tasks and their categories in a SQLite database at schema version 4. Tasks are
 * soft-deleted by setting IsDeleted, which moves them to a trash, and are only removed for good by
 * deleteForever or emptyTrash. Category rows are created implicitly whenever a task with a
 * non-blank category is saved, and names compare case-insensitively. Every path that trashes or
 * deletes tasks calls TaskReminderScheduler.cancel with each task id before changing the rows.
 * save stamps the local time and mutates the passed record, while saveRemote keeps the record's
 * own timestamps and replaces clashing rows.
 */
package com.zalroria.newtasks

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TasksStore(context: Context) : SQLiteOpenHelper(context, "tasks.db", null, 4) {
    /**
     * The application context is kept for the TaskReminderScheduler.cancel calls, so they get a
     * context that does not depend on the caller's lifetime.
     */
    private val appContext = context.applicationContext

    /**
     * Runs only on a fresh install and creates the full version-4 schema directly, without
     * onUpgrade. Any new column must therefore be added both here and as a new step in onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE Tasks (" +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Uid TEXT NOT NULL UNIQUE, " +
                "Title TEXT NOT NULL, " +
                "Body TEXT NOT NULL, " +
                "Category TEXT NOT NULL DEFAULT '', " +
                "IsDeleted INTEGER NOT NULL DEFAULT 0, " +
                "CreatedAt INTEGER NOT NULL, " +
                "UpdatedAt INTEGER NOT NULL, " +
                "IsCompleted INTEGER NOT NULL DEFAULT 0, " +
                "ReminderAt INTEGER NULL, " +
                "IsReminderSet INTEGER NOT NULL DEFAULT 0" +
                ")"
        )
        // Because of COLLATE NOCASE on the primary key, "Work" and "work" are the same row.
        // Together with INSERT OR IGNORE in addCategory, the first spelling stored is the one
        // kept.
        db.execSQL("CREATE TABLE Categories (Name TEXT PRIMARY KEY COLLATE NOCASE, IsLocked INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * The steps are cumulative and run in order. A version-1 database runs all three blocks, while
     * a version-3 database only gains Categories.IsLocked.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE Tasks ADD COLUMN IsCompleted INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Tasks ADD COLUMN ReminderAt INTEGER NULL")
            db.execSQL("ALTER TABLE Tasks ADD COLUMN IsReminderSet INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) db.execSQL("ALTER TABLE Categories ADD COLUMN IsLocked INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * With deleted=false and category "Work", the query becomes "IsDeleted=? AND Category=?
     * COLLATE NOCASE" with args ["0","Work"]. A null or blank category drops the category filter.
     * Open tasks are listed first, and within each group the most recently updated come first.
     */
    fun getTasks(deleted: Boolean = false, category: String? = null): List<TaskRecord> {
        val filters = buildList {
            add("IsDeleted=?")
            if (!category.isNullOrBlank()) add("Category=? COLLATE NOCASE")
        }
        val args = buildList {
            add(if (deleted) "1" else "0")
            // isNullOrBlank smart-casts category to a non-null String here, and this branch stays
            // in step with the filter added above.
            if (!category.isNullOrBlank()) add(category)
        }.toTypedArray()
        val result = mutableListOf<TaskRecord>()
        readableDatabase.query("Tasks", null, filters.joinToString(" AND "), args, null, null, "IsCompleted ASC, UpdatedAt DESC").use { c -> while (c.moveToNext()) result.add(read(c)) }
        return result
    }

    /**
     * Applies no filter, so trashed rows are included, using the same ordering as getTasks.
     */
    fun getAllIncludingTrash(): List<TaskRecord> {
        val result = mutableListOf<TaskRecord>()
        readableDatabase.query("Tasks", null, null, null, null, null, "IsCompleted ASC, UpdatedAt DESC").use { c -> while (c.moveToNext()) result.add(read(c)) }
        return result
    }

    fun getCategories(): List<String> {
        val r = mutableListOf<String>()
        readableDatabase.rawQuery("SELECT Name FROM Categories ORDER BY Name COLLATE NOCASE", null).use { c -> while (c.moveToNext()) r.add(c.getString(0)) }
        return r
    }

    fun getCategoryRecords(): List<CategoryRecord> {
        val r = mutableListOf<CategoryRecord>()
        readableDatabase.rawQuery("SELECT Name, IsLocked FROM Categories ORDER BY Name COLLATE NOCASE", null).use { c -> while (c.moveToNext()) r.add(CategoryRecord(c.getString(0), c.getInt(1) != 0)) }
        return r
    }

    /**
     * Loads every category and filters the locked ones in memory.
     */
    fun getLockedCategories(): List<String> = getCategoryRecords().filter { it.locked }.map { it.name }

    /**
     * An unknown name yields no row, so moveToFirst fails and the result is false.
     */
    fun isCategoryLocked(name: String): Boolean = readableDatabase.rawQuery(
        "SELECT IsLocked FROM Categories WHERE Name=? COLLATE NOCASE",
        arrayOf(name)
    ).use { it.moveToFirst() && it.getInt(0) != 0 }

    /**
     * Only updates an existing row. Locking a name that has no Categories row changes nothing.
     */
    fun setCategoryLocked(name: String, locked: Boolean) {
        writableDatabase.execSQL("UPDATE Categories SET IsLocked=? WHERE Name=? COLLATE NOCASE", arrayOf<Any>(if (locked) 1 else 0, name))
    }

    /**
     * Reads the whole table, trash included, and scans it in memory.
     */
    fun getTaskById(id: Long): TaskRecord? = getAllIncludingTrash().firstOrNull { it.id == id }

    /**
     * The name is trimmed first. A case-insensitive duplicate is silently ignored.
     */
    fun addCategory(value: String) {
        writableDatabase.execSQL("INSERT OR IGNORE INTO Categories(Name) VALUES(?)", arrayOf(value.trim()))
    }

    /**
     * All steps share one transaction, so the tasks go to the trash with their category cleared
     * and their reminder flag off, and the category row is deleted, or none of this happens. The
     * delete still matches case-insensitively because the column is declared NOCASE.
     */
    fun deleteCategory(value: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The ids are read before the UPDATE because that statement blanks Category, after
            // which these tasks could no longer be selected.
            readableDatabase.rawQuery("SELECT Id FROM Tasks WHERE Category=? COLLATE NOCASE AND IsDeleted=0", arrayOf(value)).use { c -> while (c.moveToNext()) TaskReminderScheduler.cancel(appContext, c.getLong(0)) }
            db.execSQL("UPDATE Tasks SET IsDeleted=1,Category='',IsReminderSet=0,UpdatedAt=? WHERE Category=? COLLATE NOCASE AND IsDeleted=0", arrayOf<Any>(System.currentTimeMillis(), value))
            db.delete("Categories", "Name=?", arrayOf(value))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Matches across trashed tasks too, by scanning the full table.
     */
    fun findByUid(uid: String): TaskRecord? = getAllIncludingTrash().firstOrNull { it.uid == uid }

    /**
     * Mutates the caller's record: it normalizes the text, sets updatedAt, and assigns the new id
     * after an insert. An id of 0 means the task is new, and insertOrThrow throws if the Uid
     * already exists.
     */
    fun save(task: TaskRecord) {
        task.title = normalizeNewLines(task.title)
        task.body = normalizeNewLines(task.body)
        if (task.category.isNotBlank()) addCategory(task.category)
        task.updatedAt = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("Uid", task.uid)
            put("Title", task.title)
            put("Body", task.body)
            put("Category", task.category)
            put("IsDeleted", if (task.deleted) 1 else 0)
            put("CreatedAt", task.createdAt)
            put("UpdatedAt", task.updatedAt)
            put("IsCompleted", if (task.completed) 1 else 0)
            if (task.reminderAt == null) putNull("ReminderAt") else put("ReminderAt", task.reminderAt)
            // A trashed task is never stored with its reminder flag set.
            put("IsReminderSet", if (task.reminderSet && !task.deleted) 1 else 0)
        }
        if (task.id == 0L) task.id = writableDatabase.insertOrThrow("Tasks", null, values)
        else writableDatabase.update("Tasks", values, "Id=?", arrayOf(task.id.toString()))
    }

    /**
     * Keeps the incoming updatedAt. CONFLICT_REPLACE deletes any row clashing on Id or Uid before
     * inserting, and an id of 0 lets SQLite assign a new Id without writing it back to the record.
     */
    fun saveRemote(task: TaskRecord) {
        if (task.category.isNotBlank()) addCategory(task.category)
        val values = ContentValues().apply {
            if (task.id > 0L) put("Id", task.id)
            put("Uid", task.uid)
            put("Title", normalizeNewLines(task.title))
            put("Body", normalizeNewLines(task.body))
            put("Category", task.category)
            put("IsDeleted", if (task.deleted) 1 else 0)
            put("CreatedAt", task.createdAt)
            put("UpdatedAt", task.updatedAt)
            put("IsCompleted", if (task.completed) 1 else 0)
            if (task.reminderAt == null) putNull("ReminderAt") else put("ReminderAt", task.reminderAt)
            put("IsReminderSet", if (task.reminderSet && !task.deleted) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("Tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun setCompleted(id: Long, completed: Boolean) {
        writableDatabase.execSQL("UPDATE Tasks SET IsCompleted=?,UpdatedAt=? WHERE Id=?", arrayOf<Any>(if (completed) 1L else 0L, System.currentTimeMillis(), id))
    }

    fun setReminder(id: Long, reminderAt: Long?, enabled: Boolean) {
        // Declared as Array<Any?> so a null reminderAt clears the column.
        writableDatabase.execSQL("UPDATE Tasks SET ReminderAt=?,IsReminderSet=?,UpdatedAt=? WHERE Id=?", arrayOf<Any?>(reminderAt, if (enabled) 1L else 0L, System.currentTimeMillis(), id))
    }

    fun moveToTrash(id: Long) {
        TaskReminderScheduler.cancel(appContext, id)
        writableDatabase.execSQL("UPDATE Tasks SET IsDeleted=1,IsReminderSet=0,UpdatedAt=? WHERE Id=?", arrayOf<Any>(System.currentTimeMillis(), id))
    }

    /**
     * Only clears IsDeleted. IsReminderSet stays 0 from trashing, and a category blanked by
     * deleteCategory stays empty.
     */
    fun restore(id: Long) {
        writableDatabase.execSQL("UPDATE Tasks SET IsDeleted=0,UpdatedAt=? WHERE Id=?", arrayOf<Any>(System.currentTimeMillis(), id))
    }

    fun deleteForever(id: Long) {
        TaskReminderScheduler.cancel(appContext, id)
        writableDatabase.delete("Tasks", "Id=?", arrayOf(id.toString()))
    }

    fun emptyTrash() {
        // Calls cancel for every trashed id before the rows are deleted.
        readableDatabase.rawQuery("SELECT Id FROM Tasks WHERE IsDeleted=1", null).use { c -> while (c.moveToNext()) TaskReminderScheduler.cancel(appContext, c.getLong(0)) }
        writableDatabase.delete("Tasks", "IsDeleted=1", null)
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. A NULL
     * ReminderAt reads as 0 from getLong, which takeUnless then turns back into null.
     */
    private fun read(c: Cursor) = TaskRecord(
        id = c.getLong(c.getColumnIndexOrThrow("Id")),
        uid = c.getString(c.getColumnIndexOrThrow("Uid")),
        title = normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Title"))),
        body = normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Body"))),
        category = c.getString(c.getColumnIndexOrThrow("Category")),
        deleted = c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0,
        createdAt = c.getLong(c.getColumnIndexOrThrow("CreatedAt")),
        updatedAt = c.getLong(c.getColumnIndexOrThrow("UpdatedAt")),
        completed = c.getInt(c.getColumnIndexOrThrow("IsCompleted")) != 0,
        reminderAt = c.getLong(c.getColumnIndexOrThrow("ReminderAt")).takeUnless { c.isNull(c.getColumnIndexOrThrow("ReminderAt")) },
        reminderSet = c.getInt(c.getColumnIndexOrThrow("IsReminderSet")) != 0
    )

    companion object {
        // "\r\n" is replaced before a lone '\r', so "a\r\nb\rc" becomes "a\nb\nc" rather than
        // gaining a doubled newline. A null value becomes "".
        fun normalizeNewLines(value: String?): String = (value ?: "").replace("\r\n", "\n").replace('\r', '\n')
    }
}
