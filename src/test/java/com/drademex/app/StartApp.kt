/*
 * Launches whatever activity the manifest names for the launcher and waits until the update check
 * has stored a time. It then prints the WebView's last URL, which of three views are visible, any
 * dialog that is showing, and the server's calls.
 */
package com.drademex.app

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does, on Robolectric against the stand-in server of stubs/, and prints
 * what the screen shows. The test command does not run it: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : HostTest() {
    @Test
    fun start() {
        // Taken from the package manager so that the launcher activity is not named here; the !!
        // fails the run if none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        // 0 is the default for a missing key, so the wait ends once a check time has been stored.
        await { app.getSharedPreferences("tz_update", 0).getLong("lastCheck", 0).takeIf { it > 0 } }
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        println("URL loaded: " + shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        println("web_view visible: ${shown(R.id.web_view)}, progress_bar visible: ${shown(R.id.progress_bar)}, " +
            "offline_view visible: ${shown(R.id.offline_view)}")
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("dialog: " + (dialog?.let {
            "${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text} / ${it.findViewById<TextView>(android.R.id.message).text}"
        } ?: "none"))
        println("server saw: ${server.calls}")
    }
}
