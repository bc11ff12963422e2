package ai.milera.sdk.discovery.utils

import ai.milera.sdk.gi.model.RouterConfig
import ai.milera.sdk.wixicore.WixiGateway

/**
 * State shared by the tasks of one discovery.
 */
internal object SDKGlobal {
    /**
     * The gateway GiCommunicatorTasks found, the name of its basic router config, and its advanced
     * config when it is supported.
     */
    @Volatile
    var gateway: WixiGateway? = null

    @Volatile
    var gatewayConfig: String? = null

    @Volatile
    var advancedConfig: RouterConfig? = null

    fun clearData() {
        gateway = null
        gatewayConfig = null
        advancedConfig = null
    }
}
