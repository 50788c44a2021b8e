package com.drademex.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Health Connect sync.
 *
 * Reads Health Connect directly and pushes records to the server over HTTP,
 * authenticated by the signed-in WebView session's cookies (shared with this
 * app via [CookieManager]).
 *
 * Each cycle also pulls the server's data in mirror mode and writes it into
 * Health Connect.
 */
class HealthSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = syncNow(applicationContext)

    companion object {
        /**
         * Execute the full sync cycle once. Returns SUCCESS when Health
         * Connect is unavailable, no permissions are granted, there is no
         * session cookie, or the server rejects the status check — retrying
         * can't fix any of those.
         */
        suspend fun syncNow(context: Context): Result {
            val manager = HealthConnectManager(context)
            if (manager.availabilityStatus() != "available") {
                return Result.success()
            }
            val base = BASE_URL
            // A failure listing permissions ends the cycle the same way as having none granted.
            val granted = try { manager.grantedPermissions() } catch (e: Exception) {
                return Result.success()
            }
            if (granted.isEmpty()) {
                return Result.success()
            }
            val cookieHeader = CookieManager.getInstance().getCookie(base)
                ?: return Result.success()

            try {
                val status = httpGetJson("${base}api/health/status", cookieHeader)
                    ?: return Result.retry()
                if (!status.optBoolean("ok", false)) {
                    return Result.success()
                }
                val enabled = status.optJSONArray("enabled").toStringSet()
                // An empty since_default becomes null, which leaves since out of the push body.
                val sinceDefault = status.optString("since_default", "").takeIf { it.isNotEmpty() }
                val csrf = status.optString("csrf", "")

                // Read the enabled types, starting from the server's default
                // window when it gives one.
                val read = manager.read(enabled, sinceDefault)
                // A type counts as "read" only if it is readable on this
                // device AND not in `read.failed` (an HC exception mid-read),
                // so a failed read never looks like a clean empty read.
                val readable = manager.readableTypes(enabled)
                val readSet = readable.filterNot { read.failed.has(it) }.toSet()
                // Pushing needs a CSRF token and something to report; a type read cleanly with
                // zero records still counts, so a push with no records can be sent.
                if (csrf.isNotEmpty() && (read.records.length() > 0 || readSet.isNotEmpty())) {
                    val body = JSONObject()
                        .put("records", read.records)
                        .put("read", JSONArray().apply { readSet.forEach { put(it) } })
                        .apply { if (sinceDefault != null) put("since", sinceDefault) }
                    val encCsrf = URLEncoder.encode(csrf, "UTF-8")
                    // The push reply is ignored, so a rejected push does not stop the pull below.
                    httpPostJson("${base}api/health/push?_csrf=$encCsrf", cookieHeader, body.toString())
                }

                // Pull the server's data in mirror mode and write it into
                // Health Connect.
                val pull = httpGetJson("${base}api/health/pull?cap=mirror", cookieHeader)
                // A failed pull is skipped and the cycle still reports success; a reply without
                // data writes nothing.
                if (pull != null) {
                    val data = pull.optJSONObject("data")
                    val windows = pull.optJSONObject("windows")
                    if (data != null) {
                        manager.write(data, windows)
                    }
                }
            } catch (e: Exception) {
                // Errors from reading, writing or sending requests retry the whole cycle, which
                // repeats the push.
                return Result.retry()
            }
            return Result.success()
        }

        private fun httpGetJson(url: String, cookie: String): JSONObject? {
            val conn = open(url, cookie)
            conn.requestMethod = "GET"
            return conn.readJson()
        }

        private fun httpPostJson(url: String, cookie: String, body: String): JSONObject? {
            val conn = open(url, cookie)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return conn.readJson()
        }

        private fun open(url: String, cookie: String): HttpURLConnection {
            val conn = URL(url).openConnection() as HttpURLConnection
            // A 3xx response is returned as is, so readJson treats it as a failed call.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("User-Agent", "HealthApp/1.0 (background-sync)")
            return conn
        }

        private fun HttpURLConnection.readJson(): JSONObject? {
            return try {
                // Any non-200 reply, including an unfollowed redirect, and any read or parse error
                // yield null; disconnect runs on every path.
                if (responseCode != 200) return null
                val body = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(body)
            } catch (e: Exception) {
                null
            } finally {
                disconnect()
            }
        }

        private fun JSONArray?.toStringSet(): Set<String> {
            if (this == null) return emptySet()
            val out = HashSet<String>()
            // Non-string entries become their string form, and duplicates collapse.
            for (i in 0 until length()) out.add(optString(i))
            return out
        }
    }
}
