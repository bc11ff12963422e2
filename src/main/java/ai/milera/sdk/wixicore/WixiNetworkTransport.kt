package ai.milera.sdk.wixicore

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities

/**
 * The state of the active network, read from ConnectivityManager at each call.
 */
class WixiNetworkTransport(private val context: Context) {

    private val connectivityManager get() = context.getSystemService(ConnectivityManager::class.java)

    private fun capabilities(): NetworkCapabilities? =
        connectivityManager?.run { getNetworkCapabilities(activeNetwork) }

    /** True when the active network is neither Wi-Fi nor Ethernet, or there is none. */
    fun hasNoTransport(): Boolean {
        val capabilities = capabilities() ?: return true
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** True when the active network is not validated for internet access. */
    fun isInternetUnreachable(): Boolean =
        capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) != true
}

/** The active network's addresses: its routes (with the gateway) and DNS servers. */
internal fun Context.activeLinkProperties(): LinkProperties? =
    getSystemService(ConnectivityManager::class.java)?.run { getLinkProperties(activeNetwork) }
