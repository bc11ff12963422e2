package ai.milera.sdk.managementhub

import ai.milera.sdk.api.RouterRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.gi.model.RouterConfig
import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.utils.AllConfig
import ai.milera.sdk.gi.utils.GILocalStorage
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiGatewayInteraction
import ai.milera.sdk.wixicore.activeLinkProperties
import android.content.Context

/**
 * Finds the network's gateway, has the cloud service name its make and model from its home page,
 * and tells whether an advanced router config supports it.
 */
internal class GiCommunicatorTasks(private val apiConsumer: WixiApiConsumer) {

    fun checkIfSupportedGateway(context: Context, callback: WixiDiscovery.DiscoveryCallback) {
        val ip = context.activeLinkProperties()?.routes
            ?.firstOrNull { it.isDefaultRoute && it.hasGateway() }?.gateway?.hostAddress
        if (ip == null) {
            callback.onGatewayDiscovery(arrayListOf())
            return
        }
        GILocalStorage.GIGlobalKeyValueCache[RouterParameters.router_ip.name] = ip
        val homePage = WixiGatewayInteraction.getInstance().fetch("http://$ip/").orEmpty()
        val identity = apiConsumer.onDiscoveryRequest(RouterRequest(ip = ip, data = homePage))
        val configName = configName(identity?.make, identity?.model)
        val advancedConfig = configName?.let { RouterConfig.from(AllConfig.getResource("ad_$it", context)) }
        val gateway = WixiGateway(ip, identity?.make, identity?.model, advancedConfig != null)
        SDKGlobal.gateway = gateway
        SDKGlobal.gatewayConfig = configName
        SDKGlobal.advancedConfig = advancedConfig
        callback.onGatewayDiscovery(arrayListOf(gateway))
    }

    companion object {
        /**
         * The basic config AllConfig holds for a gateway: make_model in lower case with '-' as '_',
         * else the make alone; null when it holds neither.
         */
        fun configName(make: String?, model: String?): String? {
            make ?: return null
            return listOfNotNull(model?.let { "${make}_$it" }, make)
                .map { it.lowercase().replace('-', '_') }
                .firstOrNull { AllConfig.contains(it) }
        }
    }
}
