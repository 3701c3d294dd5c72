/*
 * Exercises the main task list: start-up state, opening the editor, completing tasks, reminders,
 * trash, the category filter, locked categories, the app lock, menu navigation and sync errors.
 * Each result is checked against TasksStore, started intents, scheduled alarms or views. A card's
 * tag holds an array of its parts: 0 is the title, 1 the body, 2 a line starting with the category
 * and 3 a LinearLayout of actions. The helpers read cards through that tag. Tasks are saved to the
 * store before start(), so the first layout already shows them.
 */
package com.zalroria.newtasks

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val store by lazy { TasksStore(app) }

    /**
     * setup() takes the activity through create, start and resume, so its list is laid out before
     * it is returned.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.cards() = findViewById<RecyclerView>(R.id.tasks_container).rows()

    /**
     * Runs a toolbar menu item as if it were chosen, without opening the menu.
     */
    private fun MainActivity.menu(item: Int) = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)

    private fun View.parts() = tag as Array<*>

    private fun View.text(part: Int) = (parts()[part] as TextView).text.toString()

    /**
     * What an action index does depends on the view. In the list, 0 is the completion CheckBox, 1
     * the reminder button and 3 moves the task to the trash. In the trash view, 0 restores the
     * task and 1 deletes it forever, which is then confirmed with press().
     */
    private fun View.action(index: Int) = (parts()[3] as LinearLayout).getChildAt(index)

    /**
     * Returns the saved record; its id is used later to look the task up or to match the editor's
     * intent.
     */
    private fun task(title: String, body: String = "", category: String = "") = TaskRecord(title = title, body = body, category = category).also { store.save(it) }

    @Test
    fun startShowsPlaceholderRowAndArmsReminders() {
        val activity = start().get()
        // With no tasks, the list holds a single plain TextView row with the empty text instead of
        // a card.
        assertEquals(activity.getString(R.string.tasks_empty), (activity.cards().single() as TextView).text.toString())
        // Start-up sends exactly one broadcast, ACTION_RESTORE addressed to TaskReminderReceiver,
        // and requests the notification permission.
        val broadcast = shadowOf(app).broadcastIntents.single()
        assertEquals(TaskReminderScheduler.ACTION_RESTORE, broadcast.action)
        assertEquals(TaskReminderReceiver::class.java.name, broadcast.component!!.className)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun newTaskButtonOpensEditorWithFilterCategoryAndListShowsSavedTask() {
        store.addCategory("Work")
        val controller = start()
        val activity = controller.get()
        // Position 1 is the first real category, because position 0 is "All categories". idle()
        // lets the selection take effect before the new-task button is tapped.
        activity.findViewById<Spinner>(R.id.category_filter).setSelection(1)
        idle()
        activity.findViewById<View>(R.id.new_task_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TaskEditorActivity::class.java.name, intent.component!!.className)
        assertEquals("Work", intent.getStringExtra(TaskEditorActivity.EXTRA_CATEGORY))

        val editor = Robolectric.buildActivity(TaskEditorActivity::class.java, intent).setup().get()
        editor.findViewById<EditText>(R.id.task_title).setText("Report")
        editor.findViewById<View>(R.id.save_task_button).performClick()
        // The saved task is looked for only after a pause and resume of the list activity, and it
        // appears there.
        controller.pause().resume()
        val card = activity.cards().single()
        assertEquals("Report", card.text(0))
        assertTrue(card.text(2).startsWith("Work"))
    }

    @Test
    fun tappingTitleOpensEditorForThatTask() {
        val saved = task("Call", "Bob")
        val activity = start().get()
        (activity.cards().single().parts()[0] as View).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(saved.id, intent.getLongExtra(TaskEditorActivity.EXTRA_TASK_ID, 0))
    }

    @Test
    fun checkBoxCompletesTaskAndIncompleteTasksComeFirst() {
        task("First")
        task("Second")
        val activity = start().get()
        // Of the two open tasks, "Second", saved later, is listed first; once completed it moves
        // below "First".
        assertEquals("Second", activity.cards()[0].text(0))
        (activity.cards()[0].action(0) as CheckBox).performClick()
        assertTrue(store.getTasks().single { it.title == "Second" }.completed)
        assertEquals(listOf("First", "Second"), activity.cards().map { it.text(0) })
    }

    /**
     * Taps the reminder button, then fills the date dialog and the time dialog in turn, with
     * press() after each. Neither dialog carries seconds.
     */
    private fun pickReminder(activity: MainActivity, at: Calendar) {
        activity.cards().single().action(1).performClick()
        (latestDialog() as DatePickerDialog).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        press()
        (latestDialog() as TimePickerDialog).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        press()
    }

    @Test
    fun reminderButtonSchedulesFutureTimeAndStopsSetOne() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val saved = task("Dentist")
        val activity = start().get()
        // Seconds and milliseconds are zeroed because the pickers set only the date, hour and
        // minute. Only then does the scheduled trigger equal at.timeInMillis.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        pickReminder(activity, at)
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        assertEquals(at.timeInMillis, alarms.scheduledAlarms.single().triggerAtMs)
        assertEquals(at.timeInMillis, store.getTaskById(saved.id)!!.reminderAt)
        assertTrue(store.getTaskById(saved.id)!!.reminderSet)

        // A second tap on a task whose reminder is set cancels the alarm and clears reminderSet
        // instead of opening the pickers.
        activity.cards().single().action(1).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(store.getTaskById(saved.id)!!.reminderSet)
    }

    @Test
    fun reminderInThePastIsRefusedAndMissingExactAlarmPermissionOffersSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val saved = task("Past")
        val activity = start().get()
        // Yesterday at the current time is in the past, so nothing is stored and a message dialog
        // explains why.
        pickReminder(activity, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) })
        assertFalse(store.getTaskById(saved.id)!!.reminderSet)
        assertEquals(activity.getString(R.string.reminder_future_message), (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Without the exact-alarm permission, a future time is not saved either. Pressing the
        // dialog that follows opens the system screen for requesting exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        pickReminder(activity, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        assertFalse(store.getTaskById(saved.id)!!.reminderSet)
        press()
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun trashRestoreDeleteForeverAndEmptyTrash() {
        val kept = task("Kept")
        task("Gone")
        task("Emptied")
        val activity = start().get()
        // Moves all three tasks to the trash from the list.
        activity.cards().forEach { it.action(3).performClick() }
        assertTrue(store.getTasks().isEmpty())

        // The trash view swaps the trash button for the empty-trash button and lists the deleted
        // tasks.
        activity.findViewById<View>(R.id.trash_button).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_trash_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.trash_button).visibility)
        activity.cards().single { it.text(0) == "Kept" }.action(0).performClick()
        activity.cards().single { it.text(0) == "Gone" }.action(1).performClick()
        press()
        // "Kept" was restored and "Gone" deleted forever after confirmation, so only "Emptied" is
        // left in the trash.
        assertEquals(listOf("Emptied"), store.getTasks(deleted = true).map { it.title })
        activity.findViewById<View>(R.id.empty_trash_button).performClick()
        press()
        assertTrue(store.getTasks(deleted = true).isEmpty())
        assertEquals(activity.getString(R.string.trash_empty), (activity.cards().single() as TextView).text.toString())

        // Going back shows the normal list again, where the restored task is the only one.
        activity.findViewById<View>(R.id.trash_back_button).performClick()
        assertEquals(listOf(kept.id), store.getTasks().map { it.id })
        assertEquals("Kept", activity.cards().single().text(0))
    }

    @Test
    fun categoryFilterShowsOneCategory() {
        task("Home task", category = "Home")
        task("Work task", category = "Work")
        val activity = start().get()
        assertEquals(2, activity.cards().size)
        val filter = activity.findViewById<Spinner>(R.id.category_filter)
        // Position 0 is a fixed "All categories" entry, followed by the categories sorted by name.
        // Both appear although this test only saved tasks with them and never called addCategory.
        assertEquals(listOf("All categories", "Home", "Work"), (0 until filter.count).map { filter.getItemAtPosition(it) })
        filter.setSelection(2)
        idle()
        assertEquals(listOf("Work task"), activity.cards().map { it.text(0) })
    }

    @Test
    fun lockedBodiesStayHiddenUntilUnlockedWithAuthentication() {
        store.addCategory("Diary")
        store.setCategoryLocked("Diary", true)
        task("Entry", "secret", "Diary")
        screenLock()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start().get()
        // The card of a task in a locked category shows the locked note instead of its body.
        assertEquals(activity.getString(R.string.category_note_locked), activity.cards().single().text(1))
        (activity.cards().single().parts()[0] as View).performClick()
        idle()
        // Opening a locked task waits for authentication; no activity starts until the prompt
        // succeeds.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertNotNull(shadowOf(activity).nextStartedActivity)

        // The unlock menu item raises a prompt, and bodies stay hidden until that prompt succeeds.
        activity.menu(R.id.nav_unlock_categories)
        idle()
        assertEquals(activity.getString(R.string.category_note_locked), activity.cards().single().text(1))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("secret", activity.cards().single().text(1))
    }

    @Test
    fun appLockHidesTasksUntilAuthenticated() {
        app.getSharedPreferences("lunar_preferences", 0).edit().putBoolean("biometric_app_lock", true).commit()
        screenLock()
        val activity = start().get()
        // With the app lock on, the window is FLAG_SECURE and the list container stays INVISIBLE
        // until authentication succeeds.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.tasks_swipe_refresh).visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tasks_swipe_refresh).visibility)
    }

    @Test
    fun menuOpensScreensAndSyncSettingsAreStored() {
        val activity = start().get()
        val screens = mapOf(
            R.id.nav_account to AccountActivity::class.java,
            R.id.nav_categories to CategoriesActivity::class.java,
            R.id.nav_settings to SettingsActivity::class.java
        )
        for ((item, screen) in screens) {
            activity.menu(item)
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // The separate categories button opens the same screen as the menu item.
        activity.findViewById<View>(R.id.categories_button).performClick()
        assertEquals(CategoriesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.menu(R.id.nav_sync_settings)
        // The sync dialog's text fields are, in order, URL, e-mail and password; zip pairs each
        // value with its field.
        listOf("https://dav.example/tasks/", "me@example.com", "pw").zip(latestDialog().editTexts()).forEach { (value, field) -> field.setText(value) }
        press()
        val prefs = app.getSharedPreferences("tasks_sync", 0)
        assertEquals(listOf("https://dav.example/tasks/", "me@example.com", "pw"), listOf("dav_url", "dav_email", "dav_password").map { prefs.getString(it, null) })
    }

    @Test
    fun syncButtonShowsProgressThenTheError() {
        // The URL here uses http, which the sync refuses with the error checked below.
        app.getSharedPreferences("tasks_sync", 0).edit().putString("dav_url", "http://dav.example/").putString("dav_email", "a@b").putString("dav_password", "p").commit()
        val activity = start().get()
        val status = activity.findViewById<TextView>(R.id.status_text)
        activity.findViewById<View>(R.id.sync_button).performClick()
        // Right after the tap, the status already shows the syncing text, before the background
        // work reports back.
        assertEquals(activity.getString(R.string.syncing), status.text.toString())
        waitUntil { status.text.toString() != activity.getString(R.string.syncing) }
        assertEquals(activity.getString(R.string.sync_failed, "Enter a valid HTTPS DAV URL."), status.text.toString())
    }
}
