/*
 * Opens a URL through the Browser helper and shows a toast if that call throws.
 */
package com.zalroria.newtasks

import android.content.Context
import android.widget.Toast
import huynguyen.hlibs.android.inet.Browser

fun Context.openExternalWebPage(url: String) {
    try {
        Browser.openLink(this, url)
    } catch (_: Exception) {
        Toast.makeText(this, R.string.no_browser_available, Toast.LENGTH_LONG).show()
    }
}
