/*
 * Keeps a queue of tasks that a single daemon thread takes one at a time. Before each task the
 * thread checks the network and, when it is lost, cancels and reports NO_WIFI or NO_INTERNET.
 * Tasks read the gateway and configs that GiCommunicatorTasks put in SDKGlobal, fetch pages
 * through WixiGatewayInteraction and send each finding through schedulerCallback.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.DeviceInspectDirective
import ai.milera.sdk.api.DeviceInspection
import ai.milera.sdk.api.RouterRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.model.RouterConfig
import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.responseparsers.RouterValueReader
import ai.milera.sdk.gi.utils.AllConfig
import ai.milera.sdk.gi.utils.GILocalStorage
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiDiscovery.WixiDiscoveryStatus
import ai.milera.sdk.wixicore.WixiGatewayInteraction
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Runs a discovery's tasks one at a time on its own thread: the gateway's basic data first, then
 * device inspections and advanced discovery as they are enqueued. A lost network cancels it and
 * is reported to the discovery callback.
 */
class DiscoveryScheduler(
    private val context: Context,
    apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    private val schedulerCallback: DiscoverySchedulerCallback,
    private val discoveryCallback: WixiDiscovery.DiscoveryCallback
) {
    private val tasks = LinkedBlockingQueue<() -> Unit>()
    /**
     * Counts tasks queued or running, apart from the queue, because a running task has already
     * left it.
     */
    private val pendingTasks = AtomicInteger()
    /**
     * Directives compare by ip, port and path, so one seen before, even from another device, is
     * not fetched again.
     */
    private val inspected = ConcurrentHashMap.newKeySet<DeviceInspectDirective>()
    private val gson = Gson()

    @Volatile
    var isCanceled = false
        private set

    /** True while a task is queued or running. */
    val hasWork: Boolean get() = pendingTasks.get() > 0

    fun start() {
        enqueue {
            val config = SDKGlobal.gatewayConfig?.let { RouterConfig.from(AllConfig.getResource(it, context)) }
            config?.also { sendRouterValues(it, null) }
        }
        thread(name = "DiscoveryScheduler", isDaemon = true) {
            while (!isCanceled) {
                // The one-second wait means the network checks still run about once a second while
                // the queue is empty.
                val task = tasks.poll(1, TimeUnit.SECONDS)
                // The network is checked after the task is taken, so a task taken just as the
                // network is lost is not run.
                if (networkTransport.hasNoTransport()) {
                    stop(WixiDiscoveryStatus.NO_WIFI)
                } else if (networkTransport.isInternetUnreachable()) {
                    stop(WixiDiscoveryStatus.NO_INTERNET)
                } else if (task != null) {
                    try {
                        // A failing task is logged and the loop goes on to the next one.
                        task()
                    } catch (e: Exception) {
                        SdkLogs.e("DiscoveryScheduler", "encountered exception", e)
                    } finally {
                        pendingTasks.decrementAndGet()
                    }
                }
            }
        }
    }

    /** Carries out each directive not carried out before and sends what it found. */
    fun enqueueDeviceDirectives(deviceId: String, directives: List<DeviceInspectDirective>) {
        // add returns false for a directive already in the set, so [A, B, A] with none seen yields
        // fetches for A and B only.
        directives.filter { inspected.add(it) }.forEach { directive ->
            enqueue {
                val data = WixiGatewayInteraction.getInstance().fetch("http://${directive.ip}:${directive.port}${directive.path}")
                schedulerCallback.onDiscoveryRequest(DeviceInspection(deviceId, directive.ip, directive.port, directive.path, data))
            }
        }
    }

    /** Reads the advanced config's pages with the logged-in router session and sends them. */
    fun enqueueAdvancedDiscovery() {
        enqueue {
            SDKGlobal.advancedConfig?.also {
                // Uses the login cookie kept by the gateway interaction; when advancedConfig is
                // null the task does nothing.
                sendRouterValues(it, GILocalStorage.GIGlobalKeyValueCache[RouterParameters.session_cookie.name])
            }
        }
    }

    fun cancel() {
        isCanceled = true
        tasks.clear()
    }

    private fun enqueue(task: () -> Unit) {
        pendingTasks.incrementAndGet()
        tasks.add(task)
    }

    private fun sendRouterValues(config: RouterConfig, cookie: String?) {
        // Without a discovered gateway nothing is fetched or sent.
        val gateway = SDKGlobal.gateway ?: return
        val pages = config.values.map { it.page }.distinct()
            .associateWith { WixiGatewayInteraction.getInstance().fetch("http://${gateway.ip}$it", cookie) }
        val values = RouterValueReader.read(config.values, pages)
        schedulerCallback.onDiscoveryRequest(RouterRequest(gateway.ip, gateway.make, gateway.model, gson.toJson(values)))
    }

    private fun stop(status: WixiDiscoveryStatus) {
        // Runs on the scheduler thread; setting isCanceled ends its loop after this pass.
        cancel()
        discoveryCallback.onDiscoveryStatusChange(status)
    }
}
