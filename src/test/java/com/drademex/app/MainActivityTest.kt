/*
 * Robolectric tests of MainActivity's behaviour as a host, with HostTest's test server as
 * BASE_URL. They cover the first page load with the bridge and the sync schedule, and tz_url
 * navigation both at launch and through onNewIntent. They also cover the offline screen and retry,
 * the Health Connect permission round trip through the bridge, and the update dialogs. Finally
 * they check the rationale activity's privacy and close buttons. Update checks are awaited through
 * the lastCheck stamp in the tz_update preferences.
 */
package com.drademex.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {
    /**
     * setup() drives the activity through create, start and resume, so all of onCreate's start-up
     * calls run.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.web_view)

    @Test
    fun startLoadsWebAppWithBridgeAndSchedulesSync() {
        val activity = launch().get()
        val web = shadowOf(activity.web)
        // With no tz_url extra, the WebView loads the base URL itself.
        assertEquals(server.baseUrl, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface(MainActivity.BRIDGE_NAME) is DrademexHealthBridge)
        assertTrue(activity.web.settings.javaScriptEnabled)
        val progress = activity.findViewById<View>(R.id.progress_bar)
        // The WebViewClient callbacks are called directly, as a page load would call them.
        web.webViewClient.onPageStarted(activity.web, server.baseUrl, null)
        assertEquals(View.VISIBLE, progress.visibility)
        web.webViewClient.onPageFinished(activity.web, server.baseUrl)
        assertEquals(View.GONE, progress.visibility)
        // One entry under the unique name shows that the periodic sync was enqueued.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.SYNC_WORK).get().size)
    }

    @Test
    fun notificationUrlOpensItsPageAtLaunchAndWhileOpen() {
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("tz_url", "/water"))
        // The base URL ends in '/', so "/water" resolves to base + "water".
        assertEquals("${server.baseUrl}water", shadowOf(controller.get().web).lastLoadedUrl)
        // newIntent delivers the intent to onNewIntent on the already running activity.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("tz_url", "/log/today"))
        assertEquals("${server.baseUrl}log/today", shadowOf(controller.get().web).lastLoadedUrl)
    }

    @Test
    fun failedLoadShowsOfflineViewAndRetryReloads() {
        val activity = launch().get()
        // Marked as the main frame, the only kind of request for which onReceivedError shows the
        // offline screen.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.baseUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, request, error)
        val offline = activity.findViewById<View>(R.id.offline_view)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, activity.web.visibility)
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, activity.web.visibility)
        // Retry must reload exactly once.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun requestPermissionsAnswersThePageWithTheGrantedSet() {
        // Granted up front so that onCreate does not ask for it, which leaves Health Connect's
        // request as the last one recorded.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        val answer = bridge(activity, "requestPermissions") {
            // Health Connect's screen returns, as Android hands its answer back.
            val asked = shadowOf(activity).lastRequestedPermission
            // All ten Health Connect read and write permissions are requested.
            assertEquals(10, asked.requestedPermissions.size)
            // A result code of 0 is PERMISSION_GRANTED; the contract turns this result into the
            // granted set passed to the pending callback.
            activity.onRequestPermissionsResult(asked.requestCode, arrayOf("android.permission.health.READ_STEPS"), intArrayOf(0))
        }
        // The bridge answers the page with exactly the set that came back.
        assertEquals("android.permission.health.READ_STEPS", answer.getJSONArray("granted").getString(0))
    }

    /** Launches the app and waits for its update check to have read the stand-in's manifest. */
    private fun launchForUpdateCheck(): Pair<MainActivity, Dialog?> {
        // The stored lastCheck is cleared so that the wait below ends only on this launch's check.
        app.getSharedPreferences("tz_update", 0).edit().clear().commit()
        val before = ShadowDialog.getLatestDialog()
        val activity = launch().get()
        // The check finishes on another thread, so the main looper is idled until lastCheck
        // becomes positive.
        await { app.getSharedPreferences("tz_update", 0).getLong("lastCheck", 0).takeIf { it > 0 } }
        // The result is null unless a new dialog appeared, so a dialog from an earlier launch is
        // not counted.
        return activity to ShadowDialog.getLatestDialog().takeIf { it !== before }
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun updateCheckPromptsForNewerBuildOrPlayAndOpensThePage() {
        // With the test server's defaults, no dialog appears.
        assertNull(launchForUpdateCheck().second)

        // Raises the served versionCode so the check sees a newer build.
        server.versionCode = 2
        val (activity, update) = launchForUpdateCheck()
        assertEquals("Update available", update!!.text(androidx.appcompat.R.id.alertTitle))
        (update as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens base + "app" in another activity.
        assertEquals("${server.baseUrl}app", shadowOf(activity).nextStartedActivity.dataString)

        // With a Play Store URL served, the dialog switches to the Google Play title and shows the
        // served message.
        server.playStoreUrl = "market://details?id=com.drademex.app"
        server.message = "Switch to Play"
        val play = launchForUpdateCheck().second!!
        assertEquals("Now on Google Play", play.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Switch to Play", play.text(android.R.id.message))
    }

    @Test
    fun rationalePrivacyOpensThePolicyAndCloseFinishes() {
        val activity = Robolectric.buildActivity(PermissionsRationaleActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.privacy_button).performClick()
        // The privacy button opens base + "privacy".
        assertEquals("${server.baseUrl}privacy", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
