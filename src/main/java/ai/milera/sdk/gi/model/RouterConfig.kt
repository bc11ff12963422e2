package ai.milera.sdk.gi.model

import com.google.gson.Gson

/**
 * A router config asset: how to log in (advanced configs only) and which values to read from which pages.
 */
data class RouterConfig(val login: RouterLogin?, val values: List<RouterValue>) {
    companion object {
        fun from(json: String?): RouterConfig? = json?.let { Gson().fromJson(it, RouterConfig::class.java) }
    }
}

/** The login form: posted to path with the credentials under the two field names. */
data class RouterLogin(val path: String, val usernameField: String, val passwordField: String)

/** One value: read from page by JavaScriptParser with property, context and an optional terminator. */
data class RouterValue(val name: String, val page: String, val context: String, val property: String, val terminator: String?)
