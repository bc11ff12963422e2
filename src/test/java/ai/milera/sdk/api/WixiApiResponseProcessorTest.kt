/*
 * Checks WixiApiResponseProcessor against a local JDK HTTP server on a free loopback port, with
 * Retrofit pointed at it. The server records each request's path and query and answers with the
 * status and body the test last set. The onError callback records each failed response's code and
 * error body. The helpers build the insights shape: a resources array of items whose itemJson
 * holds the item as a JSON string. The tests check which items are kept, which URL each call
 * builds from the session ids, and that failures return null and reach onError.
 */
package ai.milera.sdk.api

import ai.milera.sdk.wixicore.WixiCategory
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WixiApiResponseProcessorTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var api: WixiApi
    private val session = WixiSessionManager(PartnerInfo("a", "s", "p", "ps", "pl"))
    private val paths = mutableListOf<String>()
    private val errors = mutableListOf<String>()
    private val onError: (Response<*>, WixiCategory) -> Unit = { r, _ -> errors += "${r.code()} ${r.errorBody()?.string()}" }
    private var status = 200
    private var body = ""

    @Before
    fun setUp() {
        server.createContext("/") { ex ->
            paths += "${ex.requestURI.path}?${ex.requestURI.query}"
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        api = Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(WixiApi::class.java)
    }

    @After
    fun tearDown() = server.stop(0)

    private fun item(type: String, json: String) = """{"itemKey":{"itemType":"$type"},"itemJson":${Gson().toJson(json)}}"""

    private fun resources(vararg items: String) = """{"resources":[${items.joinToString(",")}]}"""

    @Test
    fun devicesKeepParsedDeviceItemsAndReportDirectives() {
        val seen = mutableListOf<Pair<String, List<DeviceInspectDirective>>>()
        val devices = { WixiApiResponseProcessor.processDevices(session, api, onError) { id, d -> seen += id to d } }
        // With no discover id set, processDevices returns null without sending any request.
        assertNull(devices())
        assertEquals(emptyList<String>(), paths)

        session.discoverId = "x1"
        // The array-valued Device item and the Tip item are dropped; the two object Device items
        // are kept in order.
        body = resources(
            item("Device", """{"id":"d1","inspectDirectives":[{"ip":"127.0.0.9","port":80,"path":"/"}]}"""),
            item("Device", "[1]"),
            item("Tip", """{"id":"t1"}"""),
            item("Device", """{"id":"d2","inspectDirectives":[]}"""))
        assertEquals(listOf("d1", "d2"), devices()?.map { it.id })
        // The directive callback runs once per kept device, including one with an empty directive
        // list.
        assertEquals(listOf("d1" to listOf(DeviceInspectDirective("127.0.0.9", 80, "/")), "d2" to emptyList()), seen)
        // One request goes to the insights path for the discover id, filtered to Device items.
        assertEquals(listOf("/insights/x1?itemType=Device"), paths)

        status = 500
        body = "boom"
        // A 500 response gives null and exactly one onError call with its code and body.
        assertNull(devices())
        assertEquals(listOf("500 boom"), errors)
    }

    @Test
    fun tipsHealthAndGeoIpUseTheirKeysAndUnwrap() {
        session.healthId = "h1"
        body = resources(item("Health", """{"id":"h1","score":7}"""), item("Tip", """{"id":"t1"}"""))
        val tips = { WixiApiResponseProcessor.processTips(session, api, onError)?.map { it.id } }
        assertEquals(listOf("t1"), tips())
        session.advancedDiscoveryId = "a"
        // Tips keys are the health id, a colon, then the discover id if set, else the advanced
        // discovery id: here h1:, h1:a, then h1:d.
        tips()
        session.discoverId = "d"
        tips()
        // Health is requested by the health id alone, and only the Health item of the shared
        // response is kept.
        assertEquals(listOf(7), WixiApiResponseProcessor.processHealth(session, api, onError)?.map { it.score })

        body = """{"response":{"venueId":"v","ip":"1.2.3.4"}}"""
        // The resolver is passed as the dnsResolver query parameter, and the response object is
        // unwrapped.
        assertEquals(GeoIpResponse("v", "1.2.3.4"), WixiApiResponseProcessor.processGeoIp(session, api, "9.9.9.9", onError))
        assertEquals(listOf("/insights/h1:?itemType=Tip", "/insights/h1:a?itemType=Tip", "/insights/h1:d?itemType=Tip",
            "/insights/h1?itemType=Health", "/geoip?dnsResolver=9.9.9.9"), paths)
        // All of these calls succeed, so onError is never called.
        assertEquals(emptyList<String>(), errors)
    }
}
