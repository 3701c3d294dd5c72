/*
 * Handles account sign-in against a JSON endpoint. Each request method builds a JSONObject, and
 * post sends it and returns the parsed reply. The email, a client token and a device label are
 * kept in the tasks_account preferences and shared across calls. The sign-in calls (sendPin,
 * verifyPin, passwordLogin) first make sure a token exists. Callers then pass a successful reply
 * to acceptSession to store the possibly rotated token, while checkSession and setPassword reuse
 * the stored token.
 */
package com.zalroria.newtasks

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.security.SecureRandom

class OAuthService(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Returns an empty string when no email is stored. isSignedIn only checks that the stored
     * token is non-blank, not that the server still accepts it.
     */
    val email: String get() = prefs.getString(KEY_EMAIL, "") ?: ""
    val token: String get() = prefs.getString(KEY_TOKEN, "") ?: ""
    val isSignedIn: Boolean get() = token.isNotBlank()

    fun sendPin(email: String): JSONObject {
        // ensureToken may write a fresh token to prefs before the request is sent, so the new
        // token stays stored even if the request fails.
        val body = JSONObject().put("email", email).put("deviceName", deviceName()).put("token", ensureToken())
        prefs.edit().putString(KEY_EMAIL, email).apply()
        return post(body)
    }

    fun verifyPin(email: String, pin: String): JSONObject {
        val body = JSONObject()
            .put("email", email)
            .put("deviceName", deviceName())
            .put("token", ensureToken())
            .put("pin", pin)
        return post(body)
    }

    fun passwordLogin(email: String, password: String): JSONObject {
        // The password is trimmed before sending.
        val body = JSONObject().put("action", "passwordLogin").put("email", email).put("token", ensureToken()).put("password", password.trim())
        prefs.edit().putString(KEY_EMAIL, email).apply()
        return post(body)
    }

    fun checkSession(): JSONObject {
        // Sends the stored token as it is, so before any sign-in the token is empty.
        val body = JSONObject().put("action", "checkSession").put("email", email).put("token", token)
        return post(body)
    }

    fun setPassword(action: String, password: String, oldPassword: String?): JSONObject {
        val body = JSONObject().put("action", action).put("email", email).put("token", token).put("password", password.trim())
        // The new password is trimmed; oldPassword is added only when non-null and is sent as
        // given.
        oldPassword?.let { body.put("oldPassword", it) }
        return post(body)
    }

    fun acceptSession(result: JSONObject) {
        // If the reply has no token key, the current token is written back unchanged.
        val rotatedToken = result.optString("token", token)
        prefs.edit().putString(KEY_TOKEN, rotatedToken).apply()
    }

    fun logout() {
        prefs.edit().remove(KEY_TOKEN).apply()
        // Also drop the stored CalDAV credentials.
        context.getSharedPreferences("tasks_sync", Context.MODE_PRIVATE).edit()
            .remove("dav_password")
            .remove("dav_email")
            .apply()
    }

    private fun ensureToken(): String {
        // A stored token of exactly 256 characters is reused; any other length, including the
        // empty value after logout, is replaced.
        if (token.length == 256) return token
        val bytes = ByteArray(128)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two hex digits, so 128 bytes give the 256-character length checked
        // above.
        val value = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_TOKEN, value).apply()
        return value
    }

    private fun deviceName(): String {
        var value = prefs.getString(KEY_DEVICE, null)
        if (value == null) {
            val bytes = ByteArray(4)
            SecureRandom().nextBytes(bytes)
            // Generated once and then persisted. Four random bytes encode to six URL-safe Base64
            // characters with no padding or line break.
            value = "Android ${Build.MANUFACTURER} ${Build.MODEL}-${Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)}"
            prefs.edit().putString(KEY_DEVICE, value).apply()
        }
        return value
    }

    private fun post(body: JSONObject): JSONObject {
        val request = Request.Builder().url("https://api.service.example/oauth")
            .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString())).build()
        // execute blocks, so callers must run this off the main thread. Network exceptions from it
        // reach the caller.
        NetworkSecurity.client(context).newCall(request).execute().use { response ->
            val text = response.body?.string() ?: "{}"
            // A missing body becomes an empty object. A body that is not JSON yields an error
            // holding a message on a successful status, or the numeric HTTP code otherwise.
            return try { JSONObject(text) } catch (_: Exception) {
                JSONObject().put("error", if (response.isSuccessful) "Invalid server response" else response.code)
            }
        }
    }

    companion object {
        const val PREFERENCES = "tasks_account"
        const val KEY_EMAIL = "oauthEmail"
        const val KEY_TOKEN = "oauthToken"
        const val KEY_DEVICE = "deviceName"
    }
}
