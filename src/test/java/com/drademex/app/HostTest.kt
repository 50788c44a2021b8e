package com.drademex.app

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.drademex.app.stubs.ShadowHealthConnectClientCompanion
import com.drademex.app.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, which a device and the signed-in page would do: WorkManager's initialisation,
 * the stand-in server of stubs/ as the base URL, and the session cookie it knows.
 */
abstract class HostTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var asked = 0

    @Before
    fun startHost() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server = StubServer()
        System.setProperty("drademex.base_url", server.baseUrl)
        CookieManager.getInstance().setCookie(server.baseUrl, server.sessionCookie)
    }

    @After
    fun stopHost() {
        server.close()
        CookieManager.getInstance().removeAllCookies(null)
    }

    fun grantAll() =
        ShadowHealthConnectClientCompanion.permissions.grantPermissions(HealthConnectManager(app).permissions)

    /** Runs the main looper until `what` gives a value, for work that other threads finish. */
    fun <T : Any> await(what: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        fail("timed out")
        throw AssertionError()
    }

    /** Calls the bridge as the page does; `meanwhile` plays the user's part; returns the page's answer. */
    fun bridge(activity: MainActivity, op: String, args: JSONObject = JSONObject(), meanwhile: () -> Unit = {}): JSONObject {
        val web = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        val id = "q${++asked}"
        (web.getJavascriptInterface(MainActivity.BRIDGE_NAME) as DrademexHealthBridge)
            .request(JSONObject().put("id", id).put("op", op).put("args", args).toString())
        meanwhile()
        val js = await { web.lastEvaluatedJavascript?.takeIf { JSONObject.quote(id) in it } }
        val call = JSONArray("[" + js.removePrefix("window.__tzHealthResolve(").removeSuffix(")") + "]")
        return JSONObject(call.getString(1))
    }
}
