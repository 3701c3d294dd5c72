/*
 * Edits a single task: an optional id extra selects an existing task from TasksStore, and an
 * optional category extra or the last saved category preselects the spinner for a new one.
 * onCreate loads the record and fills the title, body and category views. save() copies the views
 * back into the record, stores it, schedules its reminder, remembers the category in shared
 * preferences and finishes with RESULT_OK.
 */
package com.zalroria.newtasks

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class TaskEditorActivity : AppCompatActivity() {
    private lateinit var store: TasksStore
    private lateinit var taskTitle: EditText
    private lateinit var body: EditText
    private lateinit var category: Spinner
    /**
     * Stays null for a new task, and also when the id extra points to a task the store cannot
     * find.
     */
    private var task: TaskRecord? = null


    companion object {
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_CATEGORY = "task_category"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_editor)
        store = TasksStore(this)
        // A missing extra reads as 0, and any id of 0 or below skips the store lookup.
        task = intent.getLongExtra(EXTRA_TASK_ID, 0L).takeIf { it > 0L }?.let { store.getTaskById(it) }

        findViewById<Toolbar>(R.id.task_toolbar).apply {
            title = getString(if (task == null) R.string.new_task else R.string.edit_task)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }

        taskTitle = findViewById(R.id.task_title)
        body = findViewById(R.id.task_body)
        category = findViewById(R.id.task_category)
        // Index 0 is always the no-category label, so stored categories start at index 1.
        val allCategories = buildList {
            add(getString(R.string.no_category))
            addAll(store.getCategories())
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, allCategories)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        category.adapter = adapter
        val selected = task?.category?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
        // The name matches without regard to case, as categories do; an unknown or empty name
        // gives -1, which coerceAtLeast maps to index 0.
        category.setSelection(allCategories.indexOfFirst { it.equals(selected, true) }.coerceAtLeast(0))
        // For a new task this second selection replaces the one above; indexOf matches case
        // exactly, so "work" does not select "Work" and falls back to index 0.
        if (task == null) {
            val lastCategory = intent.getStringExtra(EXTRA_CATEGORY)
                ?: getSharedPreferences("tasks_sync", MODE_PRIVATE)
                    .getString("last_task_category", "")
                    .orEmpty()
            category.setSelection(allCategories.indexOf(lastCategory).coerceAtLeast(0))
        }
        taskTitle.setText(task?.title ?: "")
        body.setText(task?.body ?: "")
        findViewById<Button>(R.id.cancel_task_button).setOnClickListener { finish() }
        findViewById<Button>(R.id.save_task_button).setOnClickListener { save() }
    }

    private fun save() {
        // A new TaskRecord is created only when no existing task was loaded.
        val value = task ?: TaskRecord()
        // Trailing whitespace is trimmed from the title only; the body keeps it.
        value.title = TasksStore.normalizeNewLines(taskTitle.text.toString()).trimEnd()
        value.body = TasksStore.normalizeNewLines(body.text.toString())
        // Choosing the no-category label stores an empty category.
        value.category = category.selectedItem?.toString()
            ?.takeIf { it != getString(R.string.no_category) }
            .orEmpty()
        store.save(value)
        // Schedules only when reminderSet is true and reminderAt is non-null; a throwing scheduler
        // is ignored, so the save still completes.
        value.reminderAt?.takeIf { value.reminderSet }?.let {
            runCatching { TaskReminderScheduler.schedule(this, value, it) }
        }
        // The saved category becomes the default for the next new task opened without a category
        // extra.
        getSharedPreferences("tasks_sync", MODE_PRIVATE)
            .edit()
            .putString("last_task_category", value.category)
            .apply()
        setResult(RESULT_OK)
        finish()
    }
}
