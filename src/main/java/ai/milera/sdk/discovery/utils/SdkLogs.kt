package ai.milera.sdk.discovery.utils

import android.util.Log

/**
 * The SDK's internal log over android.util.Log; s is the status trail of a run.
 */
internal object SdkLogs {
    fun e(tag: String, message: String, throwable: Throwable? = null): Int = Log.e(tag, message, throwable)

    fun i(tag: String, message: String): Int = Log.i(tag, message)

    fun s(tag: String, message: String): Int = Log.d(tag, message)
}
