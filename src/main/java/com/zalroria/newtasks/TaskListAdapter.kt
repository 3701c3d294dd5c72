/*
 * Shows task records as cards in a RecyclerView, with a single placeholder row when the list is
 * empty. submitList replaces the list, the trash mode and the locked categories, then redraws
 * everything. onBindViewHolder fills each card and rebuilds its action row: restore and delete in
 * trash mode, or completion, reminder, edit and trash controls otherwise. Each control hands its
 * task to the matching constructor callback. createCard puts the child views in the card's tag,
 * and TaskHolder reads them back by index.
 */
package com.zalroria.newtasks

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class TaskListAdapter(
    private val context: Context,
    private val onCompleted: (TaskRecord, Boolean) -> Unit,
    private val onReminder: (TaskRecord) -> Unit,
    private val onEdit: (TaskRecord) -> Unit,
    private val onTrash: (TaskRecord) -> Unit,
    private val onRestore: (TaskRecord) -> Unit,
    private val onDelete: (TaskRecord) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var tasks: List<TaskRecord> = emptyList()
    private var showingTrash = false
    private var lockedCategories: Set<String> = emptySet()
    /**
     * This is read from AppPreferences on every access, so a language change shows up on the next
     * bind without rebuilding the adapter.
     */
    private val english get() = AppPreferences.isEnglish(context)
    fun submitList(items: List<TaskRecord>, inTrash: Boolean, lockedCategories: Set<String> = emptySet()) {
        tasks = items
        showingTrash = inTrash
        // Names are lowercased with Locale.ROOT so the check in onBindViewHolder ignores case:
        // passing "Work" locks a task whose category is "work".
        this.lockedCategories = lockedCategories.map { it.lowercase(Locale.ROOT) }.toSet()
        // The whole list is redrawn with no item diffing, so any change to the list, mode or locks
        // refreshes every row.
        notifyDataSetChanged()
    }

    /**
     * An empty list still reports one item so the placeholder row can show; getItemViewType uses
     * the same isEmpty test, so the two always agree.
     */
    override fun getItemCount(): Int = if (tasks.isEmpty()) 1 else tasks.size

    override fun getItemViewType(position: Int): Int = if (tasks.isEmpty()) TYPE_EMPTY else TYPE_TASK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_EMPTY) {
            EmptyHolder(TextView(context).apply {
                setPadding(dp(8), dp(20), dp(8), dp(8))
                textSize = 16f
            })
        } else {
            TaskHolder(createCard())
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An EmptyHolder only exists while tasks is empty, so position is not used here; the
        // message depends on whether trash is being shown.
        if (holder is EmptyHolder) {
            holder.label.text = context.getString(
                if (showingTrash) R.string.trash_empty else R.string.tasks_empty
            )
            return
        }
        val task = tasks[position]
        val taskHolder = holder as TaskHolder
        taskHolder.title.text = task.title.ifBlank { context.getString(R.string.untitled) }
        taskHolder.title.maxLines = 1
        taskHolder.title.ellipsize = TextUtils.TruncateAt.END
        val isLocked = lockedCategories.contains(task.category.lowercase(Locale.ROOT))
        // A locked category hides the note text behind a fixed string. Visibility on the next line
        // still follows the real body, so a locked task with a blank body shows no body line.
        taskHolder.body.text = if (isLocked) context.getString(R.string.category_note_locked) else task.body
        taskHolder.body.visibility = if (task.body.isBlank()) View.GONE else View.VISIBLE
        taskHolder.body.maxLines = 7
        taskHolder.body.ellipsize = TextUtils.TruncateAt.END
        taskHolder.body.setOnClickListener { onEdit(task) }
        taskHolder.title.setOnClickListener { onEdit(task) }

        // This is null when no reminder time is stored, and the null is then dropped from the
        // metadata line.
        val reminderText = task.reminderAt?.let {
            (if (english) "Reminder " else "Nhắc lúc ") + DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT
            ).format(Date(it))
        }
        // Null and blank parts are skipped. For example, category "Work" with no reminder gives
        // "Work · " followed by the short update date and time.
        taskHolder.metadata.text = listOf(
            task.category.takeIf { it.isNotBlank() },
            reminderText,
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(task.updatedAt))
        ).filterNotNull().joinToString(" · ")

        // Recycled holders still hold the previous task's controls, so the row is cleared before
        // the controls for this task are added.
        taskHolder.actions.removeAllViews()
        if (showingTrash) {
            taskHolder.actions.addView(textAction(context.getString(R.string.restore)) { onRestore(task) })
            taskHolder.actions.addView(textAction(context.getString(R.string.delete_forever)) { onDelete(task) })
        } else {
            taskHolder.actions.addView(CheckBox(context).apply {
                text = context.getString(R.string.completed)
                isChecked = task.completed
                // The listener is attached after isChecked is set, so filling in the stored state
                // does not call onCompleted.
                setOnCheckedChangeListener { _, checked -> onCompleted(task, checked) }
            })
            // When a reminder is set, the icon is tinted red and its description offers to stop
            // it. Otherwise the default tint from iconAction is used.
            taskHolder.actions.addView(iconAction(
                R.drawable.outline_calendar_clock,
                context.getString(if (task.reminderSet) R.string.stop_reminder else R.string.set_reminder),
                tintColor = if (task.reminderSet) Color.RED else null
            ) { onReminder(task) })
            taskHolder.actions.addView(iconAction(
                R.drawable.outline_box_edit,
                context.getString(R.string.edit)
            ) { onEdit(task) })
            taskHolder.actions.addView(iconAction(
                R.drawable.outline_delete,
                context.getString(R.string.move_to_trash)
            ) { onTrash(task) })
        }
    }

    /**
     * Builds the card's view tree once per holder. The order of the tag array must match the
     * indices TaskHolder reads.
     */
    private fun createCard(): MaterialCardView {
        val title = TextView(context).apply { textSize = 20f; typeface = Typeface.DEFAULT_BOLD }
        val body = TextView(context).apply { textSize = 16f; setPadding(0, dp(6), 0, dp(4)) }
        val metadata = TextView(context).apply {
            textSize = 12f
            alpha = 0.72f
            setPadding(0, dp(6), 0, 0)
        }
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(6), 0, 0)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(title)
            addView(body)
            addView(metadata)
            addView(actions)
        }
        return MaterialCardView(context).apply {
            radius = dp(14).toFloat()
            cardElevation = dp(2).toFloat()
            useCompatPadding = true
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
            addView(content)
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(12)
            }
            // Child views are kept in the tag so TaskHolder can pick them up
            tag = arrayOf(title, body, metadata, actions)
        }
    }

    /**
     * Makes a button that shows only an icon: the text is empty, and the description stands in for
     * it in accessibility. A null tintColor falls back to ICON_TINT.
     */
    private fun iconAction(
        icon: Int,
        description: String,
        tintColor: Int? = null,
        click: () -> Unit
    ): MaterialButton {
        return MaterialButton(context, null, com.google.android.material.R.attr.materialIconButtonStyle).apply {
            setIconResource(icon)
            iconTint = ColorStateList.valueOf(tintColor ?: ICON_TINT)
            contentDescription = description
            text = ""
            setOnClickListener { click() }
        }
    }

    private fun textAction(label: String, click: () -> Unit): MaterialButton {
        return MaterialButton(context).apply {
            text = label
            setOnClickListener { click() }
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, dp(14)
     * gives 38.5 + 0.5 = 39.
     */
    private fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * The tag is cast back by position: 0 title, 1 body, 2 metadata, 3 actions. Reordering
     * createCard's array without changing this would fail at these casts.
     */
    private inner class TaskHolder(card: MaterialCardView) : RecyclerView.ViewHolder(card) {
        private val views = card.tag as Array<*>
        val title = views[0] as TextView
        val body = views[1] as TextView
        val metadata = views[2] as TextView
        val actions = views[3] as LinearLayout
    }

    /**
     * Wraps the bare TextView used for the empty-list message.
     */
    private class EmptyHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    companion object {
        /**
         * These are the view types returned by getItemViewType and checked in onCreateViewHolder.
         */
        private const val TYPE_TASK = 1
        private const val TYPE_EMPTY = 0
        /**
         * This is the icon tint used when iconAction gets no tintColor.
         */
        private const val ICON_TINT = 0xFFB4B4B4.toInt()
    }
}
