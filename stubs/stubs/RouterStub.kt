/*
 * Stand-in for the home router, on a loopback address, port 80: the pages the SDK's router configs
 * for the TP-Link TL-WR841N describe (home page, status values, login, attached devices), each
 * written from the router's own state.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RouterStub(
    address: String,
    private val username: String,
    private val password: String,
    private val attachedDevices: List<Triple<String, String, String>>,
    private val firmware: String = "3.16.9"
) : AutoCloseable {

    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val startedAt = System.currentTimeMillis()
    private val server = HttpServer.create(InetSocketAddress(address, 80), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val loggedIn = exchange.requestHeaders.getFirst("Cookie")?.substringAfter("session=").orEmpty() in sessions
        when (exchange.requestURI.path) {
            "/" -> send(exchange, 200, "<html><head><title>TP-Link TL-WR841N</title></head><body>Router</body></html>")
            "/status.htm" -> send(exchange, 200,
                "<script>var firmware = '$firmware';\nvar uptime = '${(System.currentTimeMillis() - startedAt) / 1000}';</script>")
            "/login.cgi" -> {
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                if (exchange.requestMethod == "POST" && form["username"] == username && form["password"] == password) {
                    val session = UUID.randomUUID().toString()
                    sessions.add(session)
                    exchange.responseHeaders.add("Set-Cookie", "session=$session; HttpOnly")
                    send(exchange, 200, "ok")
                } else {
                    send(exchange, 401, "login failed")
                }
            }
            "/attached.htm" -> if (loggedIn) {
                send(exchange, 200, "<script>var attached_devices = '${attachedDevices.joinToString("|") { "${it.first},${it.second},${it.third}" }}';</script>")
            } else {
                send(exchange, 401, "login required")
            }
            else -> send(exchange, 404, "not found")
        }
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
