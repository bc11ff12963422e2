/*
 * Drives one snap end to end under Robolectric. It starts CloudServiceStub with the partner fields
 * and RouterStub with one client, and points HomeNetwork at the router's address. It then builds a
 * WixiSnap with both scopes and a callback for every event, each of which only prints. Both
 * resources are opened with use, so they stay up through the whole snap and close in reverse order
 * once it completes. The test thread pumps the main looper until the completion callback sets a
 * flag.
 */
package ai.milera.sdk.example

import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.wixicore.WixiCore
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiGatewayInteraction
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiLogCallback
import ai.milera.sdk.wixicore.WixiLogLevel
import ai.milera.sdk.wixicore.WixiLogMessage
import ai.milera.sdk.wixicore.WixiScope
import ai.milera.sdk.wixicore.WixiSnap
import ai.milera.sdk.wixicore.WixiSnapCompletionCallback
import ai.milera.sdk.wixicore.WixiTip
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CloudServiceStub
import stubs.HomeNetwork
import stubs.RouterStub

/**
 * A host app under Robolectric: the cloud service and router stand-ins, one snap of discovery and
 * health with every callback, each printing what it received.
 */
@RunWith(RobolectricTestRunner::class)
class WixiSnapExample {

    @Test
    fun snap() {
        val partner = mapOf("partnerAppId" to "example-app", "partnerAppSecret" to "example-app-secret",
            "partnerId" to "example-partner", "partnerSecret" to "example-partner-secret")
        CloudServiceStub(47811, partner).use {
            // The router is given the same two credential strings that withAdvancedDiscovery
            // passes below, and one client as name, address and MAC.
            RouterStub("127.0.0.2", "admin", "secret", listOf(Triple("laptop", "127.0.0.3", "02:00:00:00:00:03"))).use {
                val context = RuntimeEnvironment.getApplication()
                // HomeNetwork is pointed at the same address the router was created with.
                HomeNetwork.connect(context, "127.0.0.2")
                // Written by onSnapCompletion and read by the wait loop below; it is the only
                // signal that the snap finished.
                var done = false
                // withAppProperties stores this JSON string, which WixiApiConsumer.enroll reads
                // back and sends in the EnrollRequest.
                WixiSnap.Builder(context)
                    .withScope(setOf(WixiScope.Discovery, WixiScope.Health))
                    .withAppProperties("{\"app\":\"example\"}")
                    .withEnrollment(object : WixiCore.EnrollmentCompleteCallbackWithStatus {
                        override fun onEnrollmentComplete(enrollmentStatus: WixiCore.WixiEnrollmentStatus) = println("enrollment: $enrollmentStatus")
                    })
                    .withDiscovery(object : WixiDiscovery.DiscoveryCallback {
                        override fun onDeviceDiscovery(wixiDeviceList: ArrayList<WixiDevice>?) = println("devices: $wixiDeviceList")
                        override fun onGatewayDiscovery(wixiGatewayList: ArrayList<WixiGateway>?) = println("gateways: $wixiGatewayList")
                        override fun onTipFetchCompletion(wixiTipsList: ArrayList<WixiTip>?) = println("discovery tips: $wixiTipsList")
                        override fun onDiscoveryStatusChange(wixiDiscoveryStatus: WixiDiscovery.WixiDiscoveryStatus) = println("discovery: $wixiDiscoveryStatus")
                    })
                    .withHealth(object : WixiHealthCheck.HealthCallback {
                        // healthItem and tips can be null, for example when the check ends early
                        // with NO_WIFI or NO_INTERNET.
                        override fun onFetch(healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus, wixiHealthItem: WixiHealthItem?, wixiTipsList: ArrayList<WixiTip>?) =
                            println("health: $healthCheckStatus $wixiHealthItem tips: $wixiTipsList")
                    }, object : WixiHealthCheck.WixiVenueIdCallback {
                        override fun onVenueId(venueId: String) = println("venue: $venueId")
                    })
                    .withSpeedCheck(object : NetworkSpeedCheckListener {
                        override fun onNetworkSpeedCheck(downloadSpeedMbps: Double) = println("speed: $downloadSpeedMbps Mbps")
                    })
                    .withAdvancedDiscovery("admin", "secret", object : WixiGatewayInteraction.LoginToRouterCompletedCallback {
                        // Only the success flag is printed; updatedWixiGateway is ignored.
                        override fun onLoginCompleted(successful: Boolean, updatedWixiGateway: WixiGateway?) = println("router login: $successful")
                    })
                    .withLog(WixiLogLevel.Info, object : WixiLogCallback {
                        override fun onLog(wixiLogMessage: WixiLogMessage) = println("log: $wixiLogMessage")
                    })
                    .build()
                    .snap(object : WixiSnapCompletionCallback {
                        override fun onSnapCompletion(discoveryStatus: WixiDiscovery.WixiDiscoveryStatus, healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus,
                                                      goId: String, discoveryId: String, healthCheckId: String) {
                            println("completed: $discoveryStatus $healthCheckStatus goId=$goId discoveryId=$discoveryId healthId=$healthCheckId")
                            // Setting the flag ends the wait loop, after which both use blocks
                            // close.
                            done = true
                        }
                    })
                while (!done) {
                    // idle runs everything already posted to the main looper, so callbacks
                    // delivered there fire on this thread; the 50 ms sleep lets background threads
                    // progress between passes.
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
            }
        }
    }
}
