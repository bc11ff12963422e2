/*
 * Runs a one-shot diagnostic workflow: it enrolls through an EnrollmentDelegate, then runs
 * discovery and health checks on a shared thread pool and reports a combined result to a
 * WixiSnapCompletionCallback through a Handler. The Builder collects the scope, the callbacks, the
 * router credentials and the log appenders, and build() resolves WixiProviders from the
 * application context. snap() starts the workflow, or cancels and restarts it while one is
 * running; the inProgress flag keeps it to one workflow at a time. Within a run, enrollment must
 * finish before the discovery and health tasks start, because both branch on the stored
 * enrollmentResult. Volatile fields hold the results and delegates that pool threads and callers
 * read.
 */
package ai.milera.sdk.wixicore

import ai.milera.sdk.api.PartnerInfo
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.managementhub.DiscoveryDelegate
import ai.milera.sdk.managementhub.DiscoveryResult
import ai.milera.sdk.managementhub.EnrollmentDelegate
import ai.milera.sdk.managementhub.EnrollmentResult
import ai.milera.sdk.managementhub.HealthCheckDelegate
import ai.milera.sdk.managementhub.HealthCheckResult
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiCore.WixiEnrollmentStatus

import android.content.Context
import android.os.Handler

import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a configured scope of operations (discovery and health) backed by the wixi core.
 */
class WixiSnap private constructor(
    private val scope: Set<WixiScope>,
    private val enrollmentCallback: WixiCore.EnrollmentCompleteCallbackWithStatus? = null,
    private val discoveryCallback: WixiDiscovery.DiscoveryCallback? = null,
    private val healthCallback: WixiHealthCheck.HealthCallback? = null,
    private val networkSpeedCheckListener: NetworkSpeedCheckListener? = null,
    private val venueIdCallback: WixiHealthCheck.WixiVenueIdCallback? = null,
    private val wixiRouterCredentials: WixiRouterCredentials? = null,
    private val advancedDiscoveryCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback? = null,
    private val loggingAppenders: List<WixiLogger.Companion.WixiAppender>,
    private val providers: WixiProviders,
    private val applicationProperties: String? = null
) {

    /**
     * Holds the three ids that ghd() reads from the API consumer; every id defaults to an empty
     * string, which is the value used when enrollment did not succeed.
     */
    data class GHD(val goId: String = "", val discoveryId: String = "", val healthId: String = "")

    /**
     * Collects the configuration for a WixiSnap. Each with* call returns the same builder, so
     * calls can be chained before build().
     */
    class Builder(incomingContext: Context) {

        /**
         * Only the application context is kept, so neither the builder nor the built snap holds a
         * shorter-lived context such as an Activity.
         */
        private val context = incomingContext.applicationContext
        /**
         * build() hands this same set object to the snap, not a copy, so calling withScope on the
         * builder after build changes the scope that snap sees.
         */
        private val scopeSet: MutableSet<WixiScope> = HashSet()
        private var enrollmentCallbackStatus: WixiCore.EnrollmentCompleteCallbackWithStatus? =
            null
        private var discoveryCallback: WixiDiscovery.DiscoveryCallback? = null
        private var healthCallback: WixiHealthCheck.HealthCallback? = null
        private var venueIdCallback: WixiHealthCheck.WixiVenueIdCallback? = null
        private var speedCheckListener: NetworkSpeedCheckListener? = null
        private var advancedDiscoveryCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback? =
            null
        /**
         * Like scopeSet, this list object goes to the snap as it is, so appenders added with
         * withLog after build also reach that snap.
         */
        private val loggingAppenders: MutableList<WixiLogger.Companion.WixiAppender> = LinkedList()
        /**
         * Stays empty unless withAppProperties is called; snap() treats a blank value as "none"
         * and clears the stored preferences.
         */
        private var appProperties: String = ""
        private var wixiRouterCredentials: WixiRouterCredentials? = null

        /**
         * Replaces any earlier scope instead of merging with it; an empty set makes snap() report
         * NO_SCOPE without doing any work.
         */
        fun withScope(scopeSet: Set<WixiScope>): Builder {
            this.scopeSet.clear()
            this.scopeSet.addAll(scopeSet)
            return this
        }

        fun withEnrollment(enrollmentCallbackStatus: WixiCore.EnrollmentCompleteCallbackWithStatus): Builder {
            this.enrollmentCallbackStatus = enrollmentCallbackStatus
            return this
        }

        fun withDiscovery(discoveryCallback: WixiDiscovery.DiscoveryCallback): Builder {
            this.discoveryCallback = discoveryCallback
            return this
        }

        /**
         * Calling this again without a venue callback resets venueIdCallback to null, because the
         * parameter defaults to null and is always assigned.
         */
        fun withHealth(
            healthCallback: WixiHealthCheck.HealthCallback,
            venueIdCallback: WixiHealthCheck.WixiVenueIdCallback? = null
        ): Builder {
            this.healthCallback = healthCallback
            this.venueIdCallback = venueIdCallback
            return this
        }

        fun withSpeedCheck(speedCheckListener: NetworkSpeedCheckListener): Builder {
            this.speedCheckListener = speedCheckListener
            return this
        }

        /**
         * Besides keeping the value for build(), this writes it to shared preferences straight
         * away, before any snap exists.
         */
        fun withAppProperties(appProperties: String): Builder {
            this.appProperties = appProperties

            // Store the app properties in shared preferences
            val sharedPreferences = context.getSharedPreferences("app_properties_prefs", Context.MODE_PRIVATE)
            // apply() commits the edit asynchronously; the in-memory preferences already hold the
            // new value when this returns.
            val editor = sharedPreferences.edit()
            editor.putString("appProps", appProperties)
            editor.apply()
            return this
        }

        /**
         * The credentials are passed into every DiscoveryDelegate this snap creates, and
         * completion is passed along with them.
         */
        fun withAdvancedDiscovery(username: String, password: String,
            completion: WixiGatewayInteraction.LoginToRouterCompletedCallback? = null): Builder {
            this.wixiRouterCredentials = WixiRouterCredentials(username, password)
            this.advancedDiscoveryCallback = completion
            return this
        }

        /**
         * Appends instead of replacing, so several appenders with different levels can each
         * receive log output; startSnap adds them to the provider logger.
         */
        fun withLog(logLevel: WixiLogLevel, logCallback: WixiLogCallback): Builder {
            loggingAppenders.add(
                WixiLogger.Companion.WixiAppender(
                    logLevel,
                    logCallback
                )
            )
            return this
        }

        /**
         * WixiProviders.provide runs once here, and every snap run of the built instance reuses
         * those providers.
         */
        fun build(): WixiSnap = WixiSnap(
            scopeSet,
            enrollmentCallbackStatus,
            discoveryCallback,
            healthCallback,
            speedCheckListener,
            venueIdCallback,
            wixiRouterCredentials,
            advancedDiscoveryCallback,
            loggingAppenders,
            WixiProviders.provide(context),
            appProperties)

    }

    /**
     * Each call to snap() replaces it, so only the callback from the most recent snap() is
     * notified when a run completes.
     */
    @Volatile
    private var snapCallback: WixiSnapCompletionCallback? = null

    /**
     * The three result fields are cleared at the start of each run and filled by pool threads. The
     * completion logic reads them first and falls back to the delegates' own results.
     */
    @Volatile
    internal var enrollmentResult: EnrollmentResult? = null

    @Volatile
    internal var discoveryResult: DiscoveryResult? = null

    @Volatile
    internal var healthCheckResult: HealthCheckResult? = null

    /**
     * The delegate fields are set when discovery or health starts and are nulled by cancel(), so
     * after a cancel the fallback to delegate results gives null.
     */
    @Volatile
    internal var discoveryDelegate: DiscoveryDelegate? = null

    @Volatile
    internal var healthCheckDelegate: HealthCheckDelegate? = null

    @Volatile
    private var apiConsumer: WixiApiConsumer? = null

    @Volatile
    private var logger: WixiLogger? = null

    @Volatile
    private var handler: Handler? = null

    /**
     * A fresh single-count latch is created for each discovery or health run and counted down on
     * the first status callback; processWorkflow nulls both at the end of a run.
     */
    @Volatile
    internal var discoveryLatch: CountDownLatch? = null

    @Volatile
    internal var healthCheckLatch: CountDownLatch? = null

    @Volatile
    private var networkTransport: WixiNetworkTransport? = null

    /**
     * Enrollment, discovery, health, the watcher and cancel all run on this one pool.
     */
    internal val executorService: ExecutorService = WixiProviders.provideThreadPool()

    /**
     * True from startSnap until the workflow on the pool ends, or until startSnap fails before
     * handing the workflow over.
     */
    private val inProgress = AtomicBoolean(false)

    /**
     * Triggers the configured scope for this snap
     */
    fun snap(snapCallback: WixiSnapCompletionCallback? = null): WixiSnap {
        // Set before any branch, so the NO_SCOPE notification below also goes to this callback.
        this.snapCallback = snapCallback

        // Clear stored app properties when none were provided
        if (applicationProperties.isNullOrBlank())
        {
            // The Builder default is an empty string, so a snap built without withAppProperties
            // wipes these preferences on every call.
            val clearAppProperties = providers.context.getSharedPreferences("app_properties_prefs", Context.MODE_PRIVATE)
            clearAppProperties.edit().clear().apply()
        }

        // An empty scope completes at once with NO_SCOPE for both parts and empty ids, without
        // enrolling.
        if (scope.isEmpty()) {
            notifySnapCompletion(
                WixiDiscovery.WixiDiscoveryStatus.NO_SCOPE,
                WixiHealthCheck.WixiHealthCheckStatus.NO_SCOPE,
                "",
                "",
                ""
            )
        } else if (!inProgress.get()) {
            // inProgress.get() and startSnap's own check are separate reads, so two callers racing
            // here can both pass this check.
            startSnap()
        } else {
            // A running workflow is not queued behind; it is cancelled and a new one starts.
            cancelAndRestart()
        }

        return this
    }

    /**
     * Requests advanced discovery from the current discovery with the given router credentials.
     */
    fun enableAdvancedDiscovery(username: String, password: String, completionCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback? = null) {
        // Only a discovery that is currently set receives the request; if none is running or it
        // has been cancelled, the request is dropped.
        executorService.execute {
            discoveryDelegate?.requestAdvancedDiscovery(WixiRouterCredentials(username, password), completionCallback)
        }
    }

    /**
     * Cancels any ongoing `Snap` operations, such as Discovery or HealthCheck.
     */
    fun cancel() {
        // Cancellation runs on the pool, so this returns before the delegates have actually been
        // cancelled.
        executorService.execute {
            discoveryDelegate?.run {
                cancel()
                discoveryDelegate = null
            }
            healthCheckDelegate?.run {
                cancel()
                healthCheckDelegate = null
            }
        }
    }

    /**
     * Sets up the providers for one run and hands the workflow to the pool. It returns without
     * waiting for the workflow to finish.
     */
    private fun startSnap() {
        if (!inProgress.get()) {
            inProgress.set(true)

            // Clearing the results keeps the completion logic and ghd() from reading values left
            // over from an earlier run.
            enrollmentResult = null
            healthCheckResult = null
            discoveryResult = null

            // The providers are stored in fields so that ghd(), notifySnapCompletion and the
            // enrollment error log can use the objects of this run.
            val api = providers.wixiApiConsumer
            apiConsumer = api

            val notifierAndHandler = providers.clientNotifier
            handler = notifierAndHandler

            val transport = providers.networkTransport
            networkTransport = transport

            val snapLogger = providers.logger
            logger = snapLogger
            // The appenders are added on every start, to whatever logger the providers return.
            snapLogger.addAppenders(loggingAppenders)

            var workflowStarted = false
            try {
                // This runs after the logger is stored, so validPartnerInfo can report which
                // partner field is missing.
                if (!validPartnerInfo(providers.partnerInfo)) {
                    return
                }
                // processWorkflow only enqueues work, so workflowStarted becomes true as soon as
                // the task is queued, and the pool task takes over clearing inProgress.
                processWorkflow(api, notifierAndHandler, transport)
                workflowStarted = true
            } catch (exception: Exception) {
                SdkLogs.e("WixiSnap", "encountered exception", exception)
            } finally {
                // A workflow handed to the pool clears the flag when it ends. Here it is cleared on
                // the early return for invalid partner info and on any exception.
                if (!workflowStarted && inProgress.get()) {
                    inProgress.set(false)
                }
            }
        } else {
            cancelAndRestart()
        }
    }

    // Enrolls, then runs discovery and health check and waits until both reach a terminal state
    private fun processWorkflow(
        apiConsumer: WixiApiConsumer,
        handler: Handler,
        networkTransport: WixiNetworkTransport
    ) {
        // The whole sequence runs on one pool thread and blocks it for the length of the run, so
        // the pool must have room for this task and the tasks it submits.
        executorService.execute {
            val enrollLatch = CountDownLatch(1)
            // enroll waits up to 30 seconds on its own future and counts this latch down before
            // returning, so the wait below returns at once.
            enrollmentResult = enroll(enrollLatch, apiConsumer, handler, networkTransport)
            blockOnWait(enrollLatch)

            // The count is the scope size. With scope {Discovery, Health} it is 2, and each
            // dispatch counts down once for its own scope entry. With only {Discovery} it is 1,
            // and the health task still runs but does not count down.
            val blockingLatch = CountDownLatch(scope.size)
            dispatchDiscover(blockingLatch, apiConsumer, handler, networkTransport)
            dispatchHealthCheck(blockingLatch, apiConsumer, handler, networkTransport)

            // The watcher gets this snap and runs next to the wait below on another pool thread.
            executorService.execute(WorkflowWatcher(this))

            // Returns once each dispatched task in scope has stored its result, including fallback
            // results after a timeout.
            blockOnWait(blockingLatch)

            // The dispatched Discovery and HealthCheck in scope have finished at this point
            val (goId, discoverId, healthId) = ghd()
            // A task can finish with a null or non-terminal result while its delegate keeps
            // working, so the status is read from the stored result first and then from the live
            // delegate.
            var discoveryStatus =
                discoveryResult?.discoveryStatus ?: discoveryDelegate?.result?.discoveryStatus
            var healthCheckStatus =
                healthCheckResult?.healthCheckStatus ?: healthCheckDelegate?.result?.healthCheckStatus
            // Polls every 3 seconds until each known status is terminal; a null status counts as
            // finished. For example, a health-only scope leaves discoveryStatus null, so only
            // health is waited on.
            while ((discoveryStatus?.isTerminalState() == false) || (healthCheckStatus?.isTerminalState() == false)) {
                Thread.sleep(3000L)
                SdkLogs.s("WixiSnap", "Waiting for Health and Discovery to finish")
                discoveryStatus =
                    discoveryResult?.discoveryStatus ?: discoveryDelegate?.result?.discoveryStatus
                healthCheckStatus =
                    healthCheckResult?.healthCheckStatus ?: healthCheckDelegate?.result?.healthCheckStatus
            }
            // A part with neither a result nor a delegate result is reported as CANCELED, for
            // example discovery out of scope or after cancel().
            notifySnapCompletion(
                discoveryResult?.discoveryStatus ?: discoveryDelegate?.result?.discoveryStatus
                ?: WixiDiscovery.WixiDiscoveryStatus.CANCELED,
                healthCheckResult?.healthCheckStatus
                    ?: healthCheckDelegate?.result?.healthCheckStatus
                    ?: WixiHealthCheck.WixiHealthCheckStatus.CANCELED,
                goId,
                discoverId,
                healthId
            )

            // inProgress is cleared only after the callback has been posted, so a snap() made from
            // inside the completion callback may still find a run in progress and go through
            // cancelAndRestart.
            discoveryLatch = null
            healthCheckLatch = null
            inProgress.set(false)
        }
    }

    /**
     * Builds one log line from the same result-then-delegate lookup used at completion, with empty
     * names when neither has a status.
     */
    internal fun logCheckpoint(checkpoint: String) {
        val discoverStatusName =
            discoveryResult?.discoveryStatus?.name ?: discoveryDelegate?.result?.discoveryStatus?.name
            ?: ""
        val healthStatusName =
            healthCheckResult?.healthCheckStatus?.name ?: healthCheckDelegate?.result?.healthCheckStatus?.name
            ?: ""
        val (goId, discoverId, healthId) = ghd()
        SdkLogs.s(
            "WixiSnap",
            "$checkpoint. Discovery status: $discoverStatusName, Health Check Status: $healthStatusName, goId: $goId, discoverId: $discoverId, healthId: $healthId"
        )
    }

    /**
     * Returns the current goId/discoverId/healthId if enrollment succeeded, empty values otherwise.
     */
    internal fun ghd(): GHD =
        if (enrollmentResult?.enrollmentStatus == WixiEnrollmentStatus.SUCCESS) {
            // Read from the API consumer of the current run; each missing id becomes an empty
            // string.
            GHD(
                apiConsumer?.goId ?: "",
                apiConsumer?.discoverId ?: "",
                apiConsumer?.healthId ?: ""
            )
        } else {
            GHD()
        }

    /**
     * Clears the flag itself instead of waiting for the cancelled workflow, so the old pool task
     * may still post its own completion after the new run has started.
     */
    private fun cancelAndRestart() {
        if (inProgress.get()) {
            // The queued cancel can run after startSnap below has begun, and it cancels whatever
            // delegates are in the fields at that moment.
            cancel()
            inProgress.set(false)
        }
        startSnap()
    }

    /**
     * Called with NO_SCOPE from snap() and with the final statuses from processWorkflow;
     * SnapCompletionNotifier is built with the callback, this snap, the statuses and the ids, and
     * runs on the handler's thread.
     */
    internal fun notifySnapCompletion(
        discoveryStatus: WixiDiscovery.WixiDiscoveryStatus,
        healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus,
        goId: String,
        discoveryId: String,
        healthCheckId: String
    ) {
        // Nothing is posted without a callback. Before startSnap has set handler, for example
        // when the first snap has an empty scope, the providers' notifier posts it.
        snapCallback?.run {
            (handler ?: providers.clientNotifier).post(
                SnapCompletionNotifier(
                    this,
                    this@WixiSnap,
                    discoveryStatus,
                    healthCheckStatus,
                    goId,
                    discoveryId,
                    healthCheckId
                )
            )
        }
    }

    /**
     * Blocks the calling thread for at most 30 seconds while the EnrollmentDelegate runs on the
     * pool. It returns null on timeout, interruption or any other exception.
     */
    internal fun enroll(
        blockingLatch: CountDownLatch,
        apiConsumer: WixiApiConsumer,
        handler: Handler,
        networkTransport: WixiNetworkTransport
    ): EnrollmentResult? {
        var enrollmentResult: EnrollmentResult? = null

        // The delegate gets the user's enrollment callback directly.
        val future =
            executorService.submit(
                EnrollmentDelegate(
                    apiConsumer,
                    handler,
                    networkTransport,
                    enrollmentCallback
                )
            )
        SdkLogs.i("WixiSnap", "enrolling future: $future")

        try {
            // A timeout leaves the enrollment task running on the pool; only this wait gives up.
            enrollmentResult = future.get(30, TimeUnit.SECONDS)
        } catch (exception: InterruptedException) {
            SdkLogs.e("WixiSnap", "was interrupted", exception)
        } catch (exception: TimeoutException) {
            SdkLogs.e("WixiSnap", "timed out", exception)
        } catch (exception: Exception) {
            SdkLogs.e("WixiSnap", "encountered exception", exception)
            logger?.run {
                onLog(
                    WixiLogMessage(
                        WixiLogger.formatter.format(Date()),
                        "Enrollment failure",
                        WixiLogLevel.Error,
                        WixiErrorCode.EnrollRequestFailure,
                        WixiCategory.Generic,
                        "WixiSnap"
                    )
                )
            }
        } finally {
            // Counts down in every case, so a waiter is released even when enrollment fails.
            blockingLatch.countDown()
        }

        // A null result counts down a second time; CountDownLatch ignores a countDown once the
        // count is zero, so the single-count latch passed by processWorkflow is unaffected.
        return enrollmentResult ?: kotlin.run {
            blockingLatch.countDown()
            null
        }
    }

    /**
     * Maps the enrollment outcome to a discovery result on a pool thread. It runs the real
     * discovery only after a successful enrollment.
     */
    internal fun dispatchDiscover(
        countDownLatch: CountDownLatch,
        apiConsumer: WixiApiConsumer,
        handler: Handler,
        networkTransport: WixiNetworkTransport
    ) {
        executorService.execute {
            // A null enrollmentResult, for example after the 30 second enrollment timeout, falls
            // to the else branch and is reported as NO_INTERNET.
            discoveryResult = when (enrollmentResult?.enrollmentStatus) {
                WixiEnrollmentStatus.NO_WIFI -> DiscoveryResult(
                    null,
                    null,
                    null,
                    WixiDiscovery.WixiDiscoveryStatus.NO_WIFI
                )
                WixiEnrollmentStatus.FAILURE, WixiEnrollmentStatus.NOT_INITIALIZED -> DiscoveryResult(
                    null,
                    null,
                    null,
                    WixiDiscovery.WixiDiscoveryStatus.NOT_ENROLLED
                )
                WixiEnrollmentStatus.SUCCESS -> {
                    discover(apiConsumer, handler, networkTransport)
                }
                else -> {
                    DiscoveryResult(
                        null,
                        null,
                        null,
                        WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET
                    )
                }
            }

            // Counting down only for an in-scope Discovery keeps the count in step with the latch
            // size that processWorkflow set from the scope.
            if (scope.contains(WixiScope.Discovery)) {
                countDownLatch.countDown()
            }
        }
    }

    /**
     * Runs one discovery through a DiscoveryDelegate and waits up to 75 seconds for it. It returns
     * null when Discovery is out of scope, or when no result came back and the network checks
     * found nothing wrong.
     */
    private fun discover(
        apiConsumer: WixiApiConsumer,
        handler: Handler,
        networkTransport: WixiNetworkTransport
    ): DiscoveryResult? {
        var returnValue: DiscoveryResult? = null
        if (scope.contains(WixiScope.Discovery)) {
            // Any delegate left from an earlier run is cancelled before the field is replaced.
            discoveryDelegate?.cancel()
            // Created before the delegate starts, so the wrapper callback below always finds the
            // latch of this run.
            discoveryLatch = CountDownLatch(1)

            val callback = object : WixiDiscovery.DiscoveryCallback {
                override fun onDeviceDiscovery(wixiDeviceList: ArrayList<WixiDevice>?) {
                    discoveryCallback?.onDeviceDiscovery(wixiDeviceList)
                }

                override fun onGatewayDiscovery(wixigatewayList: ArrayList<WixiGateway>?) {
                    discoveryCallback?.onGatewayDiscovery(wixigatewayList)
                }

                override fun onTipFetchCompletion(wixiTipsList: ArrayList<WixiTip>?) {
                    discoveryCallback?.onTipFetchCompletion(wixiTipsList)
                }

                override fun onDiscoveryStatusChange(wixiDiscoveryStatus: WixiDiscovery.WixiDiscoveryStatus) {
                    // Every status change counts the latch down; only the first one has an effect
                    // on a single-count latch.
                    discoveryLatch?.countDown()
                    discoveryCallback?.onDiscoveryStatusChange(wixiDiscoveryStatus)
                }
            }

            // The discovery session is initialised on the API consumer before the delegate that
            // uses it is created.
            apiConsumer.initDiscoverySession()

            val discoverDelegate =
                DiscoveryDelegate(
                    apiConsumer,
                    handler,
                    this.providers.context,
                    networkTransport,
                    executorService,
                    callback,
                    wixiRouterCredentials,
                    advancedDiscoveryCallback
                )

            // Stored before submitting, so cancel() and enableAdvancedDiscovery can reach the
            // delegate while it is still running.
            discoveryDelegate = discoverDelegate
            val future = executorService.submit(discoverDelegate)

            SdkLogs.i("WixiSnap", "discovery future: $future")

            try {
                // On timeout the delegate keeps running, and processWorkflow then reads its live
                // result through discoveryDelegate.
                returnValue = future.get(75L, TimeUnit.SECONDS)
            } catch (exception: InterruptedException) {
                SdkLogs.e("WixiSnap", "was interrupted", exception)
            } catch (exception: TimeoutException) {
                SdkLogs.e("WixiSnap", "timed out", exception)
            } catch (exception: Exception) {
                SdkLogs.e("WixiSnap", "encountered exception", exception)
            }
             finally {
                 // If a discovery result was not returned
                 // Check network transport to see if a wifi connection exists
                 // and if the internet is reachable or not
                 if (returnValue == null) {
                     // No transport is checked before reachability, so a device without any
                     // connection is reported as NO_WIFI and not as NO_INTERNET.
                     if (networkTransport.hasNoTransport()) {
                         returnValue = DiscoveryResult(
                             null,
                             null,
                             null,
                             WixiDiscovery.WixiDiscoveryStatus.NO_WIFI
                         )
                     } else if (networkTransport.isInternetUnreachable()) {
                         returnValue = DiscoveryResult(
                             null,
                             null,
                             null,
                             WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET
                         )
                     }
                 }
             }
        }
        return returnValue
    }

    /**
     * Mirrors dispatchDiscover for the health check, with the same enrollment-to-status mapping
     * and the same scope rule for the latch.
     */
    internal fun dispatchHealthCheck(
        countDownLatch: CountDownLatch,
        apiConsumer: WixiApiConsumer,
        handler: Handler,
        networkTransport: WixiNetworkTransport
    ) {
        executorService.execute {
            // As for discovery, a null enrollmentResult gives NO_INTERNET.
            healthCheckResult = when (enrollmentResult?.enrollmentStatus) {
                WixiEnrollmentStatus.NO_WIFI -> HealthCheckResult(
                    null,
                    null,
                    null,
                    null,
                    WixiHealthCheck.WixiHealthCheckStatus.NO_WIFI
                )
                WixiEnrollmentStatus.FAILURE, WixiEnrollmentStatus.NOT_INITIALIZED -> HealthCheckResult(
                    null,
                    null,
                    null,
                    null,
                    WixiHealthCheck.WixiHealthCheckStatus.NOT_ENROLLED
                )
                WixiEnrollmentStatus.SUCCESS -> {
                    healthCheck(apiConsumer, handler, networkTransport)
                }
                else -> {
                    HealthCheckResult(
                        null,
                        null,
                        null,
                        null,
                        WixiHealthCheck.WixiHealthCheckStatus.NO_INTERNET
                    )
                }
            }

            // Counted only for an in-scope Health entry, matching the latch size.
            if (scope.contains(WixiScope.Health)) {
                countDownLatch.countDown()
            }
        }
    }

    /**
     * Runs one health check through a HealthCheckDelegate with a 60 second wait. It returns null
     * when Health is out of scope or when the fallback network checks pass.
     */
    private fun healthCheck(
        apiConsumer: WixiApiConsumer,
        handler: Handler,
        networkTransport: WixiNetworkTransport
    ): HealthCheckResult? {
        var returnValue: HealthCheckResult? = null
        if (scope.contains(WixiScope.Health)) {
            // Cancels the previous run's delegate before the new one is stored.
            healthCheckDelegate?.cancel()
            healthCheckLatch = CountDownLatch(1)

            val callback = object : WixiHealthCheck.HealthCallback {
                override fun onFetch(
                    healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus,
                    wixiHealthItem: WixiHealthItem?,
                    wixiTipsList: ArrayList<WixiTip>?
                ) {
                    // Counts down before forwarding, so the latch is released even if the user's
                    // callback throws.
                    healthCheckLatch?.countDown()
                    healthCallback?.onFetch(healthCheckStatus, wixiHealthItem, wixiTipsList)
                }
            }

            apiConsumer.initHealthSession()

            // It is only reached after a successful enrollment, so ghd() here returns the health
            // id from the API consumer and not the empty default.
            val healthCheckDelegate =
                HealthCheckDelegate(
                    apiConsumer,
                    networkTransport,
                    handler,
                    this.providers.context,
                    executorService,
                    callback,
                    venueIdCallback,
                    networkSpeedCheckListener,
                    ghd().healthId
                )

            this.healthCheckDelegate = healthCheckDelegate
            val future = executorService.submit(healthCheckDelegate)

            SdkLogs.i("WixiSnap", "health future: $future")

            try {
                // The delegate keeps running after a timeout; processWorkflow can then read its
                // result through healthCheckDelegate.
                returnValue = future.get(60L, TimeUnit.SECONDS)
            } catch (exception: TimeoutException) {
                SdkLogs.e("WixiSnap", "timed out", exception)
            } catch (exception: InterruptedException) {
                SdkLogs.e("WixiSnap", "was interrupted", exception)
            } catch (exception: Exception) {
                SdkLogs.e("WixiSnap", "encountered exception", exception)
            } finally {
                // If a health check result was not returned
                // Check network transport to see if a wifi connection exists
                // and if the internet is reachable or not
                if (returnValue == null) {
                    // Same order as in discover: a missing transport gives NO_WIFI before
                    // reachability is checked.
                    if (networkTransport.hasNoTransport()) {
                        returnValue = HealthCheckResult(
                            null,
                            null,
                            null,
                            null,
                            WixiHealthCheck.WixiHealthCheckStatus.NO_WIFI
                        )
                    } else if (networkTransport.isInternetUnreachable()) {
                        returnValue = HealthCheckResult(
                            null,
                            null,
                            null,
                            null,
                            WixiHealthCheck.WixiHealthCheckStatus.NO_INTERNET
                        )
                    }
                }
            }
        }
        return returnValue
    }

    /**
     * Waits with no time limit; an interruption is only logged and the method returns, so callers
     * go on without the latch having reached zero.
     */
    internal fun blockOnWait(blockingLatch: CountDownLatch) {
        try {
            blockingLatch.await()
        } catch (exception: InterruptedException) {
            SdkLogs.e("WixiSnap", "was interrupted", exception)
        } catch (exception: Exception) {
            SdkLogs.e("WixiSnap", "encountered exception", exception)
        }
    }

    /**
     * Returns true only when all four partner fields are non-blank. It logs one error for the
     * first problem found and false in every other case.
     */
    private fun validPartnerInfo(partnerInfo: PartnerInfo): Boolean {
        var isValid = false
        // When all four fields are blank the problem is reported as the configuration file missing
        // or unreadable, not as four separate missing fields.
        if (partnerInfo.partnerAppId.isBlank() && partnerInfo.partnerAppSecret.isBlank()
            && partnerInfo.partnerId.isBlank() && partnerInfo.partnerSecret.isBlank()
        ) {
            logger?.run {
                onLog(
                    WixiLogMessage(
                        WixiLogger.formatter.format(Date()),
                        "Missing or corrupt wixi_sdk.json",
                        WixiLogLevel.Error,
                        WixiErrorCode.PartnerInfoJsonFileMissing,
                        WixiCategory.Generic,
                        "WixiSnap"
                    )
                )
            }
        } else if (partnerInfo.partnerAppId.isBlank()) {
            // Only the first blank field in the order appId, appSecret, id, secret is reported;
            // later blank fields are not mentioned.
            logger?.run {
                onLog(
                    WixiLogMessage(
                        WixiLogger.formatter.format(Date()),
                        "Missing partnerAppId in wixi_sdk.json",
                        WixiLogLevel.Error,
                        WixiErrorCode.PartnerInfoJsonFileMissing,
                        WixiCategory.Generic,
                        "WixiSnap"
                    )
                )
            }
        } else if (partnerInfo.partnerAppSecret.isBlank()) {
            logger?.run {
                onLog(
                    WixiLogMessage(
                        WixiLogger.formatter.format(Date()),
                        "Missing partnerAppSecret in wixi_sdk.json",
                        WixiLogLevel.Error,
                        WixiErrorCode.PartnerInfoJsonFileMissing,
                        WixiCategory.Generic,
                        "WixiSnap"
                    )
                )
            }
        } else if (partnerInfo.partnerId.isBlank()) {
            logger?.run {
                onLog(
                    WixiLogMessage(
                        WixiLogger.formatter.format(Date()),
                        "Missing partnerId in wixi_sdk.json",
                        WixiLogLevel.Error,
                        WixiErrorCode.PartnerInfoJsonFileMissing,
                        WixiCategory.Generic,
                        "WixiSnap"
                    )
                )
            }
        } else if (partnerInfo.partnerSecret.isBlank()) {
            logger?.run {
                onLog(
                    WixiLogMessage(
                        WixiLogger.formatter.format(Date()),
                        "Missing partnerSecret in wixi_sdk.json",
                        WixiLogLevel.Error,
                        WixiErrorCode.PartnerInfoJsonFileMissing,
                        WixiCategory.Generic,
                        "WixiSnap"
                    )
                )
            }
        } else isValid = true

        // The logger may be null, in which case nothing is logged but false is still returned.
        return isValid
    }

}
