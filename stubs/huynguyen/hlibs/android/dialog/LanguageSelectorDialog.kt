// Stand-in for huynguyen.hlibs' LanguageSelectorDialog, which no package registry serves: written from the app's
// one call. The choice becomes the app's language through AppCompat's per-app locales.
package huynguyen.hlibs.android.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class LanguageSelectorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setItems(arrayOf("English", "Tiếng Việt")) { _, which ->
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(LANGUAGES[which]))
        }
        .create()

    companion object {
        private val LANGUAGES = arrayOf("en", "vi")

        fun show(fragmentManager: FragmentManager) = LanguageSelectorDialog().show(fragmentManager, "language_selector")
    }
}
