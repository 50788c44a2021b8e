/*
 * Drives DrademexHealthBridge through HostTest.bridge, as the page would, against the Health
 * Connect test client from stubs. Each test opens a fresh MainActivity, and seed writes records
 * under a chosen package name. The tests cover the caps, availability, permissions, read, write,
 * diagnostics, scanDuplicates and openHealthConnect ops. They check that only permitted types are
 * read and that write removes only the app's own records inside the window. They also check that
 * the nutrition scan skips the app's own records.
 */
package com.drademex.app

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import com.drademex.app.stubs.ShadowHealthConnectClientCompanion
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS
import java.time.temporal.ChronoUnit.MILLIS
import java.time.temporal.ChronoUnit.MINUTES
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthBridgeTest : HostTest() {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads the companion's current client rather than one captured when the
     * test class was built.
     */
    private val fake get() = ShadowHealthConnectClientCompanion.fake
    /**
     * Kept at millisecond precision so that an Instant's toString can be compared with the time
     * strings that come back from stored records.
     */
    private val now = Instant.now().truncatedTo(MILLIS)

    @Before
    fun open() {
        // setup() runs onCreate, which registers the bridge on the WebView.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Seeds Health Connect as the app `pkg` would have written. */
    private fun seed(vararg records: Record, pkg: String = app.packageName) = runBlocking {
        // Records inserted now get pkg as their data origin, which is what write and
        // scanDuplicates filter on.
        fake.setPackageName(pkg)
        fake.insertRecords(records.toList())
        // Restores the app's own package so that the bridge's later calls run as the app.
        fake.setPackageName(app.packageName)
    }

    /**
     * A ten-minute interval ending at end, with no clientRecordId, so toJson reports Health
     * Connect's own id for it.
     */
    private fun steps(count: Long, end: Instant) =
        StepsRecord(end.minusSeconds(600), null, end, null, count, Metadata.manualEntry())

    /**
     * A one-minute interval whose clientRecordId is id, which the write test reads back.
     */
    private fun water(ml: Double, end: Instant, id: String) =
        HydrationRecord(end.minusSeconds(60), null, end, null, Volume.milliliters(ml), Metadata.manualEntry(id))

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }.toSet()

    @Test
    fun capsAvailabilityPermissionsAndUnknownOp() {
        assertTrue(bridge(activity, "caps").getBoolean("mirror"))
        assertEquals("available", bridge(activity, "availability").getString("status"))
        // Only steps are readable; every other type stays ungranted.
        ShadowHealthConnectClientCompanion.permissions.grantPermission("android.permission.health.READ_STEPS")
        val permissions = bridge(activity, "permissions")
        assertEquals(setOf("android.permission.health.READ_STEPS"), permissions.getJSONArray("granted").strings())
        // Five types, each with a read and a write permission, give 10.
        assertEquals(10, permissions.getJSONArray("all").length())
        // An op the bridge does not know gets an error answer rather than no answer.
        assertEquals("unknown_op", bridge(activity, "fly").getString("error"))
        // SDK_UNAVAILABLE falls to the else branch of availabilityStatus.
        ShadowHealthConnectClientCompanion.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals("unavailable", bridge(activity, "availability").getString("status"))
    }

    @Test
    fun readReportsOnlyPermittedTypesSinceTheGivenTime() {
        // Steps from 1 hour ago fall inside the 3-day window; steps from 10 days ago fall before
        // since. Weight has no granted permission, so only the 500-step record qualifies.
        seed(steps(500, now.minus(1, HOURS)), steps(99, now.minus(10, DAYS)),
            WeightRecord(now.minus(1, HOURS), null, Mass.kilograms(70.0), Metadata.manualEntry()))
        ShadowHealthConnectClientCompanion.permissions.grantPermission("android.permission.health.READ_STEPS")
        val args = JSONObject().put("types", JSONArray().put("steps").put("weight"))
            .put("since", now.minus(3, DAYS).toString())
        val answer = bridge(activity, "read", args)
        val records = answer.getJSONArray("records")
        assertEquals(1, records.length())
        assertEquals(500, records.getJSONObject(0).getLong("count"))
        // "read" lists the types actually read, after readableTypes has dropped weight.
        assertEquals(setOf("steps"), answer.getJSONArray("read").strings())
    }

    @Test
    fun writeReplacesOnlyOwnRecordsInsideTheWindow() {
        // The app's own records: "old" at -10 days lies outside the window of -1 to +1 day, and
        // "stale" at -2 hours lies inside it.
        seed(water(100.0, now.minus(10, DAYS), "old"), water(200.0, now.minus(2, HOURS), "stale"))
        // This record lies inside the window, but it comes from another origin, so it is never
        // deleted.
        seed(water(300.0, now.minus(3, HOURS), "theirs"), pkg = "other.pkg")
        val entry = JSONObject().put("type", "water").put("id", "w1")
            .put("start", now.minus(1, HOURS).toString()).put("end", now.minus(59, MINUTES).toString()).put("ml", 250)
        val args = JSONObject().put("data", JSONObject().put("water", JSONArray().put(entry)))
            .put("windows", JSONObject().put("water", JSONObject().put("start", now.minus(1, DAYS).toString()).put("end", now.plus(1, DAYS).toString())))
        // The second call deletes the w1 that the first call inserted, because w1 is the app's own
        // record inside the window, and then inserts it again. Repeating the write therefore still
        // leaves one w1.
        repeat(2) { assertEquals(1, bridge(activity, "write", args).getJSONObject("written").getInt("water")) }
        val left = runBlocking {
            fake.readRecords(ReadRecordsRequest(HydrationRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
        }.map { it.metadata.clientRecordId }.sortedBy { it }
        // "stale" is gone and "old" and "theirs" survive; the ids are sorted so the comparison
        // does not depend on read order.
        assertEquals(listOf("old", "theirs", "w1"), left)
    }

    @Test
    fun diagnosticsGivesNewestRecordTimePerType() {
        val newest = now.minus(1, HOURS)
        // Two weights, 2 days and 1 hour old; the newer one must be reported.
        seed(WeightRecord(now.minus(2, DAYS), null, Mass.kilograms(71.0), Metadata.manualEntry()),
            WeightRecord(newest, null, Mass.kilograms(70.0), Metadata.manualEntry()))
        val latest = bridge(activity, "diagnostics", JSONObject().put("types", JSONArray().put("weight").put("steps")))
            .getJSONObject("latest")
        assertEquals(newest.toString(), latest.getString("weight"))
        // Steps has no records, so its value is JSON null rather than missing.
        assertTrue(latest.isNull("steps"))
    }

    @Test
    fun scanDuplicatesSumsOtherAppsNutritionPerDayNewestFirst() {
        val zone = ZoneId.systemDefault()
        // Each meal starts one minute after local midnight, so it falls clearly within that day in
        // the system zone.
        fun meal(day: LocalDate, kcal: Double, protein: Double): NutritionRecord {
            val start = day.atStartOfDay(zone).toInstant().plusSeconds(60)
            return NutritionRecord(startTime = start, startZoneOffset = null, endTime = start.plusSeconds(60), endZoneOffset = null,
                metadata = Metadata.manualEntry(), energy = Energy.kilocalories(kcal), protein = Mass.grams(protein))
        }
        val today = LocalDate.now(zone)
        // Other app: yesterday 100 kcal/4 g, and today 300/10 plus 200/5.
        seed(meal(today.minusDays(1), 100.0, 4.0), meal(today, 300.0, 10.0), meal(today, 200.0, 5.0), pkg = "other.pkg")
        // The app's own meal is skipped by the origin check, so today stays at 500 kcal and 15 g
        // protein rather than 1499 kcal.
        seed(meal(today, 999.0, 99.0))
        val days = bridge(activity, "scanDuplicates", JSONObject().put("days", 7)).getJSONArray("days")
        assertEquals(2, days.length())
        // Days come in descending order, so today is first.
        assertEquals(today.toString(), days.getJSONObject(0).getString("date"))
        assertEquals(500.0, days.getJSONObject(0).getDouble("kcal"), 0.01)
        assertEquals(15.0, days.getJSONObject(0).getDouble("protein_g"), 0.01)
        // Only other apps are listed; the app's own package never appears.
        assertEquals(setOf("other.pkg"), days.getJSONObject(0).getJSONArray("apps").strings())
        assertEquals(100.0, days.getJSONObject(1).getDouble("kcal"), 0.01)
        // 0 days is clamped to 1: today alone.
        assertEquals(1, bridge(activity, "scanDuplicates", JSONObject().put("days", 0)).getJSONArray("days").length())
    }

    @Test
    fun openHealthConnectStartsItsManageDataScreen() {
        // The bridge starts the intent from manageDataIntent and answers ok.
        assertTrue(bridge(activity, "openHealthConnect").getBoolean("ok"))
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }
}
