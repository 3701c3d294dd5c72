/*
 * Shows the app's settings screen, stored in a private preference file, and handles language
 * choice, the JSON backup export and import, the biometric app lock and the theme switch. Export
 * and import start from a preference click, may first pass an authentication check, then open a
 * picker; onActivityResult routes the picker's answer to a file-name dialog, an export or an
 * import confirmation. Whether LegacyPathPicker.isSupported() is true decides if the picker
 * returns a file-system path or a content Uri. The fragment listens for preference changes only
 * between onResume and onPause, toggling FLAG_SECURE for the lock key and reapplying night mode
 * for the theme key.
 */
package com.zalroria.newtasks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalroria.legacypathpicker.LegacyPathPicker
import huynguyen.hlibs.android.dialog.LanguageSelectorDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name and mode must be set before setPreferencesFromResource, so the inflated
        // preferences read and write this file instead of the default one.
        preferenceManager.sharedPreferencesName = "lunar_preferences"
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)

        findPreference<Preference>(KEY_LANGUAGE)?.setOnPreferenceClickListener {
            LanguageSelectorDialog.show(requireActivity().supportFragmentManager)
            true
        }
        findPreference<Preference>(KEY_EXPORT_JSON)?.setOnPreferenceClickListener {
            launchBackupPicker(export = true)
            true
        }
        findPreference<Preference>(KEY_IMPORT_JSON)?.setOnPreferenceClickListener {
            launchBackupPicker(export = false)
            true
        }
        // Enabling the lock is only committed after a successful authentication.
        findPreference<SwitchPreferenceCompat>("biometric_app_lock")?.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue is Boolean && newValue) {
                // The callback runs only after a successful authentication, so the value is saved
                // and the switch is checked by hand there.
                CategorySecurity.authenticate(
                    requireActivity(),
                    getString(R.string.biometric_enable_prompt_title),
                    force = true
                ) {
                    preferenceManager.sharedPreferences
                        ?.edit()
                        ?.putBoolean("biometric_app_lock", true)
                        ?.apply()
                        (preference as? SwitchPreferenceCompat)?.isChecked = true
                        requireActivity().window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                }
                // Returning false rejects the pending change, so the switch stays off while
                // authentication is in progress and stays off if it fails.
                false
            } else {
                // Turning the lock off needs no authentication; returning true lets the preference
                // save false.
                requireActivity().window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so preference changes made while the fragment is paused
        // do not reach onSharedPreferenceChanged.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result with no data leaves everything unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // Exactly one of uri and directoryPath is set: the path when LegacyPathPicker is
        // supported, the content Uri otherwise.
        val filePickerUsed = LegacyPathPicker.isSupported()
        val uri = if (filePickerUsed) null else data.data
        val directoryPath = if (filePickerUsed) LegacyPathPicker.selectedPath(data) else null
        when (requestCode) {
            REQUEST_EXPORT_JSON -> {
                if (directoryPath != null) {
                    // The legacy picker returns a folder for export, so the user still has to name
                    // the file.
                    requestExportFileName(directoryPath)
                } else {
                    // The create-document picker has already chosen the file, so the export writes
                    // straight to its Uri.
                    exportBackup(uri, null)
                }
            }
            // Import always asks for confirmation first, with whichever of the Uri or path was
            // set.
            REQUEST_IMPORT_JSON -> confirmImport(uri, directoryPath)
        }
    }

    private fun launchBackupPicker(export: Boolean) {
        // Authentication is needed only for export, and only when at least one category is locked;
        // import always skips this check.
        if (export && TasksStore(requireContext()).getLockedCategories().isNotEmpty()) {
            CategorySecurity.authenticate(
                requireActivity(),
                getString(R.string.category_export_prompt)
            ) {
                // The picker opens from the success callback, so it never opens if authentication
                // fails.
                launchBackupPickerAfterAuthorization(export)
            }
            return
        }
        launchBackupPickerAfterAuthorization(export)
    }

    private fun launchBackupPickerAfterAuthorization(export: Boolean) {
        val requestCode = if (export) REQUEST_EXPORT_JSON else REQUEST_IMPORT_JSON
        if (LegacyPathPicker.isSupported()) {
            val intent = if (export) {
                LegacyPathPicker.folderIntent(requireContext())
            } else {
                // For import, the legacy picker is limited to files with the json extension.
                LegacyPathPicker.fileIntent(requireContext(), extensions = arrayOf("json"))
            }
            @Suppress("DEPRECATION")
            startActivityForResult(intent, requestCode)
            return
        }
        val action = if (export) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT
        val intent = Intent(action).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
            // Suggested name for the new document; the user can change it in the picker.
            if (export) putExtra(Intent.EXTRA_TITLE, "Tasks-backup.json")
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    private fun requestExportFileName(directoryPath: String) {
        val editText = EditText(requireContext()).apply {
            setText("Tasks-backup.json")
            selectAll()
            hint = getString(R.string.backup_file_name)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.backup_file_name)
            .setView(editText)
            .setPositiveButton(R.string.save) { _, _ ->
                val baseName = editText.text.toString().trim()
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    .ifBlank { "Tasks-backup.json" }
                // The extension check ignores case, so "Data.JSON" is kept as it is, while
                // "my_backup" becomes "my_backup.json".
                val fileName = if (baseName.endsWith(".json", ignoreCase = true)) {
                    baseName
                } else {
                    "$baseName.json"
                }
                val outputFile = File(directoryPath, fileName)
                // An existing file is overwritten only after a second confirmation; cancelling
                // there drops the export.
                if (outputFile.exists()) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.backup_overwrite_title)
                        .setMessage(getString(R.string.backup_overwrite_message, outputFile.name))
                        .setPositiveButton(R.string.save) { _, _ -> exportBackup(null, outputFile.absolutePath) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                } else {
                    exportBackup(null, outputFile.absolutePath)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmImport(uri: Uri?, path: String?) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.backup_import_title)
            .setMessage(R.string.backup_import_merge_message)
            .setPositiveButton(R.string.import_tasks_json) { _, _ -> importBackup(uri, path) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun exportBackup(uri: Uri?, path: String?) {
        try {
            val applicationContext = requireContext().applicationContext
            // A Uri takes priority over a path. If both are null, checkNotNull throws with the I/O
            // error text, and the catch below shows that text in a toast.
            val outputStream: OutputStream? = when {
                uri != null -> applicationContext.contentResolver.openOutputStream(uri)
                path != null -> FileOutputStream(File(path))
                else -> null
            }
            checkNotNull(outputStream) { getString(R.string.backup_io_error) }
            // use closes the stream even when the export throws.
            outputStream.use { TaskJsonBackup.export(applicationContext, it) }
            Toast.makeText(requireContext(), R.string.backup_export_success, Toast.LENGTH_LONG).show()
        } catch (throwable: Exception) {
            Toast.makeText(
                requireContext(),
                getString(R.string.backup_failed, throwable.message.orEmpty()),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun importBackup(uri: Uri?, path: String?) {
        try {
            val applicationContext = requireContext().applicationContext
            val inputStream: InputStream? = when {
                uri != null -> applicationContext.contentResolver.openInputStream(uri)
                path != null -> FileInputStream(File(path))
                else -> null
            }
            checkNotNull(inputStream) { getString(R.string.backup_io_error) }
            // The count returned by importJson is shown in the success message.
            val total = inputStream.use { TaskJsonBackup.importJson(applicationContext, it) }
            Toast.makeText(
                requireContext(),
                getString(R.string.backup_import_success, total),
                Toast.LENGTH_LONG
            ).show()
        } catch (throwable: Exception) {
            Toast.makeText(
                requireContext(),
                getString(R.string.backup_failed, throwable.message.orEmpty()),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "biometric_app_lock") {
            // An absent key reads as false, which clears FLAG_SECURE.
            val enabled = sharedPreferences.getBoolean("biometric_app_lock", false)
            if (enabled) {
                requireActivity().window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                requireActivity().window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
            return
        }
        // Keys other than the lock and theme keys are ignored.
        if (key != KEY_FORCE_WHITE_THEME) return
        // The night mode is recomputed from AppPreferences instead of being read from the changed
        // value.
        AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(requireContext()))
    }

    private companion object {
        const val KEY_LANGUAGE = "app_language"
        const val KEY_FORCE_WHITE_THEME = "force_white_theme"
        const val KEY_EXPORT_JSON = "export_tasks_json"
        const val KEY_IMPORT_JSON = "import_tasks_json"
        /**
         * These codes tell export results apart from import results in onActivityResult; results
         * with any other code are ignored.
         */
        const val REQUEST_EXPORT_JSON = 7310
        const val REQUEST_IMPORT_JSON = 7311
    }
}
