package com.drademex.app

import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's Health Connect logic, behind the page's bridge and the background sync.
 *
 * Types and their JSON shape, the same for a record read (pushed to the server) and an entry
 * written (pulled from it). Times are ISO instants; `id` is the server's id, kept as the record's
 * clientRecordId (a record without one, written by another app, gives Health Connect's id);
 * `origin` is the package that wrote a record read, and is not needed to write one.
 *  - steps:     {type, id, origin, start, end, count}
 *  - weight:    {type, id, origin, time, kg}
 *  - water:     {type, id, origin, start, end, ml}
 *  - nutrition: {type, id, origin, start, end, name, kcal, protein_g, fiber_g}
 *  - exercise:  {type, id, origin, start, end, exercise_type, title}
 */
class HealthConnectManager(private val context: Context) {
    /** Records read, and type -> message for each type whose read threw. */
    class ReadResult(val records: JSONArray, val failed: JSONObject)

    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    /** Read and write permissions for every type; the manifest declares the same. */
    val permissions: Set<String> = TYPES.values.flatMap {
        listOf(HealthPermission.getReadPermission(it), HealthPermission.getWritePermission(it))
    }.toSet()

    fun availabilityStatus(): String = when (HealthConnectClient.getSdkStatus(context)) {
        HealthConnectClient.SDK_AVAILABLE -> "available"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
        else -> "unavailable"
    }

    suspend fun grantedPermissions(): Set<String> =
        client.permissionController.getGrantedPermissions()

    /** The asked types that the app knows and holds the read permission for. */
    suspend fun readableTypes(types: Set<String>): Set<String> {
        val granted = grantedPermissions()
        return types.filter { type ->
            TYPES[type]?.let { HealthPermission.getReadPermission(it) in granted } == true
        }.toSet()
    }

    /** Records of the readable types since `since`, or of the last [DEFAULT_WINDOW_DAYS] days. */
    suspend fun read(types: Set<String>, since: String?): ReadResult {
        val from = since?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            ?: Instant.now().minus(DEFAULT_WINDOW_DAYS, ChronoUnit.DAYS)
        val records = JSONArray()
        val failed = JSONObject()
        for (type in readableTypes(types)) {
            try {
                readAll(TYPES.getValue(type), TimeRangeFilter.after(from))
                    .map { toJson(it) }.forEach { records.put(it) }
            } catch (e: Exception) {
                failed.put(type, e.message ?: e.javaClass.simpleName)
            }
        }
        return ReadResult(records, failed)
    }

    /**
     * Mirrors the server's entries: for each type with a window ({start, end}), the app's own
     * records in it are removed first; then data's entries are inserted, each under its server id.
     */
    suspend fun write(data: JSONObject, windows: JSONObject?): JSONObject {
        val written = JSONObject()
        val failed = JSONObject()
        val types = data.keys().asSequence().toSet() + (windows?.keys()?.asSequence()?.toSet() ?: emptySet())
        for (type in types) {
            val cls = TYPES[type]
            if (cls == null) {
                failed.put(type, "unknown_type")
                continue
            }
            try {
                val entries = data.optJSONArray(type) ?: JSONArray()
                val records = (0 until entries.length()).map { toRecord(type, entries.getJSONObject(it)) }
                windows?.optJSONObject(type)?.let { w ->
                    val range = TimeRangeFilter.between(Instant.parse(w.getString("start")), Instant.parse(w.getString("end")))
                    val own = readAll(cls, range, setOf(DataOrigin(context.packageName))).map { it.metadata.id }
                    if (own.isNotEmpty()) client.deleteRecords(cls, own, emptyList())
                }
                if (records.isNotEmpty()) client.insertRecords(records)
                written.put(type, records.size)
            } catch (e: Exception) {
                failed.put(type, e.message ?: e.javaClass.simpleName)
            }
        }
        return JSONObject().put("written", written).put("failed", failed)
    }

    /** For each type, the time of its newest record, or null. */
    suspend fun diagnostics(types: Set<String>): JSONObject {
        val latest = JSONObject()
        for (type in types) {
            // Newest first: the first page holds the newest record.
            val newest = TYPES[type]?.let { cls ->
                runCatching {
                    client.readRecords(ReadRecordsRequest(cls, TimeRangeFilter.after(Instant.EPOCH), ascendingOrder = false))
                        .records.maxOfOrNull { timeOf(it) }
                }.getOrNull()
            }
            latest.put(type, newest?.toString() ?: JSONObject.NULL)
        }
        return latest
    }

    /** Nutrition that other apps wrote in the last `days` days, summed per day, newest first. */
    suspend fun scanForeignNutrition(days: Int): JSONObject {
        val zone = ZoneId.systemDefault()
        val from = LocalDate.now(zone).minusDays(days - 1L).atStartOfDay(zone).toInstant()
        val byDay = TreeMap<LocalDate, DayTotals>(DescendingLocalDateComparator())
        for (r in readAll(NutritionRecord::class, TimeRangeFilter.after(from))) {
            val origin = r.metadata.dataOrigin.packageName
            if (origin == context.packageName) continue
            val day = byDay.getOrPut(r.startTime.atZone(zone).toLocalDate()) { DayTotals() }
            day.kcal = ForeignNutritionSumA(day.kcal, r.energy?.inKilocalories ?: 0.0)
            day.protein = ForeignNutritionSumA(day.protein, r.protein?.inGrams ?: 0.0)
            day.fiber = ForeignNutritionSumA(day.fiber, r.dietaryFiber?.inGrams ?: 0.0)
            day.apps.add(origin)
        }
        val out = JSONArray()
        for ((date, day) in byDay) {
            out.put(
                JSONObject().put("date", date.toString()).put("kcal", day.kcal)
                    .put("protein_g", day.protein).put("fiber_g", day.fiber)
                    .put("apps", JSONArray(day.apps)),
            )
        }
        return JSONObject().put("days", out)
    }

    fun manageDataIntent(): Intent = HealthConnectClient.getHealthConnectManageDataIntent(context)

    private class DayTotals {
        var kcal = 0.0
        var protein = 0.0
        var fiber = 0.0
        val apps = sortedSetOf<String>()
    }

    private suspend fun <T : Record> readAll(
        cls: KClass<T>,
        range: TimeRangeFilter,
        origins: Set<DataOrigin> = emptySet(),
    ): List<T> {
        val out = ArrayList<T>()
        var token: String? = null
        do {
            val page = client.readRecords(ReadRecordsRequest(cls, range, origins, pageToken = token))
            out += page.records
            token = page.pageToken
        } while (!token.isNullOrEmpty())
        return out
    }

    /** A record's time, or the end of its interval. */
    private fun timeOf(r: Record): Instant = when (r) {
        is WeightRecord -> r.time
        is StepsRecord -> r.endTime
        is HydrationRecord -> r.endTime
        is NutritionRecord -> r.endTime
        else -> (r as ExerciseSessionRecord).endTime
    }

    private fun toJson(r: Record): JSONObject {
        val json = JSONObject()
            .put("id", r.metadata.clientRecordId ?: r.metadata.id)
            .put("origin", r.metadata.dataOrigin.packageName)
        return when (r) {
            is WeightRecord -> json.put("type", "weight").put("time", r.time.toString()).put("kg", r.weight.inKilograms)
            is StepsRecord -> json.put("type", "steps").interval(r.startTime, r.endTime).put("count", r.count)
            is HydrationRecord -> json.put("type", "water").interval(r.startTime, r.endTime).put("ml", r.volume.inMilliliters)
            is NutritionRecord -> json.put("type", "nutrition").interval(r.startTime, r.endTime).put("name", r.name)
                .put("kcal", r.energy?.inKilocalories).put("protein_g", r.protein?.inGrams)
                .put("fiber_g", r.dietaryFiber?.inGrams)
            else -> (r as ExerciseSessionRecord).let {
                json.put("type", "exercise").interval(it.startTime, it.endTime)
                    .put("exercise_type", it.exerciseType).put("title", it.title)
            }
        }
    }

    private fun JSONObject.interval(start: Instant, end: Instant) =
        put("start", start.toString()).put("end", end.toString())

    private fun toRecord(type: String, e: JSONObject): Record {
        val meta = Metadata.manualEntry(e.getString("id"))
        if (type == "weight") {
            return WeightRecord(Instant.parse(e.getString("time")), null, Mass.kilograms(e.getDouble("kg")), meta)
        }
        val start = Instant.parse(e.getString("start"))
        val end = Instant.parse(e.getString("end"))
        return when (type) {
            "steps" -> StepsRecord(start, null, end, null, e.getLong("count"), meta)
            "water" -> HydrationRecord(start, null, end, null, Volume.milliliters(e.getDouble("ml")), meta)
            "nutrition" -> NutritionRecord(
                startTime = start, startZoneOffset = null, endTime = end, endZoneOffset = null,
                metadata = meta, name = e.optString("name").ifEmpty { null },
                energy = e.optDouble("kcal").takeIf { !it.isNaN() }?.let { Energy.kilocalories(it) },
                protein = e.optDouble("protein_g").takeIf { !it.isNaN() }?.let { Mass.grams(it) },
                dietaryFiber = e.optDouble("fiber_g").takeIf { !it.isNaN() }?.let { Mass.grams(it) },
            )
            else -> ExerciseSessionRecord(
                start, null, end, null, meta,
                e.optInt("exercise_type", ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT),
                e.optString("title").ifEmpty { null },
            )
        }
    }

    companion object {
        private const val DEFAULT_WINDOW_DAYS = 30L

        /** The app's words for the Health Connect types it reads and writes. */
        private val TYPES: Map<String, KClass<out Record>> = mapOf(
            "steps" to StepsRecord::class,
            "weight" to WeightRecord::class,
            "water" to HydrationRecord::class,
            "nutrition" to NutritionRecord::class,
            "exercise" to ExerciseSessionRecord::class,
        )
    }
}
