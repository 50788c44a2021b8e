/*
 * Turns a reminder quick-action tap into a server call and a notification. onReceive reads the
 * intent extras, keeps the broadcast alive with goAsync, and runs post on a new thread. post sends
 * the action token as a form field and parses the reply as JSON. Any server notice becomes the
 * confirmation; otherwise a fallback message is shown.
 */
package com.drademex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Handles a tap on one of a reminder's quick-action buttons.
 *
 * On tap, [goAsync] keeps this receiver alive while a background thread POSTs
 * `action=<token>` to the reminder's `act` route on the server. A confirmation
 * notification is then built from the server's response, or a failure notice
 * is shown if the request did not succeed.
 */
class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If either required extra is missing, the method returns before goAsync, so nothing is
        // sent and no notification appears.
        val act = intent.getStringExtra(EXTRA_ACT) ?: return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        val url = intent.getStringExtra(EXTRA_URL) ?: "/dashboard"
        val tag = intent.getStringExtra(EXTRA_TAG) ?: "drademex"
        val channel = intent.getStringExtra(EXTRA_CHANNEL) ?: "other"
        // The worker thread outlives this call, so it is given the application context rather than
        // the receiver's.
        val appContext = context.applicationContext
        // The finally block at the end of the thread calls finish on every path, releasing the
        // broadcast.
        val pending = goAsync()
        Thread {
            try {
                val body = post(act, action)
                // post also parses error bodies, so a non-2xx reply that carries a notice still
                // shows that notice.
                val notice = body?.optJSONObject("notice")
                if (notice != null) {
                    AppNotifications.showConfirmation(
                        appContext,
                        notice.optString("title", "Drademex"),
                        notice.optString("body", ""),
                        url,
                        tag,
                        channel,
                    )
                } else {
                    // Unknown/odd response shape - never pretend success.
                    val message = body?.optString("message").orEmpty()
                    // A null body or an empty message both fall back to the fixed failure text.
                    AppNotifications.showConfirmation(
                        appContext,
                        "Drademex",
                        message.ifEmpty { "That did not go through. Tap to open Drademex." },
                        url,
                        tag,
                        channel,
                    )
                }
            } catch (_: Exception) {
                // post already returns null on its own failures, so this catch only sees
                // exceptions raised while reading the reply or showing the notification.
                AppNotifications.showConfirmation(
                    appContext,
                    "Drademex",
                    "That did not go through. Tap to open Drademex.",
                    url,
                    tag,
                    channel,
                )
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun post(act: String, action: String): JSONObject? {
        // Trimming both sides joins them with exactly one slash, e.g. "a/" and "/b" give "a/b".
        val url = URL("${BASE_URL.trimEnd('/')}/${act.trimStart('/')}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                // A 3xx is outside 200..299, so it is read from errorStream; a null stream returns
                // null.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("User-Agent", "DrademexApp/1.0 (reminder-action)")
            }
            // Form encoding turns "snooze 10" into "action=snooze+10".
            val body = "action=" + URLEncoder.encode(action, "UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = (if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }) ?: return null
            val text = stream.bufferedReader().use { it.readText() }
            // Text that is not a JSON object throws here, and the catch below turns that into
            // null.
            return JSONObject(text)
        } catch (_: Exception) {
            return null
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val EXTRA_ACT = "tz_act"
        const val EXTRA_ACTION = "tz_action"
        const val EXTRA_URL = "tz_open"
        const val EXTRA_TAG = "tz_tag"
        const val EXTRA_CHANNEL = "tz_channel"
    }
}
