/*
 * Wraps WixiApi for the SDK. enroll stores the issued token and goId in the shared
 * WixiSessionManager, and session opens store their ids there; later calls read these back at call
 * time. The calls it makes itself go through execute, which logs an error response or exception
 * and turns it into null, so callers see only a body or null. It also serves as the
 * DiscoverySchedulerCallback, posting each discovery finding under the current discovery session.
 */
package ai.milera.sdk.api

import ai.milera.sdk.discovery.discoveryhub.DiscoverySchedulerCallback
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiCategory
import ai.milera.sdk.wixicore.WixiCore.WixiEnrollmentStatus
import ai.milera.sdk.wixicore.WixiErrorCode
import ai.milera.sdk.wixicore.WixiLogLevel
import ai.milera.sdk.wixicore.WixiLogMessage
import ai.milera.sdk.wixicore.WixiLogger
import android.content.Context
import com.google.gson.Gson
import retrofit2.Response
import java.util.Date

/**
 * The SDK's side of the cloud service: enrollment, sessions, discovery requests and insights.
 */
class WixiApiConsumer(
    private val context: Context,
    apiProvider: Lazy<WixiApi>,
    private val sessionManager: WixiSessionManager,
    private val logger: WixiLogger
) : DiscoverySchedulerCallback {

    interface DiscoveryInspectCallback {
        fun onDeviceDirectives(deviceId: String, directives: List<DeviceInspectDirective>)
    }

    /** Built at its first call, so a missing service address fails that call rather than the snap. */
    private val api: WixiApi by apiProvider

    private val gson = Gson()

    @Volatile
    private var discoverInspectCallback: DiscoveryInspectCallback? = null

    val goId: String? get() = sessionManager.goId
    val discoverId: String? get() = sessionManager.discoverId
    val healthId: String? get() = sessionManager.healthId

    private val platform get() = sessionManager.partnerInfo.partnerPlatformId

    /**
     * Sends the partner info and the app properties stored by WixiSnap.Builder.withAppProperties.
     */
    fun enroll(): WixiEnrollmentStatus {
        val partner = sessionManager.partnerInfo
        val appProperties = context.getSharedPreferences("app_properties_prefs", Context.MODE_PRIVATE)
            .getString("appProps", null)
        // A failed call, an error status or an empty body yields FAILURE and leaves the stored
        // token and goId as they were.
        val body = execute {
            api.enroll(EnrollRequest(partner.partnerAppId, partner.partnerAppSecret, partner.partnerId,
                partner.partnerSecret, partner.partnerPlatformId, appProperties)).execute()
        } ?: return WixiEnrollmentStatus.FAILURE
        sessionManager.jwtToken = body.jwtToken
        // Stored before any session is opened, since openSession sends goId and the token with its
        // request.
        sessionManager.goId = body.goId
        return WixiEnrollmentStatus.SUCCESS
    }

    fun initDiscoverySession() {
        // A failed open stores null here, which makes onDiscoveryRequest return null and
        // cancelDiscoverySession do nothing.
        sessionManager.discoverId = openSession("discovery")
    }

    fun initHealthSession() {
        sessionManager.healthId = openSession("health")
    }

    /**
     * Closes the discovery session; completed false tells the service it was aborted.
     */
    fun cancelDiscoverySession(completed: Boolean) {
        val id = sessionManager.discoverId ?: return
        execute { api.closeSession(id, platform, sessionManager.jwtToken, completed).execute() }
    }

    fun setDiscoverInspectCallback(callback: DiscoveryInspectCallback) {
        discoverInspectCallback = callback
    }

    override fun onDiscoveryRequest(request: DiscoveryRequestType): DiscoveryResponse? {
        val id = sessionManager.discoverId ?: return null
        return execute {
            // The request is serialized field by field; Gson leaves out null fields by default, so
            // a DeviceInspection with no data is sent without that key.
            api.discovery(id, request.requestClass(), platform, sessionManager.jwtToken, gson.toJsonTree(request)).execute()
        }
    }

    /**
     * Directives found in the devices are handed to the callback set with
     * setDiscoverInspectCallback; before one is set they are dropped.
     */
    fun getDevices(): List<Device>? =
        WixiApiResponseProcessor.processDevices(sessionManager, api, ::onErrorResponse) { deviceId, directives ->
            discoverInspectCallback?.onDeviceDirectives(deviceId, directives)
        }

    fun getHealth(): List<Health>? = WixiApiResponseProcessor.processHealth(sessionManager, api, ::onErrorResponse)

    fun getTips(): List<Tip>? = WixiApiResponseProcessor.processTips(sessionManager, api, ::onErrorResponse)

    fun getGeoIp(dnsResolver: String): GeoIpResponse? =
        WixiApiResponseProcessor.processGeoIp(sessionManager, api, dnsResolver, ::onErrorResponse)

    fun sendHealthData(healthId: String, data: HealthData) {
        execute { api.health(healthId, platform, sessionManager.jwtToken, data).execute() }
    }

    /**
     * Downloads the given number of bytes from the service and returns the rate in megabits per second.
     */
    fun measureDownloadSpeed(bytes: Int): Double? {
        // The clock starts before the request, so the time includes the request's round trip as
        // well as the transfer.
        val start = System.nanoTime()
        val body = execute { api.speedTest(platform, sessionManager.jwtToken, bytes).execute() } ?: return null
        // use closes the streamed body once every byte has been read.
        val received = body.use { it.bytes().size }
        val seconds = (System.nanoTime() - start) / 1e9
        // Bits over seconds, in millions: 2,000,000 bytes in 0.5 s gives 2,000,000 × 8 / 0.5 / 1e6
        // = 32 Mbps.
        return received * 8 / seconds / 1e6
    }

    private fun openSession(type: String): String? =
        execute { api.openSession(platform, sessionManager.jwtToken, SessionRequest(sessionManager.goId, type)).execute() }?.id

    /**
     * Returns the body of a successful response; an error response goes to onErrorResponse and a
     * failed call is logged, both giving null.
     */
    private fun <T> execute(call: () -> Response<T>): T? {
        try {
            val response = call()
            if (response.isSuccessful) {
                // A successful response with no body, as with the Void calls, also gives null.
                return response.body()
            }
            onErrorResponse(response, WixiCategory.Generic)
        } catch (e: Exception) {
            SdkLogs.e("WixiApiConsumer", "encountered exception", e)
        }
        return null
    }

    /**
     * Also passed by reference to the WixiApiResponseProcessor functions, which supply the
     * category themselves; execute always passes Generic.
     */
    private fun onErrorResponse(response: Response<*>, category: WixiCategory) {
        // The message joins method, encoded path, status code and error body text; a missing error
        // body adds nothing.
        val request = response.raw().request
        logger.onLog(
            WixiLogMessage(
                WixiLogger.formatter.format(Date()),
                "${request.method} ${request.url.encodedPath} failed: ${response.code()} ${response.errorBody()?.string().orEmpty()}",
                WixiLogLevel.Error,
                WixiErrorCode.ApiRequestFailure,
                category,
                "WixiApiConsumer"
            )
        )
    }
}
