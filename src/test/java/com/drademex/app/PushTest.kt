/*
 * Drives the app's FCM service with pushes built in the test and checks what reaches the
 * notification shade and the server. Every push goes through push(), which waits for
 * ReminderCheckWorker work only when the data carries a channel key, so plain pushes are read at
 * once. The posted getter asks Robolectric's NotificationManager shadow again on each use. Its
 * single() asserts that exactly one notification is showing, so repeated water() pushes rely on
 * each post replacing the one before.
 */
package com.drademex.app

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : HostTest() {
    /**
     * Lazy, so Robolectric creates and starts the service on first use, within the test that uses
     * it.
     */
    private val service by lazy { Robolectric.setupService(DrademexMessagingService::class.java) }
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    /** FCM hands a push to the service; a reminder's work is awaited. */
    private fun push(vararg data: Pair<String, String>) {
        val work = { WorkManager.getInstance(app).getWorkInfosByTag(ReminderCheckWorker::class.java.name).get() }
        // Counted before the push so that work finished by an earlier push in the same test cannot
        // end the wait.
        val before = work().size
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())
        // The block gives null until a new work entry exists and every tagged entry has finished.
        if (data.any { it.first == "channel" }) await { work().takeIf { w -> w.size > before && w.all { it.state.isFinished } } }
    }

    private fun water(check: String = "/api/reminders/water/check", channel: String = "water", actions: String = "[]") = push(
        "title" to "Water", "body" to "Have a glass", "url" to "/water", "tag" to "water-1", "channel" to channel,
        "act" to "/api/reminders/water/act", "check" to check, "actions" to actions,
    )

    @Test
    fun plainPushPostsOnRemindersChannelAndOpensItsPage() {
        push("title" to "Shot day", "body" to "Time for your shot", "url" to "/shots", "tag" to "shot")
        val n = posted.single()
        assertEquals("drademex_reminders", n.channelId)
        assertEquals("Shot day", n.title)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("/shots", open.getStringExtra("tz_url"))
    }

    @Test
    fun newTokenReachesTheServer() {
        service.onNewToken("fresh-token")
        assertEquals("fresh-token", await { server.token })
    }

    @Test
    fun reminderSyncsThenPostsTheServersWordingWithItsButtons() {
        grantAll()
        water()
        val n = posted.single()
        assertEquals("drademex_reminders_water", n.channelId)
        assertEquals("Time for some water", n.title)
        assertEquals(listOf("+250 ml", "Open"), n.actions.map { it.title.toString() })
        // Drops the method and the query, so "POST /api/health/push?_csrf=abc" becomes
        // "/api/health/push".
        val paths = server.calls.map { it.substringAfter(' ').substringBefore('?') }
        // Passes only if the pull is logged before the check; a missing check makes indexOf give
        // -1, which leaves the range empty.
        assertTrue(paths.indexOf("/api/health/pull") in 0 until paths.indexOf("/api/reminders/water/check"))
    }

    @Test
    fun reminderPostsNothingWhenTheCheckSaysNo() {
        grantAll()
        // StubServer seeds 250 ml at start, so 250 >= 100 and its check answers show=false.
        server.waterGoalMl = 100.0
        water()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun reminderFallsBackToPushedWording() {
        grantAll()
        // StubServer answers this path with 404, so the pushed title stays.
        water(check = "/api/reminders/gone/check")
        assertEquals("Water", posted.single().title)
        water(check = "", channel = "xyz")
        assertEquals("drademex_reminders_other", posted.single().channelId)
        // One call across both pushes, so the empty check sends no request.
        assertEquals(1, server.calls.count { "/check" in it })
    }

    @Test
    fun reminderButtonsActOnTheServerOrOpenTheApp() {
        val actions = """[{"action":"water_250","title":"+250 ml"},{"action":"nap","title":"Nap"},{"action":"open","title":"Open"}]"""
        fun press(i: Int): Notification {
            water(check = "", actions = actions)
            posted.single().actions[i].actionIntent.send()
            // Waits until the notification has been replaced by one without buttons, which is the
            // outcome of the press.
            return await { posted.single().takeIf { it.actions == null } }
        }
        val done = press(0)
        assertEquals("Logged 250 ml", done.title)
        // The 250 ml seeded at start plus the 250 ml logged by the press.
        assertEquals(500.0, server.waterTodayMl(), 0.1)
        assertEquals("Unknown action: nap", press(1).text)
        // With the server stopped, the act request fails and the failure text is shown instead.
        server.close()
        assertEquals("That did not go through. Tap to open Drademex.", press(0).text)

        water(check = "", actions = actions)
        // The Open button's intent is read without being sent, after the server has been closed.
        val open = shadowOf(posted.single().actions[2].actionIntent).savedIntent
        assertEquals("/water", open.getStringExtra("tz_url"))
    }
}
