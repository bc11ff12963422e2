/*
 * Request body naming a router by optional ip, make and model plus required data, tagged as the
 * ROUTER discovery request class.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class RouterRequest(
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("make") val make: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("data") val data: String
): DiscoveryRequestType{
    override fun requestClass(): DiscoveryRequestClass = DiscoveryRequestClass.ROUTER
}
