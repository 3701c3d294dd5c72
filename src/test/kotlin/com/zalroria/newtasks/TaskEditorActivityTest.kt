/*
 * Opens the task editor with an intent and checks both ways in. With EXTRA_CATEGORY it creates a
 * new task: the title is trimmed at the end and CRLF in the body becomes LF. With EXTRA_TASK_ID it
 * edits an existing task: the toolbar title, fields and category spinner are loaded, and saving
 * updates the same record. Each test first adds the categories its spinner needs.
 */
package com.zalroria.newtasks

import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskEditorActivityTest {
    private val store by lazy { TasksStore(app) }

    private fun open(intent: Intent) = Robolectric.buildActivity(TaskEditorActivity::class.java, intent).setup().get()

    @Test
    fun newTaskIsSavedWithItsCategory() {
        store.addCategory("Home")
        val editor = open(Intent(app, TaskEditorActivity::class.java).putExtra(TaskEditorActivity.EXTRA_CATEGORY, "Home"))
        assertEquals(app.getString(R.string.new_task), editor.findViewById<Toolbar>(R.id.task_toolbar).title)
        // The trailing spaces are stripped from the saved title.
        editor.findViewById<EditText>(R.id.task_title).setText("Milk  ")
        editor.findViewById<EditText>(R.id.task_body).setText("two\r\nbottles")
        editor.findViewById<android.view.View>(R.id.save_task_button).performClick()
        val saved = store.getTasks().single()
        assertEquals(listOf("Milk", "two\nbottles", "Home"), listOf(saved.title, saved.body, saved.category))
    }

    @Test
    fun editLoadsTheTaskAndSaveUpdatesIt() {
        store.addCategory("Home")
        store.addCategory("Work")
        // The stored category is lowercase "work", yet the spinner selects "Work", so the match
        // ignores case.
        val task = TaskRecord(title = "Draft", body = "old", category = "work").also { store.save(it) }
        val editor = open(Intent(app, TaskEditorActivity::class.java).putExtra(TaskEditorActivity.EXTRA_TASK_ID, task.id))
        assertEquals(app.getString(R.string.edit_task), editor.findViewById<Toolbar>(R.id.task_toolbar).title)
        assertEquals("old", editor.findViewById<EditText>(R.id.task_body).text.toString())
        assertEquals("Work", editor.findViewById<Spinner>(R.id.task_category).selectedItem)
        editor.findViewById<EditText>(R.id.task_title).setText("Final")
        // Position 0 means no category, and saving it stores an empty category string.
        editor.findViewById<Spinner>(R.id.task_category).setSelection(0)
        editor.findViewById<android.view.View>(R.id.save_task_button).performClick()
        val saved = store.getTasks().single()
        // The id is unchanged and getTasks() still holds one task, so saving updated the record
        // instead of adding a new one.
        assertEquals(listOf(task.id, "Final", ""), listOf(saved.id, saved.title, saved.category))
    }
}
