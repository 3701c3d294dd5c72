/*
 * Shows the settings screen. It inflates the layout and sets up the toolbar with a localized
 * title, a back icon and its content description, and the navigation click finishes the activity
 * to return to the previous screen.
 */
package com.zalroria.newtasks

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.settings_toolbar)
        toolbar.title = AppPreferences.localizedContext(this).getString(R.string.menu_settings)
        toolbar.setNavigationIcon(R.drawable.outline_back)
        toolbar.navigationContentDescription = AppPreferences.localizedContext(this).getString(R.string.back)
        toolbar.setNavigationOnClickListener { finish() }
    }
}
