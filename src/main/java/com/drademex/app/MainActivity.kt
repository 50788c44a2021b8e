/*
 * Hosts the web app in a WebView and runs the start-up work. onCreate builds the layout, sets up
 * progress and offline handling, exposes DrademexHealthBridge under BRIDGE_NAME, and loads
 * BASE_URL or the path passed in tz_url. It then asks for notification permission, starts the
 * update check and FCM registration, and schedules the hourly sync. A Health Connect permission
 * request goes through requestHealthPermissions, which parks its callback in onPermissions until
 * permissionRequest's result arrives. onNewIntent reloads the WebView when a later intent carries
 * a new path.
 */
package com.drademex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.PermissionController
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.drademex.app.databinding.ActivityMainBinding
import java.util.concurrent.TimeUnit

/**
 * The app's start: the web app in a WebView, with the Health Connect bridge that its page calls,
 * an offline screen, the notification links (`tz_url`), and the start-up checks.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Lazy, so it is first built in onCreate, when the bridge is handed it.
     */
    private val health by lazy { HealthConnectManager(this) }

    // The bridge's pending requestPermissions callback, answered when Health Connect's screen returns.
    private var onPermissions: ((Set<String>) -> Unit)? = null
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val permissionRequest =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            onPermissions?.invoke(granted)
            // Cleared so a later result cannot reach a callback that was already answered. Only
            // one callback is held, so a second request before the first returns replaces it.
            onPermissions = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                binding.progressBar.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of subresources such as images or scripts are ignored; only a failed
                // page load swaps in the offline screen.
                if (!request.isForMainFrame) return
                binding.progressBar.visibility = View.GONE
                webView.visibility = View.GONE
                binding.offlineView.visibility = View.VISIBLE
            }
        }
        // The page reaches this object as window.DrademexHealth, with JSON requests of the form
        // {id, op, args}.
        webView.addJavascriptInterface(DrademexHealthBridge(this, webView, health), BRIDGE_NAME)
        binding.retryButton.setOnClickListener {
            binding.offlineView.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // Reloads the WebView's current URL, which may be a page other than BASE_URL.
            webView.reload()
        }
        // With no extra this loads BASE_URL; with "/water" it loads BASE_URL followed by "water".
        webView.loadUrl(urlFor(intent.getStringExtra(EXTRA_URL)))

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip this
        // check.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        UpdateChecker.check(this)
        FcmRegistrar.ensureRegistered(this)
        // This runs on every launch; the KEEP policy below stops repeated launches from resetting
        // the schedule.
        scheduleSync()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this one, not the launch
        // intent.
        setIntent(intent)
        // Only an intent carrying a path navigates; otherwise the current page stays.
        intent.getStringExtra(EXTRA_URL)?.let { binding.webView.loadUrl(urlFor(it)) }
    }

    /** Asks Health Connect for the app's permissions; `callback` gets the granted set. */
    fun requestHealthPermissions(callback: (Set<String>) -> Unit) = runOnUiThread {
        // Posted to the UI thread because callers may be off the main thread, and the launcher
        // must be started from the main thread.
        onPermissions = callback
        // Asks for read and write permission on all five record types, ten permissions in all.
        permissionRequest.launch(health.permissions)
    }

    private fun urlFor(path: String?): String =
        if (path.isNullOrEmpty()) BASE_URL else "${BASE_URL.trimEnd('/')}/${path.trimStart('/')}"

    private fun scheduleSync() {
        // Hourly, and only while a network connection is available.
        val request = PeriodicWorkRequest.Builder(HealthSyncWorker::class.java, 1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    companion object {
        /** The page calls DrademexHealth.request(JSON.stringify({id, op, args})). */
        const val BRIDGE_NAME = "DrademexHealth"
        /**
         * The value is a path relative to BASE_URL.
         */
        const val EXTRA_URL = "tz_url"
        const val SYNC_WORK = "health-sync"
    }
}
