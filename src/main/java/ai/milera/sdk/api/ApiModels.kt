package ai.milera.sdk.api

/**
 * The partner fields of the host app's wixi_sdk.json.
 */
data class PartnerInfo(
    val partnerAppId: String,
    val partnerAppSecret: String,
    val partnerId: String,
    val partnerSecret: String,
    val partnerPlatformId: String
)

enum class InsightsItemType { Device, Health, Tip }

data class InsightsResponse(val resources: List<InsightsResource>)

data class InsightsResource(val itemKey: ItemKey, val itemJson: String)

data class ItemKey(val itemType: String)

data class Device(
    val id: String,
    val name: String?,
    val ip: String?,
    val mac: String?,
    val make: String?,
    val model: String?,
    val inspectDirectives: List<DeviceInspectDirective>
)

/**
 * Asks the SDK to fetch a page of a device on the home network and send what it found.
 */
data class DeviceInspectDirective(val ip: String, val port: Int, val path: String)

data class Health(val id: String, val score: Int, val downloadSpeedMbps: Double?, val venueId: String?, val summary: String?)

data class Tip(val id: String, val title: String?, val description: String?)

data class GeoIpResponse(val venueId: String, val ip: String?)

data class GeoIpResponseBody(val response: GeoIpResponse?)

data class EnrollRequest(
    val partnerAppId: String,
    val partnerAppSecret: String,
    val partnerId: String,
    val partnerSecret: String,
    val partnerPlatformId: String,
    val appProperties: String?
)

data class EnrollResponse(val jwtToken: String, val goId: String)

data class SessionRequest(val goId: String?, val type: String)

data class SessionResponse(val id: String)

/**
 * The service's answer to a discovery request: the gateway's make and model where it knows them.
 */
data class DiscoveryResponse(val make: String?, val model: String?)

data class HealthData(val dnsResolver: String?, val venueId: String?, val downloadSpeedMbps: Double?)

enum class DiscoveryRequestClass { ROUTER, DEVICE_INSPECTION }

interface DiscoveryRequestType {
    fun requestClass(): DiscoveryRequestClass
}

/**
 * What carrying out one DeviceInspectDirective found: the page's text, or null when it could not be read.
 */
data class DeviceInspection(val deviceId: String, val ip: String, val port: Int, val path: String, val data: String?) : DiscoveryRequestType {
    override fun requestClass(): DiscoveryRequestClass = DiscoveryRequestClass.DEVICE_INSPECTION
}

class WixiSessionManager(val partnerInfo: PartnerInfo) {
    @Volatile var jwtToken: String? = null
    @Volatile var goId: String? = null
    @Volatile var discoverId: String? = null
    @Volatile var healthId: String? = null
    @Volatile var advancedDiscoveryId: String? = null
}
