/*
 * Receives the measured download speed, in megabits per second, from a health check.
 */
package ai.milera.sdk.discovery.healthhub

interface NetworkSpeedCheckListener {
    fun onNetworkSpeedCheck(downloadSpeedMbps: Double)
}
