package com.drademex.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the app's pushes. A push whose data names a reminder category (`channel`) is a
 * reminder and goes to [ReminderCheckWorker]; any other push is shown as it came.
 */
class DrademexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmRegistrar.register(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data.containsKey("channel")) {
            ReminderCheckWorker.enqueue(this, data)
            return
        }
        AppNotifications.show(
            this,
            data["title"] ?: message.notification?.title ?: "Drademex",
            data["body"] ?: message.notification?.body ?: "",
            data["url"] ?: "/",
            data["tag"] ?: "drademex",
        )
    }
}
