package ai.milera.sdk.wixicore

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Ordered from least to most severe: an appender admits its own level and every level after it.
 */
enum class WixiLogLevel { Debug, Info, Warning, Error }

enum class WixiCategory { Generic }

enum class WixiErrorCode { PartnerInfoJsonFileMissing, EnrollRequestFailure, ApiRequestFailure }

data class WixiLogMessage(
    val time: String,
    val message: String,
    val level: WixiLogLevel,
    val errorCode: WixiErrorCode,
    val category: WixiCategory,
    val tag: String
)

interface WixiLogCallback {
    fun onLog(wixiLogMessage: WixiLogMessage)
}

/**
 * Hands each message to the app's appenders. A set, so appenders added again by a later snap are
 * not called twice.
 */
class WixiLogger {

    companion object {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

        class WixiAppender(val level: WixiLogLevel, val callback: WixiLogCallback)
    }

    private val appenders = CopyOnWriteArraySet<WixiAppender>()

    fun addAppenders(loggingAppenders: List<WixiAppender>) {
        appenders.addAll(loggingAppenders)
    }

    fun onLog(wixiLogMessage: WixiLogMessage) {
        appenders.filter { wixiLogMessage.level >= it.level }.forEach { it.callback.onLog(wixiLogMessage) }
    }
}
