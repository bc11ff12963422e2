/*
 * Mutable result holders: the discovery and health-check fields start null and are filled in
 * later. Only the status fields are volatile, so a reader on another thread sees each new status
 * without locking. An enrollment result holds just its final status.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.wixicore.WixiCore.WixiEnrollmentStatus
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiDiscovery.WixiDiscoveryStatus
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiHealthCheck.WixiHealthCheckStatus
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiTip

data class DiscoveryResult(
    var deviceList: List<WixiDevice>? = null,
    var gatewayList: List<WixiGateway?>? = null,
    var tipsList: List<WixiTip>? = null,
    @Volatile var discoveryStatus: WixiDiscoveryStatus? = null
)

data class HealthCheckResult(
    var healthItem: WixiHealthItem? = null,
    var tipsList: List<WixiTip>? = null,
    var venueId: String? = null,
    var downloadSpeedMbps: Double? = null,
    @Volatile var healthCheckStatus: WixiHealthCheckStatus? = null
)

data class EnrollmentResult(val enrollmentStatus: WixiEnrollmentStatus)
