// Stand-in for the Drademex web backend, which can't be had here: the routes that the app calls,
// on the JDK's HTTP server at 127.0.0.1, each reply computed from the state below.
package com.drademex.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    /** The session that the signed-in page leaves in the WebView's cookies. */
    val sessionCookie = "drademex_session=" + UUID.randomUUID()
    val csrf = UUID.randomUUID().toString()

    // State, seeded with defaults.
    val enabled = mutableListOf("steps", "weight", "water", "nutrition", "exercise")
    var sinceDefault: String = Instant.now().minus(7, ChronoUnit.DAYS).toString()
    /** The body of the last push, which holds the records the app sent. */
    var lastPush: JSONObject? = null
    /** The FCM token registered for the session. */
    var token: String? = null
    /** The server's own entries, by type, that the app mirrors into Health Connect. */
    val entries = JSONObject()
    var versionCode = 1
    var playStoreUrl = ""
    var message = ""
    var downloadPage = "/app"
    var waterGoalMl = 2000.0
    /** Every request, as "METHOD /path?query". */
    val calls = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        logWater(250.0)
        server.createContext("/") { ex ->
            try {
                calls += "${ex.requestMethod} ${ex.requestURI}"
                val (code, body) = route(ex)
                val bytes = body.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                ex.sendResponseHeaders(500, -1)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    fun logWater(ml: Double) {
        val now = Instant.now()
        val entry = JSONObject().put("type", "water").put("id", "w-" + UUID.randomUUID())
            .put("start", now.minusSeconds(60).toString()).put("end", now.toString()).put("ml", ml)
        entries.put("water", (entries.optJSONArray("water") ?: JSONArray()).put(entry))
    }

    /** Water that the server's own entries hold for today. */
    fun waterTodayMl(): Double {
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val water = entries.optJSONArray("water") ?: JSONArray()
        return (0 until water.length()).map { water.getJSONObject(it) }
            .filter { !Instant.parse(it.getString("start")).isBefore(today) }.sumOf { it.getDouble("ml") }
    }

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        val signedIn = ex.requestHeaders.getFirst("Cookie")?.split("; ")?.contains(sessionCookie) == true
        val get = ex.requestMethod == "GET"
        return when {
            path == "/api/health/status" && get ->
                if (!signedIn) 401 to JSONObject().put("ok", false)
                else 200 to JSONObject().put("ok", true).put("enabled", JSONArray(enabled))
                    .put("since_default", sinceDefault).put("csrf", csrf)
            path == "/api/health/push" && !get -> {
                if (!signedIn || query["_csrf"] != csrf) return 403 to JSONObject().put("ok", false)
                val body = JSONObject(ex.requestBody.reader().readText())
                lastPush = body
                200 to JSONObject().put("ok", true).put("stored", body.getJSONArray("records").length())
            }
            path == "/api/health/pull" && get -> {
                if (!signedIn) return 401 to JSONObject().put("ok", false)
                // Each type that the server mirrors is replaced over the window that its entries cover.
                val windows = JSONObject()
                for (type in entries.keys()) {
                    windows.put(type, JSONObject().put("start", sinceDefault).put("end", Instant.now().plus(1, ChronoUnit.DAYS).toString()))
                }
                200 to JSONObject().put("ok", true).put("data", entries).put("windows", windows)
            }
            path == "/api/app/fcm/register" && !get -> {
                if (!signedIn || query["_csrf"] != csrf) return 403 to JSONObject().put("ok", false)
                token = form(ex.requestBody.reader().readText())["token"]
                200 to JSONObject().put("ok", true)
            }
            path == "/app/manifest" && get -> 200 to JSONObject().put("versionCode", versionCode)
                .put("playStoreUrl", playStoreUrl).put("message", message).put("downloadPage", downloadPage)
            // The water reminder that a push names: check=/api/reminders/water/check, act=/api/reminders/water/act.
            path == "/api/reminders/water/check" && get -> {
                val logged = waterTodayMl()
                if (logged >= waterGoalMl) 200 to JSONObject().put("show", false)
                else 200 to JSONObject().put("show", true).put("title", "Time for some water")
                    .put("body", "${logged.toInt()} of ${waterGoalMl.toInt()} ml today.").put("url", "/water")
                    .put("actions", JSONArray().put(JSONObject().put("action", "water_250").put("title", "+250 ml"))
                        .put(JSONObject().put("action", "open").put("title", "Open")))
            }
            path == "/api/reminders/water/act" && !get -> {
                val action = form(ex.requestBody.reader().readText())["action"]
                if (action != "water_250") return 400 to JSONObject().put("message", "Unknown action: $action")
                logWater(250.0)
                200 to JSONObject().put("notice", JSONObject().put("title", "Logged 250 ml")
                    .put("body", "${waterTodayMl().toInt()} of ${waterGoalMl.toInt()} ml today."))
            }
            else -> 404 to JSONObject().put("ok", false)
        }
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
