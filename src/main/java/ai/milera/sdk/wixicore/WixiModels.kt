/*
 * App-facing models and the snap-completion callback. The internal constructors copy the API's
 * Device, Tip and Health records field by field, so only SDK code can convert them.
 * SnapCompletionNotifier is a Runnable that keeps the statuses and ids it was built with and
 * passes them to the app's callback when run.
 */
package ai.milera.sdk.wixicore

import ai.milera.sdk.api.Device
import ai.milera.sdk.api.Health
import ai.milera.sdk.api.Tip

enum class WixiScope { Discovery, Health }

data class WixiRouterCredentials(val username: String, val password: String)

/**
 * What the app receives of a device the cloud service reported.
 */
data class WixiDevice(val id: String, val name: String?, val ip: String?, val mac: String?, val make: String?, val model: String?) {
    internal constructor(device: Device) : this(device.id, device.name, device.ip, device.mac, device.make, device.model)
}

/**
 * The network's gateway; supported when an advanced router config exists for its make and model.
 */
data class WixiGateway(val ip: String, val make: String?, val model: String?, val isSupportedGateway: Boolean)

data class WixiTip(val id: String, val title: String?, val description: String?) {
    internal constructor(tip: Tip) : this(tip.id, tip.title, tip.description)
}

/**
 * Unlike the other fields, score is a non-null Int, while downloadSpeedMbps, venueId and summary
 * may be null.
 */
data class WixiHealthItem(val id: String, val score: Int, val downloadSpeedMbps: Double?, val venueId: String?, val summary: String?) {
    internal constructor(health: Health) : this(health.id, health.score, health.downloadSpeedMbps, health.venueId, health.summary)
}

interface WixiSnapCompletionCallback {
    fun onSnapCompletion(
        discoveryStatus: WixiDiscovery.WixiDiscoveryStatus,
        healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus,
        goId: String,
        discoveryId: String,
        healthCheckId: String
    )
}

/**
 * Posted on the client handler by notifySnapCompletion.
 */
internal class SnapCompletionNotifier(
    private val callback: WixiSnapCompletionCallback,
    private val snap: WixiSnap,
    private val discoveryStatus: WixiDiscovery.WixiDiscoveryStatus,
    private val healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus,
    private val goId: String,
    private val discoveryId: String,
    private val healthCheckId: String
) : Runnable {
    override fun run() {
        // The checkpoint is logged before the app's callback runs, so it is recorded even if the
        // callback throws.
        snap.logCheckpoint("Snap completed")
        callback.onSnapCompletion(discoveryStatus, healthCheckStatus, goId, discoveryId, healthCheckId)
    }
}
