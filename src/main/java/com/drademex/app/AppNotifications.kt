package com.drademex.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds and shows the app's OS notifications. The tap target `url` is passed
 * to {@link MainActivity} as the `tz_url` extra.
 *
 * Two kinds of notification use different channels:
 *  - plain pushes use the `drademex_reminders` channel via {@link show};
 *  - reminders use one channel per category, chosen by their `channel`
 *    argument; an unknown category lands in `other`.
 */
object AppNotifications {
    /**
     * Also the prefix of each category channel id, e.g. "water" becomes "drademex_reminders_water"
     * and an unknown "xyz" becomes "drademex_reminders_other".
     */
    const val CHANNEL_ID = "drademex_reminders"

    // Low-importance, silent channel for the brief "Checking your reminders"
    // notification.
    private const val SYNC_CHANNEL = "drademex_sync"

    // Reminder categories, each mapped to its channel name and description.
    private val REMINDER_CHANNELS = linkedMapOf(
        "water" to Pair(
            "Water reminders",
            "Nudges to drink through the day.",
        ),
        "food" to Pair(
            "Food reminders",
            "Protein, fiber, eating enough and logging meals.",
        ),
        "checkin" to Pair(
            "Check-ins and weigh-ins",
            "Your daily check-in, weigh-ins and the evening wrap-up.",
        ),
        "workout" to Pair(
            "Workout reminders",
            "Reminders on your workout days.",
        ),
        "other" to Pair(
            "Other reminders",
            "Reminders that cover a few things at once.",
        ),
    )

    /** Channel id for a reminder category; an unknown one lands in "other". */
    private fun channelFor(key: String): String =
        "${CHANNEL_ID}_${if (key in REMINDER_CHANNELS) key else "other"}"

    /** Create all channels. Harmless to call repeatedly. */
    fun ensureChannel(context: Context) {
        // Without a notification manager no channel is created and nothing fails.
        val manager =
            context.getSystemService(NotificationManager::class.java) ?: return
        val plain = NotificationChannel(
            CHANNEL_ID,
            "Shot reminders and alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Shot reminders, weekly reports and activity nudges."
        }
        manager.createNotificationChannel(plain)
        // Ids come from channelFor, the same function the builders use, so every category posts to
        // a channel that exists.
        for ((key, copy) in REMINDER_CHANNELS) {
            manager.createNotificationChannel(
                NotificationChannel(
                    channelFor(key),
                    copy.first,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = copy.second },
            )
        }
        // Minimum importance and no badge keep the placeholder from alerting or counting as
        // unread.
        manager.createNotificationChannel(
            NotificationChannel(
                SYNC_CHANNEL,
                "Checking reminders",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description =
                    "Shown briefly while a reminder checks your latest data."
                setShowBadge(false)
            },
        )
    }

    /**
     * Stable notification id from the `tag`. A second notification with the
     * same tag replaces the first instead of stacking.
     */
    fun idFor(tag: String): Int = abs(tag.hashCode())

    /** Display one push as a notification; tapping it opens the app. */
    fun show(
        context: Context,
        title: String,
        body: String,
        url: String,
        tag: String,
    ) {
        // Channels are created before every post, because a notification sent to a channel that
        // doesn't exist is not shown.
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_drademex)
            .setColor(ContextCompat.getColor(context, R.color.brand_violet))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent(context, url, tag))
            .build()
        notify(context, idFor(tag), notification)
    }

    /**
     * Display a reminder on its category channel, with up to three buttons
     * taken from the JSON `actions` array. The `open` action opens the app at
     * `url`; every other action is sent to {@link ReminderActionReceiver}.
     */
    fun showReminder(
        context: Context,
        title: String,
        body: String,
        url: String,
        tag: String,
        act: String,
        actions: String,
        channel: String,
    ) {
        ensureChannel(context)
        // The id depends only on the tag, so a later confirmation with the same tag replaces this
        // reminder.
        val notificationId = idFor(tag)
        val builder = NotificationCompat.Builder(context, channelFor(channel))
            .setSmallIcon(R.drawable.ic_stat_drademex)
            .setColor(ContextCompat.getColor(context, R.color.brand_violet))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent(context, url, tag))
        // A malformed or empty actions string gives a reminder with no buttons instead of an
        // error.
        val pushed = try {
            JSONArray(actions)
        } catch (e: Exception) {
            JSONArray()
        }
        // Only the first three entries are read. A skipped entry (not an object, or missing its
        // action or title) is not filled in by a fourth.
        for (i in 0 until minOf(3, pushed.length())) {
            val button = pushed.optJSONObject(i) ?: continue
            val action = button.optString("action")
            val label = button.optString("title")
            if (action.isEmpty() || label.isEmpty()) continue
            val pending =
                if (action == "open")
                    // The ":open" suffix gives this button its own request code, apart from the
                    // tap intent built from the bare tag.
                    openIntent(context, url, "$tag:open")
                else {
                    val intent = Intent(context, ReminderActionReceiver::class.java)
                        .putExtra("tz_act", act)
                        .putExtra("tz_action", action)
                        .putExtra("tz_open", url)
                        .putExtra("tz_tag", tag)
                        .putExtra("tz_channel", channel)
                    // The request code from tag plus action gives each button its own broadcast.
                    // FLAG_UPDATE_CURRENT refreshes its extras when the same tag and action are
                    // posted again.
                    PendingIntent.getBroadcast(
                        context, (tag + action).hashCode(), intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
            builder.addAction(0, label, pending)
        }
        notify(context, notificationId, builder.build())
    }

    /**
     * A short, silent follow-up that replaces the notification with the same
     * tag and dismisses itself after eight seconds; tapping it opens `url`.
     */
    fun showConfirmation(
        context: Context,
        title: String,
        body: String,
        url: String,
        tag: String,
        channel: String,
    ) {
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context,
            channelFor(channel))
            .setSmallIcon(R.drawable.ic_stat_drademex)
            .setColor(ContextCompat.getColor(context, R.color.brand_violet))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setTimeoutAfter(8_000)
            .setContentIntent(openIntent(context, url, "$tag:done"))
            .build()
        notify(context, idFor(tag), notification)
    }

    /**
     * The brief placeholder shown while a reminder checks the latest data in
     * the background.
     */
    fun syncing(context: Context): Notification {
        ensureChannel(context)
        // Returned, not posted; the caller decides how to show it.
        return NotificationCompat.Builder(context, SYNC_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_drademex)
            .setColor(ContextCompat.getColor(context, R.color.brand_violet))
            .setContentTitle("Checking your reminders")
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    private fun openIntent(
        context: Context,
        openPath: String,
        tag: String,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // With SINGLE_TOP, a MainActivity already on top receives the new url instead of a
            // second copy being opened.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("tz_url", openPath)
        }
        // The request code from the tag keeps one PendingIntent per tag, so each notification
        // keeps its own url. Reusing a tag overwrites the extras.
        return PendingIntent.getActivity(
            context, tag.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    @SuppressLint("MissingPermission")
    private fun notify(context: Context, id: Int, notification: Notification) {
        // Without the notification permission notify() throws; the
        // notification is then dropped rather than crashing.
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // Permission not granted.
        }
    }
}
