/*
 * Checks openExternalWebPage in two states. First, with activity checking on and no handler
 * registered, it shows the no-browser toast. Then a component is added that handles ACTION_VIEW
 * for https with the default category, and the next started activity is a view intent for the same
 * URL.
 */
package com.zalroria.newtasks

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExternalBrowserTest {
    @Test
    fun opensLinkOrShowsMessageWhenNothingCan() {
        // checkActivities(true) makes starting an intent that no activity resolves fail, as on a
        // device, instead of merely recording it.
        shadowOf(app).checkActivities(true)
        app.openExternalWebPage("https://example.com/help")
        assertEquals(app.getString(R.string.no_browser_available), ShadowToast.getTextOfLatestToast())

        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // CATEGORY_DEFAULT is needed for an implicit intent to resolve to this activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
        app.openExternalWebPage("https://example.com/help")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/help", opened.action to opened.dataString)
    }
}
