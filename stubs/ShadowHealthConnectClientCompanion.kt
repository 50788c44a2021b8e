// Stand-in for the device's Health Connect service, which this machine lacks: a Robolectric shadow
// (listed in robolectric.properties) that hands the app the served FakeHealthConnectClient.
package com.drademex.app.stubs

import android.app.Application
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Replaces the two real entry points on HealthConnectClient.Companion. Kotlin callers go through
 * Companion.getSdkStatus$default / getOrCreate$default, Java callers through the interface's
 * static methods and the one-arg @JvmOverloads forms; all of them end in these two-arg methods.
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = state.sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = state.fake

    private class State(val app: Application) {
        var sdkStatus = HealthConnectClient.SDK_AVAILABLE
        val fake = FakeHealthConnectClient(
            packageName = app.packageName,
            permissionController = FakePermissionController(grantAll = false),
        )
    }

    companion object {
        // @Resetter is NOT called for shadows registered via robolectric.properties / @Config(shadows=)
        // (only for annotation-processor-generated ShadowProviders), so state is keyed to the
        // per-test Application instance instead: a new test => a new Application => fresh state.
        private var current: State? = null
        private val state: State
            get() {
                val app = RuntimeEnvironment.getApplication()
                return current?.takeIf { it.app === app } ?: State(app).also { current = it }
            }

        /** The FakeHealthConnectClient that getOrCreate() hands to app code in the current test. */
        @JvmStatic val fake: FakeHealthConnectClient get() = state.fake
        @JvmStatic val permissions: FakePermissionController
            get() = state.fake.permissionController as FakePermissionController
        /** What getSdkStatus() returns in the current test (getOrCreate ignores it). */
        @JvmStatic var sdkStatus: Int
            get() = state.sdkStatus
            set(v) { state.sdkStatus = v }
    }
}
