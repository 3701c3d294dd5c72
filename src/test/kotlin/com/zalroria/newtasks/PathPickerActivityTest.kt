/*
 * Checks the legacy path picker on external storage with a "json" filter. Storage permissions are
 * granted and a json file, a txt file and a folder are created. The list then shows the folder
 * first with a trailing slash, followed only by matching files, and the path label shows the root.
 * Clicking a file returns RESULT_OK with that file's absolute path.
 */
package com.zalroria.newtasks

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.widget.ListView
import android.widget.TextView
import com.zalroria.legacypathpicker.LegacyPathPicker
import com.zalroria.legacypathpicker.PathPickerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PathPickerActivityTest {
    @Test
    fun listsFoldersFirstAndMatchingFilesAndReturnsThePickedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(root, "a.json").writeText("{}")
        File(root, "notes.txt").writeText("")
        File(root, "z-folder").mkdir()
        val picker = Robolectric.buildActivity(PathPickerActivity::class.java, LegacyPathPicker.fileIntent(app, arrayOf("json"))).setup().get()
        val entries = picker.findViewById<ListView>(com.zalroria.legacypathpicker.R.id.lpp_entries)
        // "notes.txt" is left out by the filter, and "z-folder/" comes before "a.json" because
        // folders are listed first.
        assertEquals(listOf("z-folder/", "a.json"), (0 until entries.count).map { entries.getItemAtPosition(it) })
        assertEquals(root.absolutePath, picker.findViewById<TextView>(com.zalroria.legacypathpicker.R.id.lpp_path).text.toString())
        // Position 1 is "a.json", the second entry in the list checked above.
        entries.performItemClick(null, 1, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(File(root, "a.json").absolutePath, LegacyPathPicker.selectedPath(shadowOf(picker).resultIntent))
    }
}
