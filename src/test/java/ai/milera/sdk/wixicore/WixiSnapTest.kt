package ai.milera.sdk.wixicore

import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.wixicore.WixiCore.WixiEnrollmentStatus
import ai.milera.sdk.wixicore.WixiDiscovery.WixiDiscoveryStatus
import ai.milera.sdk.wixicore.WixiHealthCheck.WixiHealthCheckStatus
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CloudServiceStub
import stubs.HomeNetwork
import stubs.RouterStub
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WixiSnapTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudServiceStub
    private lateinit var router: RouterStub

    /** What each callback of one snap received. */
    private class Recorder : WixiCore.EnrollmentCompleteCallbackWithStatus, WixiDiscovery.DiscoveryCallback,
        WixiHealthCheck.HealthCallback, WixiHealthCheck.WixiVenueIdCallback, NetworkSpeedCheckListener,
        WixiGatewayInteraction.LoginToRouterCompletedCallback, WixiLogCallback, WixiSnapCompletionCallback {
        var enrollment: WixiEnrollmentStatus? = null
        /**
         * Copy-on-write lists let callbacks append while the test thread reads or iterates them.
         */
        val statuses = CopyOnWriteArrayList<WixiDiscoveryStatus>()
        var gateways: List<WixiGateway>? = null
        var devices: List<WixiDevice>? = null
        var tips: List<WixiTip>? = null
        var venueId: String? = null
        var speed: Double? = null
        var health: Triple<WixiHealthCheckStatus, WixiHealthItem?, List<WixiTip>?>? = null
        var login: Boolean? = null
        val logs = CopyOnWriteArrayList<WixiLogMessage>()
        /**
         * The five onSnapCompletion arguments in order, so tests read the discovery status at
         * index 0, the health status at 1, goId at 2, the discovery id at 3 and the health id at
         * 4.
         */
        var completion: List<Any>? = null
        /**
         * Runs after each device list arrives; tests use it to cancel or change the snap while
         * discovery is still running.
         */
        var onDevices: () -> Unit = {}

        override fun onEnrollmentComplete(enrollmentStatus: WixiEnrollmentStatus) { enrollment = enrollmentStatus }
        override fun onDeviceDiscovery(wixiDeviceList: ArrayList<WixiDevice>?) { devices = wixiDeviceList; onDevices() }
        override fun onGatewayDiscovery(wixiGatewayList: ArrayList<WixiGateway>?) { gateways = wixiGatewayList }
        override fun onTipFetchCompletion(wixiTipsList: ArrayList<WixiTip>?) { tips = wixiTipsList }
        override fun onDiscoveryStatusChange(wixiDiscoveryStatus: WixiDiscoveryStatus) { statuses.add(wixiDiscoveryStatus) }
        override fun onFetch(healthCheckStatus: WixiHealthCheckStatus, wixiHealthItem: WixiHealthItem?, wixiTipsList: ArrayList<WixiTip>?) {
            health = Triple(healthCheckStatus, wixiHealthItem, wixiTipsList)
        }
        override fun onVenueId(venueId: String) { this.venueId = venueId }
        override fun onNetworkSpeedCheck(downloadSpeedMbps: Double) { speed = downloadSpeedMbps }
        override fun onLoginCompleted(successful: Boolean, updatedWixiGateway: WixiGateway?) { login = successful }
        override fun onLog(wixiLogMessage: WixiLogMessage) { logs.add(wixiLogMessage) }
        override fun onSnapCompletion(discoveryStatus: WixiDiscoveryStatus, healthCheckStatus: WixiHealthCheckStatus,
                                      goId: String, discoveryId: String, healthCheckId: String) {
            completion = listOf(discoveryStatus, healthCheckStatus, goId, discoveryId, healthCheckId)
        }
    }

    @Before
    fun start() {
        cloud = CloudServiceStub(47811, PARTNER)
        // The advanced discovery test logs in with these credentials and expects the laptop from
        // this list to appear.
        router = RouterStub("127.0.0.2", "admin", "secret", listOf(Triple("laptop", "127.0.0.3", "02:00:00:00:00:03")))
        HomeNetwork.connect(context, "127.0.0.2")
    }

    @After
    fun stop() {
        cloud.close()
        router.close()
    }

    /**
     * Registers the one recorder for every callback, logging at Debug; appContext lets a test swap
     * in a context with other assets.
     */
    private fun builder(recorder: Recorder, vararg scope: WixiScope, appContext: Context = context) =
        WixiSnap.Builder(appContext).withScope(scope.toSet()).withEnrollment(recorder).withDiscovery(recorder)
            .withHealth(recorder, recorder).withSpeedCheck(recorder).withLog(WixiLogLevel.Debug, recorder)

    private fun snap(builder: WixiSnap.Builder, recorder: Recorder): Recorder {
        builder.build().snap(recorder)
        idleUntil { recorder.completion != null }
        return recorder
    }

    /**
     * Polls for up to 60 seconds, idling the main looper every 50 ms so callbacks posted to it
     * run, then fails with "timed out" if the condition still does not hold.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("timed out", condition())
    }

    @Test
    fun enrollmentGivesTheIssuedGoIdAndABlankPartnerFieldStopsTheSnap() {
        val recorder = Recorder().also { snap(builder(it, WixiScope.Health), it) }
        assertEquals(WixiEnrollmentStatus.SUCCESS, recorder.enrollment)
        // The stub records every enrollment request, accepted or not, so the partnerId that was
        // sent is read back from it.
        assertEquals("example-partner", cloud.enrollments.single().get("partnerId").asString)
        assertTrue((recorder.completion!![2] as String).startsWith("go-"))

        // The mocked assets give a wixi_sdk.json with a blank partnerId, served through a context
        // that returns itself as application context, so the mocked assets stay in use.
        val assets = mock(AssetManager::class.java)
        `when`(assets.open("wixi_sdk.json")).thenReturn(
            """{"partnerAppId":"a","partnerAppSecret":"b","partnerId":"","partnerSecret":"d","serviceUrl":"http://127.0.0.1:47811/"}""".byteInputStream())
        val noPartner = object : ContextWrapper(context) {
            override fun getApplicationContext() = this
            override fun getAssets() = assets
        }
        val blank = Recorder()
        builder(blank, WixiScope.Health, appContext = noPartner).build().snap(blank)
        // One looper pass is enough because the snap is expected to stop before any request; the
        // enrollment count stays at the one from the first snap.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Missing partnerId in wixi_sdk.json", blank.logs.single().message)
        assertEquals(1, cloud.enrollments.size)
    }

    @Test
    fun discoveryReportsGatewayInspectedDevicesAndTips() {
        val recorder = Recorder().also { snap(builder(it, WixiScope.Discovery), it) }
        assertEquals(WixiDiscoveryStatus.RUNNING, recorder.statuses.first())
        // Make and model are the two halves of the router page title, which the cloud stub splits
        // at the first space.
        assertEquals(WixiGateway("127.0.0.2", "TP-Link", "TL-WR841N", true), recorder.gateways!!.single())
        // The gateway's name comes from the page its inspect directive fetched.
        assertEquals("TP-Link TL-WR841N", recorder.devices!!.single { it.ip == "127.0.0.2" }.name)
        // This tip appears only when the router values sent during discovery included a firmware
        // entry.
        assertTrue(recorder.tips!!.any { it.title == "Router firmware 3.16.9" })
        val discoveryId = recorder.completion!![3] as String
        assertEquals(listOf(WixiDiscoveryStatus.COMPLETED, WixiDiscoveryStatus.COMPLETED), listOf(recorder.statuses.last(), recorder.completion!![0]))
        // Discovery ends by closing its cloud session with completed=true.
        assertEquals(true, cloud.sessions[discoveryId]!!.completed)
    }

    @Test
    fun healthCheckReportsVenueSpeedAndTheComputedHealth() {
        val recorder = Recorder().also { snap(builder(it, WixiScope.Health), it) }
        val (status, item, _) = recorder.health!!
        assertEquals(WixiHealthCheckStatus.COMPLETED, status)
        // The measured speed must be positive, and the health item must carry that same speed and
        // the venue id reported through onVenueId.
        assertTrue(recorder.speed!! > 0)
        assertEquals(recorder.speed, item!!.downloadSpeedMbps)
        assertEquals(recorder.venueId, item.venueId)
        val healthId = recorder.completion!![4] as String
        assertEquals("127.0.0.2", cloud.sessions[healthId]!!.health!!.get("dnsResolver").asString)
    }

    @Test
    fun advancedDiscoveryAddsTheRoutersAttachedDevicesOnlyAfterALogin() {
        // With credentials given to the builder, login succeeds and the laptop from the router's
        // attached-device list shows up.
        val loggedIn = Recorder().also { snap(builder(it, WixiScope.Discovery).withAdvancedDiscovery("admin", "secret", it), it) }
        assertEquals(true, loggedIn.login)
        assertTrue(loggedIn.devices!!.any { it.name == "laptop" })

        val wrongPassword = Recorder()
        val snap = builder(wrongPassword, WixiScope.Discovery).build()
        // Here advanced discovery is turned on mid-run from the device list with a wrong password,
        // so login fails and the laptop stays absent.
        wrongPassword.onDevices = { snap.enableAdvancedDiscovery("admin", "wrong", wrongPassword) }
        snap.snap(wrongPassword)
        idleUntil { wrongPassword.completion != null }
        assertEquals(false, wrongPassword.login)
        assertTrue(wrongPassword.devices!!.none { it.name == "laptop" })
    }

    @Test
    fun cancelAbortsTheDiscoverySessionAndCompletesTheSnap() {
        val recorder = Recorder()
        val snap = builder(recorder, WixiScope.Discovery).build()
        // Cancelling from the device callback ends the snap with CANCELED and closes the cloud
        // session with completed=false.
        recorder.onDevices = { snap.cancel() }
        snap.snap(recorder)
        idleUntil { recorder.completion != null }
        assertEquals(WixiDiscoveryStatus.CANCELED, recorder.completion!![0])
        assertEquals(false, cloud.sessions[recorder.completion!![3]]!!.completed)

        // A second snap while discovery still runs cancels that discovery, even when the new run
        // is refused enrollment and so never reaches a discovery of its own.
        val partner = PARTNER.toMutableMap()
        cloud.close()
        cloud = CloudServiceStub(47811, partner)
        val again = Recorder()
        val snapTwice = builder(again, WixiScope.Discovery).build()
        // The hook empties itself so it fires only once, then makes the cloud reject the next
        // enrollment and starts a second snap on the same WixiSnap.
        again.onDevices = { again.onDevices = {}; partner["partnerSecret"] = "another-secret"; snapTwice.snap(again) }
        snapTwice.snap(again)
        // Waits for a terminal discovery status rather than for completion, and the last status
        // reported must be CANCELED.
        idleUntil { again.statuses.any { it.isTerminalState() } }
        assertEquals(WixiDiscoveryStatus.CANCELED, again.statuses.last())
    }

    @Test
    fun networkStatesAndAnEmptyScopeEndTheSnapWithTheirStatus() {
        // wifi = false gives NO_WIFI for enrollment, discovery and health alike; validated = false
        // below gives NO_INTERNET.
        HomeNetwork.connect(context, "127.0.0.2", wifi = false)
        val noWifi = Recorder().also { snap(builder(it, WixiScope.Discovery, WixiScope.Health), it) }
        assertEquals(listOf(WixiEnrollmentStatus.NO_WIFI, WixiDiscoveryStatus.NO_WIFI, WixiHealthCheckStatus.NO_WIFI),
            listOf(noWifi.enrollment) + noWifi.completion!!.take(2))

        HomeNetwork.connect(context, "127.0.0.2", validated = false)
        val noInternet = Recorder().also { snap(builder(it, WixiScope.Discovery, WixiScope.Health), it) }
        assertEquals(listOf(WixiEnrollmentStatus.NO_INTERNET, WixiDiscoveryStatus.NO_INTERNET, WixiHealthCheckStatus.NO_INTERNET),
            listOf(noInternet.enrollment) + noInternet.completion!!.take(2))

        val noScope = Recorder().also { snap(builder(it), it) }
        // An empty scope ends both parts with NO_SCOPE and leaves all three ids empty.
        assertEquals(listOf(WixiDiscoveryStatus.NO_SCOPE, WixiHealthCheckStatus.NO_SCOPE, "", "", ""), noScope.completion)
        // Checked after all three snaps, so none of the network failures nor the empty scope sent
        // an enrollment.
        assertTrue(cloud.enrollments.isEmpty())
    }

    @Test
    fun appPropertiesAreStoredAndSentAndASnapWithoutThemClearsThem() {
        val prefs = context.getSharedPreferences("app_properties_prefs", Context.MODE_PRIVATE)
        // withAppProperties stores the JSON in shared preferences at once, before build or snap.
        val withProperties = builder(Recorder(), WixiScope.Health).withAppProperties("{\"tier\":\"gold\"}")
        assertEquals("{\"tier\":\"gold\"}", prefs.getString("appProps", null))
        snap(withProperties, Recorder())
        assertEquals("{\"tier\":\"gold\"}", cloud.enrollments.last().get("appProperties").asString)

        // A builder without app properties removes the stored value, and the next enrollment
        // carries no appProperties field.
        snap(builder(Recorder(), WixiScope.Health), Recorder())
        assertNull(prefs.getString("appProps", null))
        assertTrue(cloud.enrollments.last().get("appProperties") == null)
    }

    @Test
    fun appendersGetTheCloudServicesErrorResponsesAtOrAboveTheirLevel() {
        cloud.close()
        // Same partner with a different secret, so the cloud answers /enroll with 401.
        cloud = CloudServiceStub(47811, PARTNER + ("partnerSecret" to "another-secret"))
        val atError = Recorder()
        // The recorder logs at Debug and atError at Error; each must receive exactly the one
        // error.
        val recorder = Recorder().also { snap(builder(it, WixiScope.Discovery).withLog(WixiLogLevel.Error, atError), it) }
        assertEquals(WixiEnrollmentStatus.FAILURE, recorder.enrollment)
        // A failed enrollment makes discovery end with NOT_ENROLLED.
        assertEquals(WixiDiscoveryStatus.NOT_ENROLLED, recorder.completion!![0])
        val error = recorder.logs.single()
        assertEquals(listOf(error), atError.logs)
        assertEquals(WixiErrorCode.ApiRequestFailure, error.errorCode)
        assertTrue(error.message, error.message.startsWith("POST /enroll failed: 401"))
    }

    private companion object {
        /** The partner of the host assets' wixi_sdk.json. */
        val PARTNER = mapOf("partnerAppId" to "example-app", "partnerAppSecret" to "example-app-secret",
            "partnerId" to "example-partner", "partnerSecret" to "example-partner-secret")
    }
}
