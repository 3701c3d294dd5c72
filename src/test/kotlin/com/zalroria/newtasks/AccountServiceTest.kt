package com.zalroria.newtasks

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Account jobs against the sign-in stand-in (stubs/oauth_server.py) on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    companion object {
        private val log = File("target/oauth-server.log")
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun up() {
            server = startServer(log, "ready", "python3", "stubs/oauth_server.py", "--cert", "target/tls/server.pem", "--key", "target/tls/server.key")
        }

        @AfterClass @JvmStatic
        fun down() = server.destroy()
    }

    private lateinit var activity: AccountActivity

    private fun open() {
        activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    }

    private fun field(index: Int) = (activity.findViewById<ViewGroup>(R.id.page_root).getChildAt(1) as ViewGroup).getChildAt(index)

    private fun type(index: Int, text: String) = (field(index) as EditText).setText(text)

    /** Clicks a button of the page and waits for the status line to say something new, or the page to close. */
    private fun tap(index: Int, expected: String? = null): String {
        val before = activity.status.text.toString()
        field(index).performClick()
        waitUntil { activity.isFinishing || activity.status.text.toString() != before }
        expected?.let { assertEquals(it, activity.status.text.toString()) }
        return activity.status.text.toString()
    }

    private fun lastPin() = log.readLines().last { it.startsWith("PIN for") }.substringAfterLast(' ')

    private fun setPassword(current: String?, next: String) {
        val previous = ShadowDialog.getLatestDialog()
        field(6).performClick()
        waitUntil { ShadowDialog.getLatestDialog() !== previous }
        val fields = latestDialog().editTexts()
        assertEquals(if (current == null) 1 else 2, fields.size)
        listOfNotNull(current, next).zip(fields).forEach { (value, view) -> view.setText(value) }
        val before = activity.status.text.toString()
        press()
        waitUntil { activity.status.text.toString() != before }
    }

    @Test
    fun pinSignInPasswordManagementPasswordSignInAndSignOut() {
        open()
        type(0, "pat@example.com")
        tap(3, app.getString(R.string.pin_sent))
        val pins = log.readLines().size
        tap(4, app.getString(R.string.pin_resent))
        assertNotEquals(pins, log.readLines().size)
        type(2, if (lastPin() == "0000") "1111" else "0000")
        tap(3, "Wrong PIN")
        type(2, lastPin())
        tap(3)
        assertTrue(activity.isFinishing && OAuthService(app).isSignedIn)

        open()
        assertEquals("pat@example.com", (field(5) as TextView).text.toString())
        setPassword(null, "first-pass")
        assertEquals(app.getString(R.string.password_saved), activity.status.text.toString())
        setPassword("wrong", "second-pass")
        assertEquals("Wrong current password", activity.status.text.toString())
        setPassword("first-pass", "second-pass")
        assertEquals(app.getString(R.string.password_saved), activity.status.text.toString())
        field(7).performClick()
        assertFalse(OAuthService(app).isSignedIn)

        open()
        type(0, "pat@example.com")
        type(1, "first-pass")
        tap(3, "Wrong e-mail or password")
        type(1, "second-pass")
        tap(3)
        assertTrue(OAuthService(app).isSignedIn)
        val sync = app.getSharedPreferences("tasks_sync", 0)
        assertEquals("pat@example.com" to "second-pass", sync.getString("dav_email", null) to sync.getString("dav_password", null))
    }
}
