/*
 * Runs one health check in order: network checks, then a speed test started on executorService and
 * a geoip lookup of the first DNS server for the venue. Unless canceled, it then sends HealthData
 * and reads back the first health item and the tips. Each measurement goes to its listener as soon
 * as it is known. finish reports the final status with whatever health item and tips were
 * gathered.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.HealthData
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiHealthCheck.WixiHealthCheckStatus
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiNetworkTransport
import ai.milera.sdk.wixicore.WixiTip
import ai.milera.sdk.wixicore.activeLinkProperties
import android.content.Context
import android.os.Handler
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Measures the network (venue from geoip of its DNS resolver, download speed from the cloud
 * service), sends the measurements under healthId and reads back the health item and tips.
 */
internal class HealthCheckDelegate(
    apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    handler: Handler,
    private val context: Context,
    private val executorService: ExecutorService,
    private val callback: WixiHealthCheck.HealthCallback?,
    private val venueIdCallback: WixiHealthCheck.WixiVenueIdCallback?,
    private val networkSpeedCheckListener: NetworkSpeedCheckListener?,
    private val healthId: String
) : ManagementDelegate<HealthCheckResult>(apiConsumer, handler) {

    private val healthCheckResult = HealthCheckResult()

    override fun getResult(): HealthCheckResult = healthCheckResult

    override fun call(): HealthCheckResult {
        healthCheckResult.healthCheckStatus = WixiHealthCheckStatus.RUNNING
        if (networkTransport.hasNoTransport()) {
            // Returns before anything is measured, so onFetch gets this status with a null health
            // item and tips.
            return finish(WixiHealthCheckStatus.NO_WIFI)
        } else if (networkTransport.isInternetUnreachable()) {
            return finish(WixiHealthCheckStatus.NO_INTERNET)
        }
        // The download runs beside the geoip lookup.
        val speedCheck = executorService.submit(Callable { apiConsumer.measureDownloadSpeed(SPEED_TEST_BYTES) })

        // With no active link or no DNS server this is null, so no geoip call is made and no venue
        // is reported.
        val dnsResolver = context.activeLinkProperties()?.dnsServers?.firstOrNull()?.hostAddress
        val venueId = dnsResolver?.let { apiConsumer.getGeoIp(it)?.venueId }
        healthCheckResult.venueId = venueId
        venueId?.also { notifyCallback { venueIdCallback?.onVenueId(it) } }

        // Waits at most 30 seconds; a timeout, a failed download or a null from
        // measureDownloadSpeed all give null, and no speed is reported.
        val downloadSpeed = runCatching { speedCheck.get(30L, TimeUnit.SECONDS) }.getOrNull()
        healthCheckResult.downloadSpeedMbps = downloadSpeed
        downloadSpeed?.also { notifyCallback { networkSpeedCheckListener?.onNetworkSpeedCheck(it) } }

        // A cancel during the measurements skips sending and fetching, and the status becomes
        // CANCELED.
        if (!canceled) {
            apiConsumer.sendHealthData(healthId, HealthData(dnsResolver, venueId, downloadSpeed))
            healthCheckResult.healthItem = apiConsumer.getHealth()?.firstOrNull()?.let(::WixiHealthItem)
            healthCheckResult.tipsList = apiConsumer.getTips()?.map(::WixiTip)
        }
        return finish(if (canceled) WixiHealthCheckStatus.CANCELED else WixiHealthCheckStatus.COMPLETED)
    }

    private fun finish(status: WixiHealthCheckStatus): HealthCheckResult {
        healthCheckResult.healthCheckStatus = status
        val healthItem = healthCheckResult.healthItem
        // Copied into a new ArrayList because onFetch takes one; healthItem and tips are read
        // here, before notifyCallback.
        val tips = healthCheckResult.tipsList?.let { ArrayList(it) }
        notifyCallback { callback?.onFetch(status, healthItem, tips) }
        return healthCheckResult
    }

    private companion object {
        /**
         * 2,000,000 bytes; downloaded in one second that is 16 Mbps.
         */
        const val SPEED_TEST_BYTES = 2_000_000
    }
}
