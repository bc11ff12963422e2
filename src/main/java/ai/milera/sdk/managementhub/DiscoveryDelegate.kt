/*
 * Runs one network discovery session as a blocking task and collects devices, gateways, tips and
 * the final status into a single DiscoveryResult. call() starts the schedulers through
 * runDiscovery, then blocks on a one-slot queue that onDiscoveryStatusChange fills from the
 * executor. It returns once a non-RUNNING status arrives or 75 seconds pass without one. Each
 * discovery callback updates the shared result and forwards to the optional caller callback. When
 * a supported gateway is seen and credentials are known, it logs into the router and, on success,
 * queues advanced discovery on the scheduler that runDiscovery stored.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.DeviceInspectDirective
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.DiscoveryScheduler
import ai.milera.sdk.discovery.discoveryhub.DiscoverySchedulerCallback
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.utils.GILocalStorage
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiDiscovery.WixiDiscoveryStatus
import ai.milera.sdk.wixicore.WixiDiscovery.WixiDiscoveryStatus.RUNNING
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiGatewayInteraction
import ai.milera.sdk.wixicore.WixiNetworkTransport
import ai.milera.sdk.wixicore.WixiRouterCredentials
import ai.milera.sdk.wixicore.WixiTip
import android.content.Context
import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

internal class DiscoveryDelegate(
    apiConsumer: WixiApiConsumer,
    handler: Handler,
    val context: Context,
    val networkTransport: WixiNetworkTransport,
    val executorService: ExecutorService,
    val callback: WixiDiscovery.DiscoveryCallback?,
    var wixiRouterCredentials: WixiRouterCredentials?,
    var advancedDiscoveryCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback?
) : ManagementDelegate<DiscoveryResult>(apiConsumer, handler), WixiDiscovery.DiscoveryCallback, WixiApiConsumer.DiscoveryInspectCallback {
    private val discoveryResult: DiscoveryResult = DiscoveryResult()
    /**
     * Capacity 1: at most one status waits here, so each later offer blocks in its executor task
     * until call() has polled the previous one.
     */
    private val blockingQueue: LinkedBlockingQueue<WixiDiscoveryStatus> = LinkedBlockingQueue(1)

    private var insightsScheduler: InsightsScheduler? = null
    /**
     * Set at the end of runDiscovery and null before that, so directives and advanced discovery
     * are skipped until discovery has started.
     */
    private var discoveryTaskScheduler: DiscoveryScheduler? = null

    override fun getResult(): DiscoveryResult {
        return discoveryResult
    }

    /**
     * Blocks the calling thread until discovery ends. Example: RUNNING is taken and logged, and
     * the loop keeps waiting; the first non-RUNNING status ends it. If 75 seconds pass with
     * nothing queued, poll returns null, which is not RUNNING and also ends the loop.
     */
    override fun call(): DiscoveryResult? {
        try {
            runDiscovery()
            // waiting up to 75 seconds for each status and breaking free from loop
            // as soon as we get non-RUNNING DiscoveryStatus
            while (blockingQueue.poll(75, TimeUnit.SECONDS) === RUNNING) {
                SdkLogs.i(
                    "DiscoveryDelegate",
                    "discovery result: $discoveryResult"
                )
            }
        } catch (e: InterruptedException) {
            SdkLogs.e("DiscoveryDelegate", "was interrupted", e)
        } catch (e: Exception) {
            SdkLogs.e("DiscoveryDelegate", "encountered exception", e)
            cancelDiscovery()
        } finally {
            // Connectivity is rechecked on every exit unless the status already reports it. A
            // transport or internet loss found here overwrites whatever status discovery ended
            // with and is reported to the callback again.
            if (discoveryResult.discoveryStatus != WixiDiscoveryStatus.NO_WIFI && discoveryResult.discoveryStatus != WixiDiscoveryStatus.NO_INTERNET) {
                if (networkTransport.hasNoTransport()) {
                    callback?.onDiscoveryStatusChange(WixiDiscoveryStatus.NO_WIFI)
                    discoveryResult.discoveryStatus = WixiDiscoveryStatus.NO_WIFI
                    return discoveryResult
                } else if (networkTransport.isInternetUnreachable()) {
                    callback?.onDiscoveryStatusChange(WixiDiscoveryStatus.NO_INTERNET)
                    discoveryResult.discoveryStatus = WixiDiscoveryStatus.NO_INTERNET
                    return discoveryResult
                }
            }
        }
        return discoveryResult
    }

    override fun cancel() {
        cancelDiscovery()
    }

    /**
     * Stores the credentials for later gateway callbacks and logs in at once only if the current
     * gateway list already holds a supported gateway; otherwise login waits for
     * onGatewayDiscovery.
     */
    fun requestAdvancedDiscovery(
        routerCredentials: WixiRouterCredentials,
        completionCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback? = null
    ) {
        wixiRouterCredentials = routerCredentials
        advancedDiscoveryCallback = completionCallback
        // foundSupportedGateway will be !nullable only if supported gateway is discovered
        val foundSupportedGateway = discoveryResult.gatewayList?.firstOrNull { it?.isSupportedGateway == true }
        foundSupportedGateway?.also {
            loginToRouter(routerCredentials.username, routerCredentials.password)
        }
    }

    override fun onDeviceDiscovery(wixiDeviceList: ArrayList<WixiDevice?>?) {
        // Null entries are dropped from the stored list, while the callback receives the list as
        // it arrived.
        discoveryResult.deviceList = wixiDeviceList?.filterNotNull()?.toList()
        notifyCallback { callback?.onDeviceDiscovery(wixiDeviceList) }
    }

    override fun onGatewayDiscovery(wixiGatewayList: ArrayList<WixiGateway?>?) {
        discoveryResult.gatewayList = wixiGatewayList
        notifyCallback { callback?.onGatewayDiscovery(wixiGatewayList) }
        // foundSupportedGateway will be !nullable only if supported gateway is discovered
        val foundSupportedGateway = wixiGatewayList?.firstOrNull { it?.isSupportedGateway == true }
        foundSupportedGateway?.also {
            // Runs for every gateway callback that includes a supported gateway, as long as
            // credentials have been set.
            wixiRouterCredentials?.also { loginToRouter(it.username, it.password) }
        }
    }

    override fun onTipFetchCompletion(wixiTipsList: ArrayList<WixiTip?>?) {
        discoveryResult.tipsList = wixiTipsList?.filterNotNull()?.toList()
        notifyCallback { callback?.onTipFetchCompletion(wixiTipsList) }
    }

    /**
     * Updates the result and the caller first, then hands the status to call() through the queue.
     * The offer runs on the executor so this callback does not wait on the queue; it waits there
     * up to 30 seconds for the slot to free and only logs if it does not.
     */
    override fun onDiscoveryStatusChange(wixiDiscoveryStatus: WixiDiscoveryStatus) {
        discoveryResult.discoveryStatus = wixiDiscoveryStatus
        notifyCallback{ callback?.onDiscoveryStatusChange(wixiDiscoveryStatus) }

        // enqueue the WixiDiscoveryStatus for consumption at the end of discovery flow
        executorService.execute {
            try {
                val offerSuccess = blockingQueue.offer(
                    wixiDiscoveryStatus,
                    30L,
                    TimeUnit.SECONDS
                )
                if (!offerSuccess) {
                    SdkLogs.e("DiscoveryDelegate", "offer timed out")
                }

            } catch (e: InterruptedException) {
                SdkLogs.e("DiscoveryDelegate", "was interrupted", e)
                SdkLogs.e("DiscoveryDelegate", "offer timed out")
            } catch (e: Exception) {
                SdkLogs.e("DiscoveryDelegate", "encountered exception", e)
                SdkLogs.e("DiscoveryDelegate", "offer timed out")
            }
        }
    }

    override fun onDeviceDirectives(deviceId: String, directives: List<DeviceInspectDirective>) {
        discoveryTaskScheduler?.enqueueDeviceDirectives(deviceId, directives)
    }

    /**
     * Global and local stored data are cleared before each session so results from an earlier run
     * are not mixed in.
     */
    private fun runDiscovery() {
        //start discovery
        SDKGlobal.clearData()
        GILocalStorage.clear()
        // With no transport or no internet, the callbacks fire with null lists and the failure
        // status. That status is queued like any other, so call() stops waiting as soon as it
        // takes it from the queue.
        if (networkTransport.hasNoTransport()) {
            discoveryResult.discoveryStatus = WixiDiscoveryStatus.NO_WIFI
            onDeviceDiscovery(null)
            onDiscoveryStatusChange(WixiDiscoveryStatus.NO_WIFI)
            onTipFetchCompletion(null)
            onGatewayDiscovery(null)
            return
        } else if (networkTransport.isInternetUnreachable()) {
            discoveryResult.discoveryStatus = WixiDiscoveryStatus.NO_INTERNET
            onDeviceDiscovery(null)
            onDiscoveryStatusChange(WixiDiscoveryStatus.NO_INTERNET)
            onTipFetchCompletion(null)
            onGatewayDiscovery(null)
            return
        }
        // The gateway support check starts before the schedulers, with this delegate passed in as
        // its callback.
        val giCommunicatorTasks = GiCommunicatorTasks(apiConsumer)
        giCommunicatorTasks.checkIfSupportedGateway(context, this)

        // Registered before the schedulers start so device directives that arrive during discovery
        // reach onDeviceDirectives.
        apiConsumer.setDiscoverInspectCallback(this)
        // RUNNING is queued before scheduling begins, which gives call() its first status to take.
        onDiscoveryStatusChange(RUNNING)

        // apiConsumer must also implement DiscoverySchedulerCallback; otherwise the cast throws,
        // and call() catches the exception, logs it and runs cancelDiscovery.
        val discoveryScheduler = DiscoveryScheduler(
            context,
            apiConsumer,
            networkTransport,
            apiConsumer as DiscoverySchedulerCallback,
            this
        )
        val insightsScheduler = InsightsScheduler(networkTransport, apiConsumer)
        // Kept so that cancelDiscovery can stop the polling later.
        this.insightsScheduler = insightsScheduler
        insightsScheduler.startDiscoveryAndPoll(discoveryScheduler, this)
        discoveryTaskScheduler = discoveryScheduler
    }

    /**
     * Needs a scheduler stored by runDiscovery that has not been cancelled. Any failure is only
     * logged and is not reported to the login callback.
     */
    private fun runAdvancedDiscovery() {
        val discoveryScheduler = discoveryTaskScheduler ?: return
        if (discoveryScheduler.isCanceled) {
            SdkLogs.s(
                "DiscoveryDelegate",
                "Perform startDiscovery() before current action"
            )
        } else {
            try {
                discoveryScheduler.enqueueAdvancedDiscovery()
            } catch (e: Exception) {
                SdkLogs.s(
                    "DiscoveryDelegate",
                    "Perform startDiscovery() before current action"
                )
                SdkLogs.e("DiscoveryDelegate", "encountered exception", e)
            }
        }
    }

    private fun loginToRouter(username: String, password: String) {
        WixiGatewayInteraction.getInstance().loginToRouter(
            username,
            password,
            object : WixiGatewayInteraction.LoginToRouterCompletedCallback {
                // Advanced discovery is queued only after a successful login, but the caller's
                // callback hears every outcome, success or not.
                override fun onLoginCompleted(successful: Boolean, updatedWixiGateway: WixiGateway?) {
                    if (successful) {
                        runAdvancedDiscovery()
                    }
                    advancedDiscoveryCallback?.onLoginCompleted(successful, updatedWixiGateway)
                }
            })
    }

    /**
     * Stops insights polling and the discovery scheduler if they were created, then aborts the
     * session on the API consumer in every case. Also called when call() fails with any exception
     * other than an interrupt.
     */
    private fun cancelDiscovery() {
        insightsScheduler?.cancel()
        discoveryTaskScheduler?.cancel()
        // Abort the current discovery session
        apiConsumer.cancelDiscoverySession(false)
    }
}
