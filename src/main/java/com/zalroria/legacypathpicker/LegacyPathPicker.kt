package com.zalroria.legacypathpicker

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * A folder and file picker for the devices where a picked path can still be read and written directly.
 */
object LegacyPathPicker {
    internal const val EXTRA_PATH = "lpp_selected_path"
    internal const val EXTRA_EXTENSIONS = "lpp_extensions"

    fun isSupported(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun folderIntent(context: Context): Intent = Intent(context, PathPickerActivity::class.java)

    fun fileIntent(context: Context, extensions: Array<String>): Intent =
        Intent(context, PathPickerActivity::class.java).putExtra(EXTRA_EXTENSIONS, extensions)

    fun selectedPath(data: Intent?): String? = data?.getStringExtra(EXTRA_PATH)
}
