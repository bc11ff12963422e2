/*
 * Declares the cloud service's HTTP calls for Retrofit, each returning a Call that WixiApiConsumer
 * runs synchronously with execute. Only enroll takes no headers; the rest send the partner
 * platform id and the token that enroll returned.
 */
package ai.milera.sdk.api

import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The cloud service. Every call after enroll carries the partner platform and the issued token.
 */
interface WixiApi {

    @POST("enroll")
    fun enroll(@Body request: EnrollRequest): Call<EnrollResponse>

    /**
     * Retrofit leaves out a header whose value is null, so before enroll succeeds these calls go
     * without Authorization.
     */
    @POST("sessions")
    fun openSession(@Header(PLATFORM) partnerPlatformId: String, @Header(AUTHORIZATION) jwtToken: String?,
                    @Body request: SessionRequest): Call<SessionResponse>

    /**
     * completed is sent as a query parameter, for example sessions/abc?completed=false.
     */
    @DELETE("sessions/{id}")
    fun closeSession(@Path("id") id: String, @Header(PLATFORM) partnerPlatformId: String,
                     @Header(AUTHORIZATION) jwtToken: String?, @Query("completed") completed: Boolean): Call<Void>

    /**
     * The enum fills the path by its name, so a device inspection under session abc posts to
     * discovery/abc/DEVICE_INSPECTION.
     */
    @POST("discovery/{id}/{requestClass}")
    fun discovery(@Path("id") id: String, @Path("requestClass") requestClass: DiscoveryRequestClass,
                  @Header(PLATFORM) partnerPlatformId: String, @Header(AUTHORIZATION) jwtToken: String?,
                  @Body request: JsonElement): Call<DiscoveryResponse>

    @POST("health/{id}")
    fun health(@Path("id") id: String, @Header(PLATFORM) partnerPlatformId: String,
               @Header(AUTHORIZATION) jwtToken: String?, @Body data: HealthData): Call<Void>

    @GET("insights/{id}")
    fun insights(@Path("id") id: String, @Header(PLATFORM) partnerPlatformId: String,
                 @Header(AUTHORIZATION) jwtToken: String?, @Query("itemType") itemType: InsightsItemType): Call<InsightsResponse>

    @GET("geoip")
    fun geoip(@Header(PLATFORM) partnerPlatformId: String, @Header(AUTHORIZATION) jwtToken: String?,
              @Query("dnsResolver") dnsResolver: String): Call<GeoIpResponseBody>

    /**
     * Streaming hands back the body unread, so measureDownloadSpeed's timing covers the actual
     * transfer of the requested bytes.
     */
    @Streaming
    @GET("speedtest")
    fun speedTest(@Header(PLATFORM) partnerPlatformId: String, @Header(AUTHORIZATION) jwtToken: String?,
                  @Query("bytes") bytes: Int): Call<ResponseBody>

    companion object {
        const val PLATFORM = "X-Partner-Platform-Id"
        const val AUTHORIZATION = "Authorization"
    }
}
