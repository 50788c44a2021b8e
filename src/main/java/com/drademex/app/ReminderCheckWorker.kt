package com.drademex.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Shows a reminder that was handed over with its wording and an optional
 * `check=` route.
 *
 * If Health Connect is available with granted permissions and a check route is
 * set, the worker first refreshes Health Connect (bounded by a timeout) and then
 * asks the server for `show`, `title`, `body`, `url` and `actions`. Otherwise,
 * or if the server cannot be read, the reminder is shown with the wording it
 * was given. The work is requested as expedited, falling back to regular work
 * when out of quota.
 */
class ReminderCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val input = inputData
        val title = input.getString("title") ?: "Drademex"
        val body = input.getString("body") ?: ""
        val url = input.getString("url") ?: "/"
        val tag = input.getString("tag") ?: "drademex"
        val act = input.getString("act") ?: ""
        val actions = input.getString("actions") ?: "[]"
        val channel = input.getString("channel") ?: "other"
        val check = input.getString("check") ?: ""

        val manager = HealthConnectManager(applicationContext)
        val healthConnectWorking = try {
            manager.availabilityStatus() == "available" &&
                manager.grantedPermissions().isNotEmpty()
        } catch (_: Exception) {
            false
        }

        if (!healthConnectWorking || check.isEmpty()) {
            // Health Connect not usable or no check route: show the wording
            // that came with the reminder.
            AppNotifications.showReminder(applicationContext, title, body, url, tag, act, actions, channel)
            return Result.success()
        }

        // Bound the Health Connect refresh so the reminder is not held back too long.
        withTimeoutOrNull(SYNC_TIMEOUT_MS) {
            try {
                HealthSyncWorker.syncNow(applicationContext)
            } catch (_: Exception) {
                null
            }
        }

        val status = try {
            getJson("${BASE_URL.trimEnd('/')}/${check.trimStart('/')}")
        } catch (_: Exception) {
            null
        }

        if (status == null) {
            // The check could not be read - fall back to the generic wording
            // rather than silently dropping the reminder.
            AppNotifications.showReminder(applicationContext, title, body, url, tag, act, actions, channel)
        } else if (status.optBoolean("show", false)) {
            val finalTitle = status.optString("title", title)
            val finalBody = status.optString("body", body)
            val finalUrl = status.optString("url", url)
            val finalActions = status.optJSONArray("actions")?.toString() ?: actions
            AppNotifications.showReminder(
                applicationContext,
                finalTitle,
                finalBody,
                finalUrl,
                tag,
                act,
                finalActions,
                channel,
            )
        }
        // else: show == false -> deliberately post nothing.
        return Result.success()
    }

    // Notification used while the work runs in the foreground.
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationId = (System.currentTimeMillis() % 1000).toInt() + 7000
        return ForegroundInfo(notificationId, AppNotifications.syncing(applicationContext))
    }

    private fun getJson(rawUrl: String): JSONObject? {
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("User-Agent", "DrademexApp/1.0 (reminder-check)")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val SYNC_TIMEOUT_MS = 25_000L

        fun enqueue(context: Context, data: Map<String, String>) {
            val input = Data.Builder().apply {
                data.forEach { (key, value) -> putString(key, value) }
            }.build()
            val request = OneTimeWorkRequest.Builder(ReminderCheckWorker::class.java)
                .setInputData(input)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
