package ai.milera.sdk.wixicore

/**
 * Enrollment types shared by the snap and its delegates.
 */
object WixiCore {

    enum class WixiEnrollmentStatus {
        SUCCESS,
        FAILURE,
        NOT_INITIALIZED,
        NO_WIFI,
        NO_INTERNET
    }

    interface EnrollmentCompleteCallbackWithStatus {
        fun onEnrollmentComplete(enrollmentStatus: WixiEnrollmentStatus)
    }
}
