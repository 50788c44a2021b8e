package com.drademex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Reads the app manifest and prompts the user if a newer app is available.
 *
 * Manifest:
 * {
 *   "versionCode": 2,                 // compared against the installed version code
 *   "playStoreUrl": "",               // when set, prompt to switch to Play
 *   "message": "",                    // optional text shown in the prompt
 *   "downloadPage": "/app"            // where "Get update" sends the user
 * }
 *
 * The first call in a process always checks; later calls only check again once
 * the minimum gap since the last recorded check has passed.
 */
object UpdateChecker {
    private const val PREFS = "tz_update"
    private const val KEY_LAST = "lastCheck"
    // ~12 hours.
    private const val MIN_GAP_MS = 12 * 60 * 60 * 1000L
    @Volatile private var checkedThisProcess = false

    fun check(activity: MainActivity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val recently = System.currentTimeMillis() - prefs.getLong(KEY_LAST, 0L) < MIN_GAP_MS
        if (checkedThisProcess && recently) return
        checkedThisProcess = true

        Thread {
            try {
                val payload = httpGet("${BASE_URL}app/manifest") ?: return@Thread
                val json = JSONObject(payload)
                val latest = json.optInt("versionCode", 0)
                val playUrl = json.optString("playStoreUrl", "")
                val message = json.optString("message", "")
                val home = json.optString("downloadPage", "/app")
                val installed = installedVersionCode(activity)
                // Record the check time before any prompt is shown.
                prefs.edit().putLong(KEY_LAST, System.currentTimeMillis()).apply()

                activity.runOnUiThread {
                    // Guard against prompting after the activity is gone.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    when {
                        // A Play Store listing is available: suggest switching to it.
                        playUrl.isNotEmpty() -> promptPlay(activity, playUrl, message)
                        // A newer self-hosted build exists.
                        latest > installed -> {
                            val url = "${BASE_URL.trimEnd('/')}/${home.trimStart('/')}"
                            promptUpdate(activity, url, message)
                        }
                        else -> { /* up to date — stay quiet */ }
                    }
                }
            } catch (_: Exception) {
                // Ignore any failure.
            }
        }.start()
    }

    private fun installedVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            PackageInfoCompat.getLongVersionCode(info)
        } catch (_: Exception) { Long.MAX_VALUE } // can't read it: don't nag
    }

    private fun promptUpdate(activity: MainActivity, url: String, message: String) {
        AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage(if (message.isNotEmpty()) message else "A newer version of the Quellmoor app is available. Open the download page to update.")
            .setPositiveButton("Get update") { _, _ -> open(activity, url) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun promptPlay(activity: MainActivity, url: String, message: String) {
        AlertDialog.Builder(activity)
            .setTitle("Now on Google Play")
            .setMessage(if (message.isNotEmpty()) message else "Quellmoor is now on Google Play. Please switch to the Play Store version for automatic updates.")
            .setPositiveButton("Open Play Store") { _, _ -> open(activity, url) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun open(activity: MainActivity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { /* ignore */ }
    }

    @Throws(IOException::class)
    private fun httpGet(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { null } finally { conn.disconnect() }
    }
}
