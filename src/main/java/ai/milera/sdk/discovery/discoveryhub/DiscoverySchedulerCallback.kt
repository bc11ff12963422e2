package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.DiscoveryRequestType
import ai.milera.sdk.api.DiscoveryResponse

/**
 * Sends what a discovery task found to the cloud service and returns its answer, or null.
 */
interface DiscoverySchedulerCallback {
    fun onDiscoveryRequest(request: DiscoveryRequestType): DiscoveryResponse?
}
