/*
 * Routes JSON requests from a WebView page to HealthConnectManager and answers each one by calling
 * window.__tzHealthResolve with the request id and a JSON result string. request parses the
 * payload and then branches on op. It answers caps, availability and unknown ops at once. Health
 * Connect work runs on Dispatchers.IO inside the Activity's lifecycleScope, the permission prompt
 * goes through the Activity's own flow, and the management intent starts on the UI thread. Every
 * answer goes through resolve, and failures in the async branches become {ok:false,error} via err.
 */
package com.drademex.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS interface taking requests as JSON.stringify({id, op, args}).
 * Each request is answered by calling window.__tzHealthResolve(id, jsonString)
 * back in the page.
 *
 * Implements: caps, availability, permissions, diagnostics, requestPermissions,
 * read, write, openHealthConnect, scanDuplicates
 *
 * @JavascriptInterface methods run on a background binder thread; the async ones
 * hop back to the Activity lifecycleScope for the coroutines.
 */
class DrademexHealthBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val hc: HealthConnectManager,
) {

    @JavascriptInterface
    fun request(payload: String) {
        // Malformed JSON, and below that an empty id, return with no answer at all, so such a call
        // is never resolved in the page.
        val msg = try { JSONObject(payload) } catch (e: Exception) { return }
        val id = msg.optString("id")
        val op = msg.optString("op")
        // Missing args become an empty object, so each branch's opt lookups fall back to their
        // defaults.
        val args = msg.optJSONObject("args") ?: JSONObject()
        if (id.isEmpty()) return

        when (op) {
            "caps" -> resolve(id, JSONObject().apply {
                put("ok", true); put("mirror", true); put("scan", true)
            })

            "availability" -> resolve(id, JSONObject().apply {
                put("ok", true); put("status", hc.availabilityStatus())
            })

            "permissions" -> activity.lifecycleScope.launch {
                try {
                    // Only the Health Connect query runs on IO; building the answer and calling
                    // resolve stay on the scope's dispatcher.
                    val granted = withContext(Dispatchers.IO) { hc.grantedPermissions() }
                    resolve(id, JSONObject().apply {
                        put("ok", true)
                        put("granted", granted.toArray())
                        put("all", hc.permissions.toArray())
                    })
                } catch (e: Exception) { resolve(id, err(e)) }
            }

            "diagnostics" -> activity.lifecycleScope.launch {
                try {
                    // A missing types array becomes an empty set, which is passed to diagnostics
                    // as is.
                    val types = args.optJSONArray("types").toStringSet()
                    val latest = withContext(Dispatchers.IO) { hc.diagnostics(types) }
                    resolve(id, JSONObject().apply {
                        put("ok", true)
                        put("latest", latest)
                    })
                } catch (e: Exception) { resolve(id, err(e)) }
            }

            "requestPermissions" -> activity.requestHealthPermissions { granted ->
                resolve(id, JSONObject().apply {
                    put("ok", true)
                    put("granted", granted.toArray())
                })
            }

            "read" -> activity.lifecycleScope.launch {
                try {
                    val types = args.optJSONArray("types").toStringSet()
                    // since stays null only when the key is absent; any present value is passed on
                    // as a string.
                    val since = if (args.has("since")) args.optString("since") else null
                    val result = withContext(Dispatchers.IO) { hc.read(types, since) }
                    // Report only what was genuinely read: the readable types minus
                    // those whose read failed.
                    val readable = withContext(Dispatchers.IO) { hc.readableTypes(types) }
                        .filter { !result.failed.has(it) }.toSet()
                    resolve(id, JSONObject().apply {
                        put("ok", true)
                        put("records", result.records)
                        // Example: types {steps, weight}, both readable and failed holding weight,
                        // so read is [steps] while failed still reports weight.
                        put("read", readable.toArray())
                        // Per-type read failures reported by the read.
                        put("failed", result.failed)
                    })
                } catch (e: Exception) { resolve(id, err(e)) }
            }

            "write" -> activity.lifecycleScope.launch {
                try {
                    val data = args.optJSONObject("data") ?: JSONObject()
                    // Optional windows passed through to HealthConnectManager.write.
                    val windows = args.optJSONObject("windows")
                    val res = withContext(Dispatchers.IO) { hc.write(data, windows) }
                    // ok is added to the object that write returns, so any ok key it already holds
                    // is overwritten with true.
                    resolve(id, res.apply { put("ok", true) })
                } catch (e: Exception) { resolve(id, err(e)) }
            }

            "openHealthConnect" -> activity.runOnUiThread {
                try {
                    // Runs on the UI thread because it starts an Activity; if startActivity
                    // throws, the page gets an error answer instead.
                    activity.startActivity(hc.manageDataIntent())
                    resolve(id, JSONObject().apply { put("ok", true) })
                } catch (e: Exception) { resolve(id, err(e)) }
            }

            "scanDuplicates" -> activity.lifecycleScope.launch {
                try {
                    // days defaults to 90 and is clamped to 1..400, so 0 becomes 1 and 1000
                    // becomes 400.
                    val days = args.optInt("days", 90).coerceIn(1, 400)
                    val res = withContext(Dispatchers.IO) { hc.scanForeignNutrition(days) }
                    resolve(id, res.apply { put("ok", true) })
                } catch (e: Exception) { resolve(id, err(e)) }
            }

            else -> resolve(id, JSONObject().apply {
                // Unknown ops still get an answer, so the caller's id is settled with error
                // unknown_op.
                put("ok", false); put("error", "unknown_op")
            })
        }
    }

    private fun resolve(id: String, result: JSONObject) {
        // Both id and the serialized result are quoted as JS string literals, so the page receives
        // the result as a string it must parse, and quotes or newlines in it cannot break the
        // script.
        val js = "window.__tzHealthResolve(${JSONObject.quote(id)},${JSONObject.quote(result.toString())})"
        // post moves evaluation to the WebView's thread, since the synchronous branches call
        // resolve from the binder thread.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    private fun err(e: Exception) = JSONObject().apply {
        // Falls back to the exception's class name when the message is null.
        put("ok", false); put("error", e.message ?: e.javaClass.simpleName)
    }

    private fun Set<String>.toArray() = JSONArray().apply { forEach { put(it) } }

    private fun JSONArray?.toStringSet(): Set<String> {
        if (this == null) return emptySet()
        val out = HashSet<String>()
        // Collecting into a set drops repeated names, so [steps, steps] yields {steps}.
        for (i in 0 until length()) out.add(optString(i))
        return out
    }
}
