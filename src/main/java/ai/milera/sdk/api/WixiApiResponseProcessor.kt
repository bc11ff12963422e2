/*
 * Turns WixiApi insights and geo-IP calls into parsed model objects, running each Retrofit call
 * synchronously on the caller's thread. Each method reads its ids and credentials from the session
 * manager and executes the call. A non-successful response goes to the errorHandler with the
 * Generic category. Otherwise each resource's itemJson is parsed with one shared Gson instance.
 * Resources of another item type are dropped, and a resource that fails to parse is logged and
 * skipped without failing the whole list. Every failure path, including thrown exceptions, ends in
 * a null return.
 */
package ai.milera.sdk.api

import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiCategory

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import retrofit2.Response

class WixiApiResponseProcessor {

    companion object {

        /**
         * serializeNulls only changes how Gson writes JSON; these methods only parse, so for them
         * it behaves like a default Gson.
         */
        private val gson: Gson = GsonBuilder().serializeNulls().create()

        /**
         * Without a discoverId no request is made. Each parsed device's id and inspectDirectives
         * go to the directiveHandler before the device is added to the result.
         */
        internal fun processDevices(sessionManager: WixiSessionManager,
                                    api: WixiApi,
                                    errorHandler: (Response<*>, WixiCategory) -> Unit,
                                    directiveHandler: (String, List<DeviceInspectDirective>) -> Unit): List<Device>? {
            val discoverId = sessionManager.discoverId
            if (discoverId != null) {
                val insightsCall = api.insights(discoverId, sessionManager.partnerInfo.partnerPlatformId, sessionManager.jwtToken, InsightsItemType.Device)

                var exceptionLogged: Int? = null
                try {
                    val response = insightsCall.execute()
                    if (!response.isSuccessful) {
                        errorHandler(response, WixiCategory.Generic)
                        return null
                    }
                    val body = response.body()
                    if (body != null) {
                        // The itemType string is compared to the enum constant's name, so only a
                        // resource typed exactly "Device" is kept.
                        return body.resources.filter {
                            it.itemKey.itemType == InsightsItemType.Device.name
                        }.mapNotNull { resource ->
                            var device: Device? = null
                            try {
                                device = gson.fromJson(resource.itemJson, Device::class.java)
                                // Because device is assigned before this call, an exception thrown
                                // by the directiveHandler is logged but the device is still kept
                                // in the list.
                                directiveHandler(device.id, device.inspectDirectives)
                            } catch (e: Exception) {
                                SdkLogs.e("Tech_11", "encountered exception", e)
                            }
                            device
                        }.toList()
                    }
                } catch (e: Exception) {
                    exceptionLogged = SdkLogs.e("Tech_11", "encountered exception", e)
                }
                // Reached after a caught exception or a null body; both end in null, and this
                // check only decides whether the trailing no-discoverId log is also written.
                if (exceptionLogged != null) {
                    return null
                }
            }

            // Reached with no discoverId or with an empty response body
            SdkLogs.e("Tech_11", "getDevices() - no discoverId")
            return null
        }

        internal fun processHealth(sessionManager: WixiSessionManager,
                                   api: WixiApi,
                                   errorHandler: (Response<*>, WixiCategory) -> Unit): List<Health>? {
            // Same flow as processDevices, keyed by healthId and without a directive callback.
            val healthId = sessionManager.healthId
            if (healthId != null) {
                val insightsCall = api.insights(healthId, sessionManager.partnerInfo.partnerPlatformId, sessionManager.jwtToken, InsightsItemType.Health)

                var exceptionLogged: Int? = null
                try {
                    val response = insightsCall.execute()
                    if (!response.isSuccessful) {
                        errorHandler(response, WixiCategory.Generic)
                        return null
                    }
                    val body = response.body()
                    if (body != null) {
                        return body.resources.filter {
                            it.itemKey.itemType == InsightsItemType.Health.name
                        }.mapNotNull { resource ->
                            var health: Health? = null
                            try {
                                health = gson.fromJson(resource.itemJson, Health::class.java)
                            } catch (e: Exception) {
                                SdkLogs.e("ApiResponseProcessor", "encountered exception", e)
                            }
                            health
                        }.toList()
                    }
                } catch (e: Exception) {
                    exceptionLogged = SdkLogs.e("ApiResponseProcessor", "encountered exception", e)
                }
                if (exceptionLogged != null) {
                    return null
                }
            }

            // Reached with no healthId or with an empty response body
            SdkLogs.e("ApiResponseProcessor", "getHealth() - no healthId")
            return null
        }

        internal fun processTips(sessionManager: WixiSessionManager,
                                 api: WixiApi,
                                 errorHandler: (Response<*>, WixiCategory) -> Unit): List<Tip>? {
            // Tips are keyed by both ids, so a missing discoverId falls back to
            // advancedDiscoveryId, and no id is required for the request to be sent.
            val discoveryId = sessionManager.discoverId ?: sessionManager.advancedDiscoveryId ?: ""

            val healthId = sessionManager.healthId ?: ""

            // The item id joins the health and discovery ids with a colon: healthId h1 and
            // advancedDiscoveryId a2 give "h1:a2"; a missing id leaves its side of the colon
            // empty.
            val insightsCall = api.insights("$healthId:$discoveryId", sessionManager.partnerInfo.partnerPlatformId, sessionManager.jwtToken, InsightsItemType.Tip)

            try {
                val response = insightsCall.execute()
                if (response.isSuccessful) {
                    // A successful response with no body yields null through the safe calls rather
                    // than an empty list.
                    val resources = response.body()?.resources

                    return resources?.filter {
                        it.itemKey.itemType == InsightsItemType.Tip.name
                    }?.mapNotNull { resource ->
                        var tip: Tip? = null
                        try {
                            tip = gson.fromJson(resource.itemJson, Tip::class.java)
                        } catch (ex: Exception) {
                            SdkLogs.e("ApiResponseProcessor", "encountered exception", ex)
                        }
                        tip
                    }?.toList()
                } else {
                    errorHandler(response, WixiCategory.Generic)
                }
            } catch (ex: Exception) {
                SdkLogs.e("ApiResponseProcessor", "encountered exception", ex)
            }

            // Reached after an error response or a caught exception.
            return null
        }

        internal fun processGeoIp(sessionManager: WixiSessionManager,
                                  api: WixiApi,
                                  dnsResolver: String,
                                  errorHandler: (Response<*>, WixiCategory) -> Unit): GeoIpResponse? {
            try {
                // The dnsResolver string is passed straight to api.geoip along with the partner id
                // and token.
                val response = api.geoip(sessionManager.partnerInfo.partnerPlatformId, sessionManager.jwtToken, dnsResolver).execute()

                if (response.isSuccessful) {
                    val responseDetail = response.body()

                    // Only the nested response object is returned; a null body gives null.
                    return responseDetail?.response
                } else {
                    errorHandler(response, WixiCategory.Generic)
                }
            } catch (ex: Exception) {
                SdkLogs.e("ApiResponseProcessor", "encountered exception", ex)
            }

            return null
        }
    }
}
