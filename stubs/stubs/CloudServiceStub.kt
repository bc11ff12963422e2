/*
 * Stand-in for the SDK's cloud service, on loopback: the endpoints WixiApi declares. It accepts
 * the one partner it is started with, issues tokens and ids, and computes every answer (gateway
 * identity, devices with their inspect directives, health, tips, venue) from what it is sent.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudServiceStub(port: Int, private val partner: Map<String, String>) : AutoCloseable {

    class Session(val type: String) {
        val devices = CopyOnWriteArrayList<JsonObject>()
        val routerValues = ConcurrentHashMap<String, String>()
        var health: JsonObject? = null
        var completed: Boolean? = null
    }

    val enrollments = CopyOnWriteArrayList<JsonObject>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == listOf("enroll")) {
            val request = JsonParser.parseString(body).asJsonObject
            enrollments.add(request)
            if (partner.any { (field, value) -> request.get(field)?.asString != value }) {
                return send(exchange, 401, error("unknown partner"))
            }
            val token = UUID.randomUUID().toString()
            tokens.add(token)
            return send(exchange, 200, obj("jwtToken" to token, "goId" to "go-" + digest(request.get("partnerAppId").asString + token)))
        }
        if (exchange.requestHeaders.getFirst("Authorization").orEmpty() !in tokens) {
            return send(exchange, 401, error("invalid token"))
        }
        val session = path.getOrNull(1)?.let { sessions[it] }
        when ("${exchange.requestMethod} ${path.firstOrNull()}") {
            "POST sessions" -> {
                val type = JsonParser.parseString(body).asJsonObject.get("type").asString
                val id = "$type-${sessions.size + 1}"
                sessions[id] = Session(type)
                send(exchange, 200, obj("id" to id))
            }
            "DELETE sessions" -> {
                session ?: return send(exchange, 404, error("no session"))
                session.completed = query["completed"].toBoolean()
                send(exchange, 200, null)
            }
            "POST discovery" -> {
                session ?: return send(exchange, 404, error("no session"))
                val request = JsonParser.parseString(body).asJsonObject
                send(exchange, 200, if (path[2] == "ROUTER") router(session, request) else inspection(session, request))
            }
            "POST health" -> {
                session ?: return send(exchange, 404, error("no session"))
                session.health = JsonParser.parseString(body).asJsonObject
                send(exchange, 200, null)
            }
            "GET insights" -> insights(exchange, path[1], query["itemType"])
            "GET geoip" -> {
                val resolver = query["dnsResolver"] ?: return send(exchange, 400, error("no dnsResolver"))
                send(exchange, 200, JsonObject().apply { add("response", obj("venueId" to "venue-" + digest(resolver), "ip" to resolver)) })
            }
            "GET speedtest" -> {
                val bytes = query["bytes"]?.toIntOrNull() ?: return send(exchange, 400, error("no bytes"))
                exchange.sendResponseHeaders(200, bytes.toLong())
                exchange.responseBody.write(ByteArray(bytes))
            }
            else -> send(exchange, 404, error("no such endpoint"))
        }
    }

    /** Names the gateway from its home page's title, or records the values read from its pages. */
    private fun router(session: Session, request: JsonObject): JsonObject {
        val ip = request.get("ip").asString
        val data = request.get("data").asString
        if (request.get("make")?.isJsonNull != false) {
            val title = title(data) ?: return JsonObject()
            val make = title.substringBefore(' ')
            val model = title.substringAfter(' ', "")
            session.devices.add(obj("id" to "device-$ip", "ip" to ip, "make" to make, "model" to model))
            return obj("make" to make, "model" to model)
        }
        val values = JsonParser.parseString(data).asJsonObject
        values.entrySet().forEach { (name, value) -> session.routerValues[name] = value.asString }
        values.get("attached_devices")?.asString?.split('|')?.filter { it.isNotBlank() }?.forEach { row ->
            val (name, deviceIp, mac) = row.split(',')
            if (session.devices.none { it.get("ip").asString == deviceIp }) {
                session.devices.add(obj("id" to "device-$deviceIp", "name" to name, "ip" to deviceIp, "mac" to mac))
            }
        }
        return obj("make" to request.get("make").asString, "model" to request.get("model").asString)
    }

    /** Marks the device inspected and names it after the title of the page it served. */
    private fun inspection(session: Session, request: JsonObject): JsonObject {
        val device = session.devices.firstOrNull { it.get("id").asString == request.get("deviceId").asString } ?: return JsonObject()
        device.addProperty("inspected", true)
        request.get("data")?.takeUnless { it.isJsonNull }?.let { title(it.asString) }?.let { device.addProperty("name", it) }
        return JsonObject()
    }

    private fun insights(exchange: HttpExchange, id: String, itemType: String?) {
        val items: List<JsonObject> = when (itemType) {
            "Device" -> (sessions[id] ?: return send(exchange, 404, error("no session"))).devices.map { device ->
                val directives = JsonArray()
                if (device.get("inspected") == null) directives.add(obj("ip" to device.get("ip").asString, "port" to 80, "path" to "/"))
                device.deepCopy().apply { remove("inspected"); add("inspectDirectives", directives) }
            }
            "Health" -> listOfNotNull(sessions[id]?.health?.let { health(id, it) })
            "Tip" -> tips(sessions[id.substringBefore(':')], sessions[id.substringAfter(':')])
            else -> return send(exchange, 400, error("unknown itemType"))
        }
        val resources = JsonArray()
        items.forEach { item ->
            resources.add(JsonObject().apply { add("itemKey", obj("itemType" to itemType!!)); addProperty("itemJson", gson.toJson(item)) })
        }
        send(exchange, 200, JsonObject().apply { add("resources", resources) })
    }

    private fun health(id: String, data: JsonObject): JsonObject {
        val speed = data.get("downloadSpeedMbps")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
        val score = (speed / GOOD_SPEED_MBPS * 100).toInt().coerceIn(0, 100)
        return obj("id" to "health-$id", "score" to score, "downloadSpeedMbps" to speed,
            "venueId" to data.get("venueId")?.takeUnless { it.isJsonNull }?.asString,
            "summary" to if (score >= 100) "good" else "slow")
    }

    private fun tips(health: Session?, discovery: Session?): List<JsonObject> {
        val tips = mutableListOf<JsonObject>()
        health?.health?.let { health("", it) }?.takeIf { it.get("score").asInt < 100 }?.let {
            tips.add(obj("id" to "tip-speed", "title" to "Slow download", "description" to "Measured ${it.get("downloadSpeedMbps")} Mbps"))
        }
        discovery?.devices?.takeIf { it.isNotEmpty() }?.let {
            tips.add(obj("id" to "tip-devices", "title" to "${it.size} devices", "description" to "${it.size} devices found on the home network"))
        }
        discovery?.routerValues?.get("firmware")?.let {
            tips.add(obj("id" to "tip-firmware", "title" to "Router firmware $it", "description" to "Keep the router's firmware $it up to date"))
        }
        return tips
    }

    private fun title(page: String): String? = Regex("<title>(.*?)</title>").find(page)?.groupValues?.get(1)

    private fun digest(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(6).joinToString("") { "%02x".format(it) }

    private fun error(message: String) = obj("error" to message)

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply { fields.forEach { (name, value) -> add(name, gson.toJsonTree(value)) } }

    private fun send(exchange: HttpExchange, code: Int, body: JsonObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private companion object {
        const val GOOD_SPEED_MBPS = 100.0
    }
}
