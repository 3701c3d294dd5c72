/*
 * Runs the app's DAV sync against a Radicale process over TLS on a free local port, and checks the
 * results on both sides. The app side is read from the store, and the server side through direct
 * authenticated HTTP calls. up() runs once before the tests and rebuilds the server directory: a
 * tasks collection limited to VTODO, a plain htpasswd user and a config. It then starts the
 * process, which down() destroys after the last test. sync() stores the DAV settings, builds
 * MainActivity and taps sync. It then waits until the status text leaves the syncing message and
 * returns the final status.
 */
package com.zalroria.newtasks

import android.view.View
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** DAV sync from the main screen against Radicale, a real CalDAV server, over TLS on this machine. */
@RunWith(RobolectricTestRunner::class)
class DavSyncTest {
    companion object {
        private const val USER = "sam@example.com"
        private const val PASSWORD = "dav-pass"
        private val dir = File("target/radicale").absoluteFile
        private lateinit var server: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun up() {
            // Deleting the directory first means each run starts with an empty collection and no
            // data left from an earlier run.
            dir.deleteRecursively()
            File(dir, "storage/collection-root/$USER/tasks").mkdirs()
            File(dir, "storage/collection-root/$USER/tasks/.Radicale.props")
                .writeText("""{"tag": "VCALENDAR", "C:supported-calendar-component-set": "VTODO"}""")
            File(dir, "users").writeText("$USER:$PASSWORD\n")
            // Binding port 0 lets the system choose a free port; the socket is closed right away
            // so that Radicale can take the port.
            val port = ServerSocket(0).use { it.localPort }
            val tls = File("target/tls").absolutePath
            File(dir, "config").writeText(
                "[server]\nhosts = 127.0.0.1:$port\nssl = True\ncertificate = $tls/server.pem\nkey = $tls/server.key\n" +
                    "[auth]\ntype = htpasswd\nhtpasswd_filename = $dir/users\nhtpasswd_encryption = plain\n" +
                    "[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = $dir/storage\n[web]\ntype = none\n[logging]\nlevel = info\n"
            )
            server = startServer(File(dir, "log"), "Radicale server ready", "radicale", "--config", "$dir/config")
            // Written as Radicale writes its hrefs, so that the app's URI comparison matches them.
            url = "https://localhost:$port/${USER.replace("@", "%40")}/tasks/"
        }

        @AfterClass @JvmStatic
        fun down() = server.destroy()
    }

    private val store by lazy { TasksStore(app) }

    /**
     * Returns the HTTP status and body text for the resource "uid.ics" under the collection URL. A
     * null ics sends no body, which is how GET is issued.
     */
    private fun call(uid: String, method: String, ics: String? = null) = NetworkSecurity.client(app).newCall(
        Request.Builder().url("$url$uid.ics").header("Authorization", Credentials.basic(USER, PASSWORD))
            .method(method, ics?.toRequestBody()).build()
    ).execute().use { it.code to it.body!!.string() }

    /**
     * Builds a minimal iCalendar with CRLF line endings and one VTODO. The tests vary DTSTAMP to
     * make the server copy older or newer than the local one.
     */
    private fun vtodo(uid: String, title: String, stamp: String) =
        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VTODO\r\nUID:$uid\r\nDTSTAMP:$stamp\r\nSUMMARY:$title\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"

    private fun sync(): String {
        // commit() writes synchronously, so the settings are stored before the activity is built
        // on the next line.
        app.getSharedPreferences("tasks_sync", 0).edit().putString("dav_url", url).putString("dav_email", USER).putString("dav_password", PASSWORD).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.status_text)
        activity.findViewById<View>(R.id.sync_button).performClick()
        // Sync finishes in the background; the only sign that it is done is the status text
        // changing from the syncing string.
        waitUntil { status.text.toString() != app.getString(R.string.syncing) }
        return status.text.toString()
    }

    @Test
    fun uploadsPullsKeepsNewerSideAndDeletesTrashed() {
        val local = TaskRecord(title = "Local").also { store.save(it) }
        call("remote-1", "PUT", vtodo("remote-1", "Remote", "20260101T000000Z"))
        // Two tasks moved, the local one up and the remote one down, so the completion message
        // carries the count 2.
        assertEquals(app.getString(R.string.sync_complete, 2), sync())
        assertTrue(call(local.uid, "GET").second.contains("SUMMARY:Local"))
        assertEquals("Remote", store.findByUid("remote-1")!!.title)

        // A DTSTAMP in 2099 makes the server copy of remote-1 newer than any local state, so its
        // remote title wins. The local task's own edit is still uploaded.
        call("remote-1", "PUT", vtodo("remote-1", "Remote edited", "20990101T000000Z"))
        store.save(local.apply { title = "Local edited" })
        sync()
        assertEquals("Remote edited", store.findByUid("remote-1")!!.title)
        assertTrue(call(local.uid, "GET").second.contains("SUMMARY:Local edited"))

        // Trashing a task locally makes the next sync delete its resource on the server, which is
        // why GET then returns 404.
        store.moveToTrash(local.id)
        sync()
        assertEquals(404, call(local.uid, "GET").first)

        // A resource named by another client, not by its UID, is updated and deleted in place.
        call("other-name", "PUT", vtodo("remote-2", "Other", "20260101T000000Z"))
        sync()
        store.save(store.findByUid("remote-2")!!.apply { title = "Other edited" })
        sync()
        assertTrue(call("other-name", "GET").second.contains("SUMMARY:Other edited"))
        // The edit went to the existing resource "other-name" and did not create a new file named
        // after the UID.
        assertEquals(404, call("remote-2", "GET").first)
        store.moveToTrash(store.findByUid("remote-2")!!.id)
        sync()
        assertEquals(404, call("other-name", "GET").first)
    }
}
