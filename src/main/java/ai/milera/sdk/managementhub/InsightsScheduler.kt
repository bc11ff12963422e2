/*
 * Starts the discovery scheduler, then on a daemon thread polls the cloud service once a second
 * and passes each device list to the callback. Polling stops when cancel() is called, when the
 * scheduler is canceled, or when a poll finishes. A cancel through cancel() reports CANCELED. A
 * finished poll hands over the tips, ends the discovery session through the api consumer and
 * reports COMPLETED. A scheduler cancel alone reports nothing.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.DiscoveryScheduler
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiDiscovery.WixiDiscoveryStatus
import ai.milera.sdk.wixicore.WixiNetworkTransport
import ai.milera.sdk.wixicore.WixiTip
import kotlin.concurrent.thread

/**
 * Polls the cloud service for the discovery's devices while the scheduler works. Once a poll
 * began and ended with no work left, it reports the tips, closes the session and reports COMPLETED.
 */
internal class InsightsScheduler(networkTransport: WixiNetworkTransport, private val apiConsumer: WixiApiConsumer) {

    @Volatile
    private var canceled = false

    fun startDiscoveryAndPoll(discoveryScheduler: DiscoveryScheduler, callback: WixiDiscovery.DiscoveryCallback) {
        discoveryScheduler.start()
        thread(name = "InsightsScheduler", isDaemon = true) {
            var finished = false
            while (!canceled && !discoveryScheduler.isCanceled && !finished) {
                Thread.sleep(POLL_INTERVAL_MS)
                val idle = !discoveryScheduler.hasWork
                apiConsumer.getDevices()?.also { devices -> callback.onDeviceDiscovery(ArrayList(devices.map(::WixiDevice))) }
                // A poll finishes only if the scheduler was idle both before and after the device
                // fetch. For example, if it was idle at first but has work after the fetch,
                // finished stays false and the loop polls again.
                finished = idle && !discoveryScheduler.hasWork
            }
            if (canceled) {
                callback.onDiscoveryStatusChange(WixiDiscoveryStatus.CANCELED)
            } else if (finished) {
                callback.onTipFetchCompletion(apiConsumer.getTips()?.map(::WixiTip)?.let { ArrayList(it) })
                apiConsumer.cancelDiscoverySession(true)
                callback.onDiscoveryStatusChange(WixiDiscoveryStatus.COMPLETED)
            }
        }
    }

    fun cancel() {
        canceled = true
    }

    private companion object {
        const val POLL_INTERVAL_MS = 1000L
    }
}
