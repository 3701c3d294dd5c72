/*
 * Drives the categories screen: it adds categories through the add dialog, locks one behind a
 * biometric prompt and deletes one that a task still uses. Each step is checked in both the list
 * rows and TasksStore. The activity and store are created lazily on first use, so each test builds
 * its own. rows() finds the views again after every action, so no view is held across a change.
 */
package com.zalroria.newtasks

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class CategoriesActivityTest {
    private val store by lazy { TasksStore(app) }
    private val activity by lazy { Robolectric.buildActivity(CategoriesActivity::class.java).setup().get() }

    /**
     * As the tests index them, child 0 of a row is the name text, child 1 is the lock switch and
     * child 2 is the delete control. An empty list still has one row, which holds the
     * no-categories text.
     */
    private fun rows() = activity.findViewById<RecyclerView>(R.id.category_list).rows().map { it as LinearLayout }

    private fun add(name: String) {
        activity.findViewById<Button>(R.id.add_category_button).performClick()
        latestDialog().editTexts().single().setText(name)
        press()
    }

    @Test
    fun addLockAndDeleteCategories() {
        assertEquals(activity.getString(R.string.no_categories), (rows().single().getChildAt(0) as TextView).text.toString())
        add("Work")
        add("Home")
        // Rows are sorted by name, so "Home" comes before "Work" although it was added second.
        assertEquals(listOf("Home", "Work"), rows().map { (it.getChildAt(0) as TextView).text.toString() })

        screenLock()
        (rows()[1].getChildAt(1) as SwitchCompat).performClick()
        // Clicking the switch alone saves nothing; the lock reaches the store only after the
        // prompt succeeds.
        idle()
        assertTrue(store.getLockedCategories().isEmpty())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(listOf("Work"), store.getLockedCategories())
        assertTrue((rows()[1].getChildAt(1) as SwitchCompat).isChecked)

        store.save(TaskRecord(title = "Shopping", category = "Home"))
        // Deleting "Home" while "Shopping" uses it moves that task to the trash with its category
        // cleared to an empty string, as the last assertion shows.
        rows()[0].getChildAt(2).performClick()
        press()
        assertEquals(listOf("Work"), store.getCategories())
        assertEquals(listOf("Shopping" to ""), store.getTasks(deleted = true).map { it.title to it.category })
    }

    @Test
    fun blankNameIsRefused() {
        add("   ")
        assertTrue(store.getCategories().isEmpty())
        // A name of only spaces counts as blank, so nothing is stored and the placeholder row
        // stays.
        assertEquals(activity.getString(R.string.no_categories), (rows().single().getChildAt(0) as TextView).text.toString())
    }
}
