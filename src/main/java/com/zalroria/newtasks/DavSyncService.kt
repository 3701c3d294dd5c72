/*
 * Runs a two-way sync between the local TasksStore and a remote collection of .ics resources over
 * HTTPS, using Basic authentication. sync first lists the collection with a depth-1 PROPFIND, then
 * GETs and parses each resource and reconciles it with the local record of the same UID by
 * comparing updatedAt. A second pass over all local tasks, trash included, DELETEs trashed tasks
 * that were listed and PUTs live tasks that were not. The variable step records the current phase
 * so the catch block can log where a failure happened before rethrowing it. toIcs and parseIcs
 * convert between TaskRecord and iCalendar text, using escape and unescape for values.
 */
package com.zalroria.newtasks

import android.content.Context
import android.util.Base64
import android.util.Log
import android.util.Xml
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

object DavSyncService {
    private const val TAG = "TasksSync"
    private val calendarType = "text/calendar; charset=utf-8".toMediaTypeOrNull()
    private const val DAV_NS = "DAV:"

    fun sync(context: Context, store: TasksStore, endpoint: String, email: String, password: String): Int {
        // Computed outside the try block so the catch can still log a host when the endpoint
        // cannot be parsed; it falls back to "unknown".
        val host = runCatching { java.net.URI(endpoint.trim()).host ?: "unknown" }.getOrDefault("unknown")
        var step = "validate DAV endpoint"
        return try {
            var collection = URI(endpoint.trim())
            require(collection.scheme == "https") { "Enter a valid HTTPS DAV URL." }
            require(email.isNotBlank() && password.isNotBlank()) { "Email and DAV password are required." }
            // The trailing slash keeps later resolve calls inside the collection: ".../tasks"
            // resolving "a.ics" gives ".../a.ics", while ".../tasks/" gives ".../tasks/a.ics".
            if (!collection.path.endsWith("/")) collection = URI(collection.toString() + "/")

            val client = NetworkSecurity.client(context)
            // NO_WRAP keeps the Base64 credentials on one header line.
            val authorization = "Basic " + Base64.encodeToString("$email:$password".toByteArray(), Base64.NO_WRAP)
            val propfind = Request.Builder()
                .url(collection.toURL())
                .header("Authorization", authorization)
                .header("Depth", "1")
                .method("PROPFIND", """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:getetag/><d:getlastmodified/><d:resourcetype/></d:prop></d:propfind>""".toRequestBody("application/xml; charset=utf-8".toMediaTypeOrNull()))
                .build()
            step = "PROPFIND collection"
            Log.d(TAG, "Starting DAV sync with $host")
            val resources = client.newCall(propfind).execute().use { response ->
                Log.d(TAG, "PROPFIND $host returned HTTP ${response.code}")
                // PROPFIND normally answers 207 Multi-Status, and any other 2xx is accepted as
                // well.
                if (response.code != 207 && !response.isSuccessful) {
                    error("PROPFIND failed: HTTP ${response.code} ${response.message}")
                }
                response.body!!.byteStream().parseDavResources(collection)
            }
            // Normalized strings, so the second pass can test membership with URIs built a
            // different way.
            val remoteUris = resources.map { it.normalize().toString() }.toSet()
            // A resource's file name need not be its UID (other clients name their own), so each
            // UID keeps the resource it was listed under.
            val listed = mutableMapOf<String, URI>()

            for (resource in resources) {
                step = "GET remote task"
                client.newCall(Request.Builder().url(resource.toURL()).header("Authorization", authorization).get().build()).execute().use { response ->
                    Log.d(TAG, "GET resource from $host returned HTTP ${response.code}")
                    if (!response.isSuccessful) error("GET resource failed: HTTP ${response.code} ${response.message}")
                    val remote = response.body!!.string().parseIcs() ?: error("Remote calendar item has no VTODO UID.")
                    if (remote.uid.isBlank()) remote.uid = resource.path.substringAfterLast('/').removeSuffix(".ics")
                    listed[remote.uid] = resource
                    val local = store.findByUid(remote.uid)
                    // Conflicts are decided by updatedAt: an unknown UID is saved, and a newer
                    // remote overwrites a live local record. A newer local record is pushed back,
                    // while equal timestamps or a locally trashed task leave both sides alone.
                    if (local == null) {
                        store.saveRemote(remote)
                    } else if (!local.deleted && remote.updatedAt > local.updatedAt) {
                        // The remote copy takes over the local id, and it keeps the reminder flag
                        // only if the reminder time is unchanged. Otherwise the scheduled reminder
                        // is cancelled on the next line.
                        remote.id = local.id; remote.reminderSet = local.reminderSet && local.reminderAt == remote.reminderAt
                        if (local.reminderSet && !remote.reminderSet) TaskReminderScheduler.cancel(context, local.id)
                        store.saveRemote(remote)
                    } else if (!local.deleted && local.updatedAt > remote.updatedAt) {
                        // Writes back to the listed resource, so a file named by another client
                        // keeps its name.
                        put(client, collection, authorization, local, resource)
                    }
                }
            }

            // Trash is included so that local deletions reach the server.
            val tasks = store.getAllIncludingTrash()
            for (task in tasks) {
                // A listed resource wins; otherwise the URI is derived from the UID.
                val uri = listed[task.uid] ?: resourceUri(collection, task.uid)
                if (task.deleted) {
                    // Only resources seen in the PROPFIND are deleted. A 404 still counts as done.
                    if (uri.normalize().toString() in remoteUris) {
                        step = "DELETE trashed task"
                        client.newCall(Request.Builder().url(uri.toURL()).header("Authorization", authorization).delete().build()).execute().use { response ->
                            Log.d(TAG, "DELETE resource from $host returned HTTP ${response.code}")
                            if (!response.isSuccessful && response.code != 404) error("DELETE resource failed: HTTP ${response.code}")
                        }
                    }
                } else if (uri.normalize().toString() !in remoteUris) {
                    step = "PUT local task"
                    put(client, collection, authorization, task)
                }
            }
            // The returned count is every local task, trash included, not the number changed.
            tasks.size.also { Log.i(TAG, "DAV sync completed successfully with $host; processed $it tasks") }
        } catch (error: Exception) {
            Log.e(TAG, "DAV sync failed at '$step' for $host: ${error.message}", error)
            // Rethrown so the caller sees the failure after it has been logged.
            throw error
        }
    }

    /**
     * Streams the multistatus reply and keeps the href of each response element, accepting the DAV
     * namespace or none. Each href is resolved against the collection, and only paths ending in
     * .ics (any case) are kept, which drops the collection's own entry.
     */
    private fun InputStream.parseDavResources(collection: URI): List<URI> {
        val parser = Xml.newPullParser().apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true); setInput(this@parseDavResources, "UTF-8") }
        val resources = mutableListOf<URI>()
        var href: String? = null
        var inResponse = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (parser.name == "response" && (parser.namespace == DAV_NS || parser.namespace.isNullOrEmpty())) {
                    inResponse = true
                    // Reset for each response so one without an href cannot reuse the previous
                    // one.
                    href = null
                } else if (inResponse && parser.name == "href" && (parser.namespace == DAV_NS || parser.namespace.isNullOrEmpty())) {
                    href = parser.nextText().trim()
                }
                XmlPullParser.END_TAG -> if (inResponse && parser.name == "response") {
                    href?.takeIf(String::isNotBlank)?.let { collection.resolve(it).takeIf { uri -> uri.path.endsWith(".ics", true) }?.let(resources::add) }
                    inResponse = false
                }
            }
            event = parser.next()
        }
        return resources
    }

    /**
     * URLEncoder does form encoding, so "+" is turned back into %20 for a path: UID "a b/c"
     * becomes "a%20b%2Fc.ics".
     */
    private fun resourceUri(collection: URI, uid: String): URI = collection.resolve(URLEncoder.encode(uid, "UTF-8").replace("+", "%20") + ".ics")
    private fun put(client: okhttp3.OkHttpClient, collection: URI, authorization: String, task: TaskRecord, uri: URI = resourceUri(collection, task.uid)) {
        val request = Request.Builder().url(uri.toURL()).header("Authorization", authorization).put(task.toIcs().toRequestBody(calendarType)).build()
        client.newCall(request).execute().use { response ->
            Log.d(TAG, "PUT resource to ${request.url.host} returned HTTP ${response.code}")
            if (!response.isSuccessful) error("PUT resource failed: HTTP ${response.code} ${response.message}")
        }
    }

    private fun TaskRecord.toIcs(): String {
        // DTSTAMP carries updatedAt at whole-second precision, and parseIcs reads it back into
        // updatedAt, so milliseconds are lost on a round trip.
        val stamp = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(updatedAt))
        val status = if (completed) "COMPLETED" else "NEEDS-ACTION"
        val categories = category.takeIf(String::isNotBlank)?.let { "CATEGORIES:${it.escape()}\r\n" }.orEmpty()
        // The reminder is written as a UTC DUE property, which parseIcs maps back to reminderAt.
        val reminder = reminderAt?.let { "DUE:${SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))}\r\n" }.orEmpty()
        // Lines end in CRLF, and long values are not folded.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//ZalroRia//Tasks//EN\r\nBEGIN:VTODO\r\nUID:${uid.escape()}\r\nDTSTAMP:$stamp\r\nSTATUS:$status\r\n$reminder" +
            "SUMMARY:${title.escape()}\r\nDESCRIPTION:${body.escape()}\r\n$categories" +
            "END:VTODO\r\nEND:VCALENDAR\r\n"
    }

    /**
     * Only lines between BEGIN:VTODO and END:VTODO are read. DESCRIPTION values are concatenated,
     * and DTSTAMP and LAST-MODIFIED both set updatedAt, so whichever comes later wins. A date that
     * fails to parse is ignored, and a record without a UID yields null.
     */
    private fun String.parseIcs(): TaskRecord? {
        // Unfold continuation lines before splitting.
        val unfolded = replace("\r\n ", "").replace("\n ", "").replace("\r\n\t", "")
        val record = TaskRecord(); var inTodo = false; var body = ""
        for (line in unfolded.split(Regex("\\r?\\n"))) {
            when {
                line.equals("BEGIN:VTODO", true) -> inTodo = true
                line.equals("END:VTODO", true) -> inTodo = false
                inTodo -> {
                    val separator = line.indexOf(':')
                    if (separator < 0) continue
                    // Parameters after ';' are dropped, so "SUMMARY;LANGUAGE=en:Milk" gives key
                    // SUMMARY and value "Milk".
                    val key = line.substring(0, separator).substringBefore(';').uppercase(Locale.ROOT)
                    val value = line.substring(separator + 1).unescape()
                    when (key) {
                        "UID" -> record.uid = value
                        "SUMMARY" -> record.title = value
                        "DESCRIPTION" -> body += value
                        "STATUS" -> record.completed = value.equals("COMPLETED", true)
                        "CATEGORIES" -> record.category = value
                        "DUE" -> runCatching { SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)?.let { record.reminderAt = it.time } }
                        "DTSTAMP", "LAST-MODIFIED" -> runCatching { SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)?.let { record.updatedAt = it.time } }
                    }
                }
            }
        }
        if (record.uid.isBlank()) return null
        // Joined DESCRIPTION text goes through the same newline normalization as local bodies.
        record.body = TasksStore.normalizeNewLines(body)
        // No creation time is read, so the modification time stands in.
        record.createdAt = record.updatedAt
        return record
    }

    /**
     * The backslash is escaped first so the backslashes added for newlines, commas and semicolons
     * are not doubled. For example, "a,b" becomes "a\,b".
     */
    private fun String.escape(): String = TasksStore.normalizeNewLines(this).replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    // Decodes all escape sequences in one pass so an escaped backslash is never re-read.
    private fun String.unescape(): String = replace(Regex("\\\\([\\\\;,nN])")) { match ->
        when (val escaped = match.groupValues[1]) { "n", "N" -> "\n"; else -> escaped }
    }
}
