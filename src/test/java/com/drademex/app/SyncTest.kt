/*
 * Runs HealthSyncWorker directly against the fake Health Connect client and the server. The first
 * test checks the order of the worker's calls, what it pushes, and that the pulled water entry
 * lands back in Health Connect. The second covers the cases where the worker ends without syncing,
 * and the third checks that FCM token registration needs a session and a CSRF token.
 */
package com.drademex.app

import android.webkit.CookieManager
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.drademex.app.stubs.ShadowHealthConnectClientCompanion
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : HostTest() {
    /**
     * Builds the worker outside WorkManager and blocks on doWork, so its Result comes straight
     * back to the test.
     */
    private fun sync() = runBlocking { TestListenableWorkerBuilder<HealthSyncWorker>(app).build().doWork() }

    @Test
    fun syncPushesWhatHealthConnectHoldsThenMirrorsThePull() {
        grantAll()
        // An hour ago, inside the seven days that StubServer gives as since_default.
        val end = Instant.now().minusSeconds(3600)
        runBlocking {
            ShadowHealthConnectClientCompanion.fake.insertRecords(
                listOf(StepsRecord(end.minusSeconds(600), null, end, null, 1234, Metadata.manualEntry())))
        }
        assertEquals(Result.success(), sync())
        assertEquals(listOf("/api/health/status", "/api/health/push", "/api/health/pull"),
            server.calls.map { it.substringAfter(' ').substringBefore('?') })
        val push = server.lastPush!!
        assertEquals(1234, push.getJSONArray("records").getJSONObject(0).getLong("count"))
        // Five, the count of types that StubServer lists as enabled.
        assertEquals(5, push.getJSONArray("read").length())
        assertEquals(server.sinceDefault, push.getString("since"))
        val mirrored = runBlocking {
            ShadowHealthConnectClientCompanion.fake.readRecords(
                ReadRecordsRequest(HydrationRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
        }
        // The one mirrored record carries the id of the water entry that StubServer seeds at
        // start.
        assertEquals(server.entries.getJSONArray("water").getJSONObject(0).getString("id"), mirrored.single().metadata.clientRecordId)
    }

    @Test
    fun syncSendsNothingWithoutPermissionSessionOrAcceptedStatus() {
        assertEquals(Result.success(), sync())
        grantAll()
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(Result.success(), sync())
        // Covers both syncs above: no permission, and then no cookie, each end with success and no
        // request.
        assertTrue(server.calls.isEmpty())
        CookieManager.getInstance().setCookie(server.baseUrl, "drademex_session=expired")
        // StubServer answers status with 401 for an unknown session, and the worker then asks for
        // a retry and goes no further.
        assertEquals(Result.retry(), sync())
        assertEquals(listOf("GET /api/health/status"), server.calls)
    }

    @Test
    fun tokenRegistersWithSessionCookieAndCsrfOnly() {
        CookieManager.getInstance().removeAllCookies(null)
        FcmRegistrar.register(app, "no-session")
        // A call that should not happen cannot be awaited, so a fixed pause gives the registrar
        // time to send.
        Thread.sleep(300)
        assertTrue(server.calls.isEmpty())
        CookieManager.getInstance().setCookie(server.baseUrl, server.sessionCookie)
        FcmRegistrar.register(app, "tok-1")
        assertEquals("tok-1", await { server.token })
        assertEquals(2, server.calls.size)
        // StubServer hands out the csrf only in its status reply, so the register call comes
        // second.
        assertTrue(server.calls[1].startsWith("POST /api/app/fcm/register?_csrf=${server.csrf}"))
    }
}
