/*
 * Runs one enrollment: it checks the network first and calls WixiApiConsumer.enroll only when
 * transport and internet are both available. It keeps the resulting status as the result and
 * passes it to the app's callback.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.wixicore.WixiCore
import ai.milera.sdk.wixicore.WixiCore.WixiEnrollmentStatus
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.os.Handler

/**
 * Enrolls with the cloud service unless the network rules it out, and tells the app's callback.
 */
internal class EnrollmentDelegate(
    apiConsumer: WixiApiConsumer,
    handler: Handler,
    private val networkTransport: WixiNetworkTransport,
    private val callback: WixiCore.EnrollmentCompleteCallbackWithStatus?
) : ManagementDelegate<EnrollmentResult>(apiConsumer, handler) {

    /**
     * NOT_INITIALIZED until call finishes; volatile so getResult on another thread sees the new
     * result.
     */
    @Volatile
    private var enrollmentResult = EnrollmentResult(WixiEnrollmentStatus.NOT_INITIALIZED)

    override fun getResult(): EnrollmentResult = enrollmentResult

    override fun call(): EnrollmentResult {
        val status = when {
            // No transport is reported as NO_WIFI before internet reachability is checked.
            networkTransport.hasNoTransport() -> WixiEnrollmentStatus.NO_WIFI
            networkTransport.isInternetUnreachable() -> WixiEnrollmentStatus.NO_INTERNET
            else -> apiConsumer.enroll()
        }
        enrollmentResult = EnrollmentResult(status)
        notifyCallback { callback?.onEnrollmentComplete(status) }
        return enrollmentResult
    }
}
