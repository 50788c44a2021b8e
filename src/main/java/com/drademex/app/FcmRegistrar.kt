/*
 * Sends this device's Firebase messaging token to the server for the account signed in through the
 * WebView. ensureRegistered fetches the token asynchronously and passes it to register. register
 * runs on a new background thread: it reads the WebView cookie, fetches a CSRF value from the
 * status endpoint, then posts the URL-encoded token with that value as a query parameter. Both
 * requests go through open and readBody, so they carry the same cookie, timeouts and no-redirect
 * setting. A missing cookie, a missing CSRF value, a non-200 reply or an exception ends the
 * attempt silently, and nothing is retried.
 */
package com.drademex.app

import android.content.Context
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Registers this device's FCM token with the server, using the WebView's
 * session cookie for the signed-in account.
 */
object FcmRegistrar {
    fun ensureRegistered(context: Context) {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener {
                register(context, it)
            }
        } catch (e: Exception) {
            // Firebase is unavailable; nothing to do.
        }
    }

    /** Tell the server about the current token, if there is a session for it. */
    fun register(context: Context, token: String?) {
        if (token.isNullOrBlank()) return
        Thread {
            try {
                val cookie = CookieManager.getInstance().getCookie(BASE_URL)
                // Without a cookie there is no session to attach the token to, so nothing is sent.
                if (cookie == null) return@Thread
                // The status endpoint supplies the CSRF token; without one the
                // registration is skipped.
                val status = httpGet("${BASE_URL}api/health/status", cookie) ?: return@Thread
                val csrf = JSONObject(status).optString("csrf", "")
                if (csrf.isEmpty()) return@Thread

                val form = "token=${enc(token)}"
                httpPostForm(
                    "${BASE_URL}api/app/fcm/register?_csrf=${enc(csrf)}",
                    cookie, form,
                )
            } catch (e: Exception) {
                // Best effort.
            }
        }.start()
    }

    private fun httpGet(url: String, cookie: String): String? {
        val c = open(url, cookie)
        c.requestMethod = "GET"
        return readBody(c)
    }

    private fun httpPostForm(url: String, cookie: String, form: String): String? {
        val c = open(url, cookie)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The body is written before readBody reads responseCode, which completes the request.
        c.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
        return readBody(c)
    }

    private fun open(url: String, cookie: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", cookie)
        }
    }

    private fun readBody(c: HttpURLConnection): String? {
        return try {
            val code = c.responseCode
            // Any code but 200, including an unfollowed redirect, yields null; finally disconnects
            // on every path.
            if (code != 200) null
            else c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
