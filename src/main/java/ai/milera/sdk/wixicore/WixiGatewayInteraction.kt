package ai.milera.sdk.wixicore

import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.utils.GILocalStorage
import android.os.Handler
import android.os.Looper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Talks to the home router and the devices beside it over HTTP.
 */
class WixiGatewayInteraction private constructor() {

    interface LoginToRouterCompletedCallback {
        fun onLoginCompleted(successful: Boolean, updatedWixiGateway: WixiGateway?)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Logs in to the gateway in SDKGlobal with its advanced config's login form, off the calling
     * thread. The session cookie the router sets is kept for advanced discovery; the outcome is
     * posted on the main thread.
     */
    fun loginToRouter(username: String, password: String, callback: LoginToRouterCompletedCallback) {
        thread(name = "RouterLogin") {
            val gateway = SDKGlobal.gateway
            val login = SDKGlobal.advancedConfig?.login
            var successful = false
            if (gateway != null && login != null) {
                try {
                    val form = FormBody.Builder()
                        .add(login.usernameField, username)
                        .add(login.passwordField, password)
                        .build()
                    client.newCall(Request.Builder().url("http://${gateway.ip}${login.path}").post(form).build()).execute().use {
                        val cookie = it.header("Set-Cookie")?.substringBefore(';')
                        if (it.isSuccessful && cookie != null) {
                            GILocalStorage.GIGlobalKeyValueCache[RouterParameters.session_cookie.name] = cookie
                            successful = true
                        }
                    }
                } catch (e: Exception) {
                    SdkLogs.e("WixiGatewayInteraction", "encountered exception", e)
                }
            }
            Handler(Looper.getMainLooper()).post { callback.onLoginCompleted(successful, gateway) }
        }
    }

    /**
     * The text of a page, or null when it cannot be fetched.
     */
    internal fun fetch(url: String, cookie: String? = null): String? = try {
        val request = Request.Builder().url(url)
        cookie?.also { request.header("Cookie", it) }
        client.newCall(request.build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) {
        SdkLogs.e("WixiGatewayInteraction", "encountered exception", e)
        null
    }

    companion object {
        private val gatewayInteraction by lazy { WixiGatewayInteraction() }

        fun getInstance(): WixiGatewayInteraction = gatewayInteraction
    }
}
