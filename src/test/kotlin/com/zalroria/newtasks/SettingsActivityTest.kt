/*
 * Drives the settings screen and its SettingsFragment. The white-theme switch changes AppCompat's
 * default night mode. The app-lock switch is stored only after a successful biometric prompt and
 * toggles FLAG_SECURE. Backup export and import go through the system document screens. pick()
 * clicks a preference, checks the document action it requested and answers with a file URI, so the
 * fragment reads or writes a real file in the app's files directory. The activity, fragment and
 * preferences are created lazily on first use in each test.
 */
package com.zalroria.newtasks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val activity by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }
    private val fragment by lazy { activity.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment }
    private val prefs by lazy { app.getSharedPreferences("lunar_preferences", 0) }
    /**
     * Reads the window flags on every access, so it reflects the state after each click.
     */
    private val secure get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    private fun click(key: String) = fragment.findPreference<Preference>(key)!!.performClick()

    /** Clicks a backup preference and answers the system's document screen with the file. */
    private fun pick(key: String, action: String, file: File) {
        click(key)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // The result is delivered for the intent that was requested; idle() lets the fragment
        // finish handling it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun opensAndWhiteThemeSwitchSetsNightMode() {
        assertEquals(app.getString(R.string.menu_settings), activity.findViewById<Toolbar>(R.id.settings_toolbar).title)
        // The switch toggles: on forces light mode, and off returns to following the system.
        click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun appLockTurnsOnOnlyAfterAuthentication() {
        // With screenLock(false) set, the switch shows the unavailable toast and stays off.
        screenLock(false)
        click("biometric_app_lock")
        assertEquals(app.getString(R.string.biometric_lock_unavailable), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("biometric_app_lock", false))

        screenLock()
        click("biometric_app_lock")
        idle()
        // The preference is still false while the prompt is open.
        assertFalse(prefs.getBoolean("biometric_app_lock", false))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(prefs.getBoolean("biometric_app_lock", false))
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("biometric_app_lock")!!.isChecked)
        assertTrue(secure)
        // Turning the lock off needs no prompt and clears FLAG_SECURE at once.
        click("biometric_app_lock")
        assertFalse(secure)
    }

    @Test
    fun exportThenImportBackupAndRefuseWrongFormat() {
        val store = TasksStore(app)
        store.save(TaskRecord(title = "Keep", body = "safe", category = "Home"))
        val backup = File(app.filesDir, "backup.json")
        pick("export_tasks_json", Intent.ACTION_CREATE_DOCUMENT, backup)
        assertEquals(app.getString(R.string.backup_export_success), ShadowToast.getTextOfLatestToast())

        // Emptying the trash, trashing every task and emptying it again leaves the store with no
        // tasks, so the import below must recreate "Keep".
        store.emptyTrash()
        store.getTasks().forEach { store.moveToTrash(it.id) }
        store.emptyTrash()
        pick("import_tasks_json", Intent.ACTION_OPEN_DOCUMENT, backup)
        // press() follows the import pick, before the success toast with count 1 appears.
        press()
        assertEquals(app.getString(R.string.backup_import_success, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Keep" to "Home"), store.getTasks().map { it.title to it.category })

        // Valid JSON with a different "format" is refused with the invalid-format message, and the
        // store keeps its one task.
        val wrong = File(app.filesDir, "other.json").apply { writeText("""{"format":"other","version":1,"tasks":[{"uid":"x"}]}""") }
        pick("import_tasks_json", Intent.ACTION_OPEN_DOCUMENT, wrong)
        press()
        assertEquals(app.getString(R.string.backup_failed, app.getString(R.string.backup_invalid_format)), ShadowToast.getTextOfLatestToast())
        assertEquals(1, store.getAllIncludingTrash().size)
    }
}
