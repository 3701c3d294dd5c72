package com.zalroria.newtasks

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate

object AppPreferences {
    /**
     * The white theme switch of the settings screen wins over the system's day and night.
     */
    fun nightMode(context: Context): Int =
        if (context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE).getBoolean("force_white_theme", false)) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

    /**
     * The app's own language, as the language dialog sets it, or else the device's; anything but Vietnamese
     * reads as English.
     */
    fun isEnglish(context: Context): Boolean {
        val chosen = AppCompatDelegate.getApplicationLocales()
        val language = if (chosen.isEmpty) context.resources.configuration.locales[0].language else chosen[0]!!.language
        return language != "vi"
    }

    /**
     * A context whose resources follow the app's chosen language; the context itself while none is chosen.
     */
    fun localizedContext(context: Context): Context {
        val chosen = AppCompatDelegate.getApplicationLocales()
        if (chosen.isEmpty) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags(chosen.toLanguageTags()))
        return context.createConfigurationContext(configuration)
    }
}
