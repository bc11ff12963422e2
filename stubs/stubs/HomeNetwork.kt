/*
 * Stand-in for the phone's network, through Robolectric's shadows: the active network's transport,
 * its validation, and its link properties (default route to the gateway, DNS server).
 */
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress

/**
 * Sets the active network's transport, validation, default route and DNS server by hand on
 * Robolectric's shadows, whereas on a real device the system supplies them.
 */
object HomeNetwork {
    fun connect(context: Context, gateway: String, wifi: Boolean = true, validated: Boolean = true) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivityManager.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities)
        val gatewayAddress = InetAddress.getByName(gateway)
        val linkProperties = LinkProperties()
        linkProperties.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), gatewayAddress, null, RouteInfo.RTN_UNICAST))
        linkProperties.setDnsServers(listOf(gatewayAddress))
        shadowOf(connectivityManager).setLinkProperties(network, linkProperties)
    }
}
