package ai.milera.sdk.provider

import ai.milera.sdk.api.PartnerInfo
import ai.milera.sdk.api.WixiApi
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.api.WixiSessionManager
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiLogger
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Builds and joins the SDK's parts for one app context. The partner fields and the cloud service's
 * address ("serviceUrl") come from the app's asset wixi_sdk.json; a missing or unreadable file
 * gives blank fields.
 */
class WixiProviders private constructor(val context: Context) {

    private val settings: JsonObject = try {
        context.assets.open("wixi_sdk.json").bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
    } catch (e: Exception) {
        SdkLogs.e("WixiProviders", "encountered exception", e)
        JsonObject()
    }

    val partnerInfo = PartnerInfo(
        setting("partnerAppId"),
        setting("partnerAppSecret"),
        setting("partnerId"),
        setting("partnerSecret"),
        setting("partnerPlatformId")
    )

    val logger = WixiLogger()

    val clientNotifier = Handler(Looper.getMainLooper())

    val networkTransport = WixiNetworkTransport(context)

    val wixiApiConsumer = WixiApiConsumer(context, lazy {
        Retrofit.Builder()
            .baseUrl(setting("serviceUrl"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WixiApi::class.java)
    }, WixiSessionManager(partnerInfo), logger)

    private fun setting(name: String): String =
        settings.get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    companion object {
        fun provide(context: Context): WixiProviders = WixiProviders(context)

        /**
         * Grows with the snap's blocking tasks (six at once) and the delegates' short hand-offs.
         */
        fun provideThreadPool(): ExecutorService = Executors.newCachedThreadPool()
    }
}
