package com.zalroria.newtasks

import android.app.Activity
import android.widget.LinearLayout

/**
 * The vertical root of a screen built in code; the caller fills it and sets it as content.
 */
fun pageRoot(activity: Activity): LinearLayout = LinearLayout(activity).apply {
    id = R.id.page_root
    orientation = LinearLayout.VERTICAL
}
