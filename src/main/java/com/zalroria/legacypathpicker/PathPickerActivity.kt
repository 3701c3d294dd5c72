package com.zalroria.legacypathpicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.util.Locale

/**
 * Shows one folder at a time, folders first. Without extensions it picks the current folder; with them it
 * lists the matching files as well and picks the file tapped.
 */
class PathPickerActivity : Activity() {
    private var current: File = Environment.getExternalStorageDirectory()
    private var extensions: List<String>? = null
    private var entries: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lpp_activity_picker)
        extensions = intent.getStringArrayExtra(LegacyPathPicker.EXTRA_EXTENSIONS)?.map { it.lowercase(Locale.ROOT) }
        findViewById<Button>(R.id.lpp_up).setOnClickListener { current.parentFile?.let(::show) }
        findViewById<Button>(R.id.lpp_exit).setOnClickListener { setResult(RESULT_CANCELED); finish() }
        findViewById<Button>(R.id.lpp_select).apply {
            if (extensions != null) visibility = android.view.View.GONE
            setOnClickListener { choose(current) }
        }
        findViewById<ListView>(R.id.lpp_entries).setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            if (entry.isDirectory) show(entry) else choose(entry)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<TextView>(R.id.lpp_status).setText(R.string.lpp_storage_permission_required)
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            show(current)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        show(current)
    }

    private fun show(folder: File) {
        current = folder
        val wanted = extensions
        entries = folder.listFiles().orEmpty()
            .filter { it.isDirectory || (wanted != null && it.extension.lowercase(Locale.ROOT) in wanted) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
        findViewById<TextView>(R.id.lpp_path).text = folder.absolutePath
        findViewById<TextView>(R.id.lpp_status).text = if (entries.isEmpty()) getString(R.string.lpp_storage_empty_folder) else ""
        findViewById<ListView>(R.id.lpp_entries).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { if (it.isDirectory) it.name + "/" else it.name })
    }

    private fun choose(path: File) {
        setResult(RESULT_OK, Intent().putExtra(LegacyPathPicker.EXTRA_PATH, path.absolutePath))
        finish()
    }
}
