package com.zalroria.newtasks

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    @Test
    fun opensSignInAndRefusesEmailWithoutAt() {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(R.id.page_root)
        assertEquals(app.getString(R.string.sign_in), (root.getChildAt(0) as Toolbar).title)
        val content = root.getChildAt(1) as ViewGroup
        (content.getChildAt(0) as EditText).setText("not-an-address")
        (content.getChildAt(1) as EditText).setText("secret")
        (content.getChildAt(3) as Button).performClick()
        assertEquals(app.getString(R.string.invalid_email), activity.status.text.toString())
    }
}
