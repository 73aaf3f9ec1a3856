/*
 * Stand-in for the meeting relay server that Hop talks to: the JDK's HTTP server on 127.0.0.1 at a
 * free port. Rooms live in memory. GET /health answers 200; POST /api/rooms {"title"} makes a room
 * with a new id; POST /api/rooms/{id}/close marks it closed and returns it; an unknown id is 404.
 * With an admin key set, an /api request without that X-Admin-Key is refused (401).
 */
package com.tcc.browser.thaythe

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class MayChuHop(private val khoa: String = "") {
    private val phong = ConcurrentHashMap<String, JSONObject>()
    private val may = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Address of the running relay, as http://127.0.0.1:port. */
    val goc: String get() = "http://127.0.0.1:${may.address.port}"

    init {
        may.createContext("/") { x -> x.use { traLoi(it) } }
        may.start()
    }

    fun dung() = may.stop(0)

    private fun traLoi(x: HttpExchange) {
        val duong = x.requestURI.path.trimEnd('/')
        if (duong == "/health") return gui(x, 200, JSONObject().put("ok", true))
        if (khoa.isNotEmpty() && x.requestHeaders.getFirst("X-Admin-Key") != khoa)
            return gui(x, 401, JSONObject().put("error", "unauthorized"))
        if (x.requestMethod != "POST") return gui(x, 405, JSONObject().put("error", "method"))
        if (duong == "/api/rooms") {
            val than = runCatching { JSONObject(x.requestBody.bufferedReader().readText()) }.getOrNull() ?: JSONObject()
            val id = UUID.randomUUID().toString().take(8)
            val p = JSONObject().put("id", id).put("title", than.optString("title")).put("closed", false)
            phong[id] = p
            return gui(x, 201, p)
        }
        val m = Regex("/api/rooms/([^/]+)/close").matchEntire(duong)
        val p = m?.let { phong[it.groupValues[1]] } ?: return gui(x, 404, JSONObject().put("error", "not found"))
        synchronized(p) { p.put("closed", true) }
        gui(x, 200, p)
    }

    private fun gui(x: HttpExchange, ma: Int, o: JSONObject) {
        val b = o.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(ma, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }
}
