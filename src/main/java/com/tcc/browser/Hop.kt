/*
 * Wraps the relay's HTTP endpoints. sendRequest opens a connection to the base address plus a
 * path, adds the admin key header only when the key is non-empty, writes an optional JSON body,
 * and parses a 2xx reply as a JSONObject. Any other status or any thrown error, including
 * unparsable JSON, gives null. song probes /health on its own connection with shorter read
 * timeouts. taoPhong and dongPhong are thin calls through sendRequest.
 */
package com.tcc.browser

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Gọi các API REST của relay.
 * Lỗi mạng hoặc mã trả về không thành công cho kết quả null.
 */
class Hop(private val goc: String, private val khoa: String) {

    private fun sendRequest(cach: String, duong: String, than: JSONObject?): JSONObject? {
        return try {
            val ket = URL(goc.trimEnd(*charArrayOf()) + duong).openConnection() as HttpURLConnection
            ket.requestMethod = cach
            ket.connectTimeout = 4000
            ket.readTimeout = 8000
            if (khoa.isNotEmpty()) ket.setRequestProperty("X-Admin-Key", khoa)
            if (than != null) {
                ket.doOutput = true
                ket.setRequestProperty("Content-Type", "application/json")
                ket.outputStream.use { it.write(than.toString().toByteArray()) }
            }
            val ma = ket.responseCode
            // On a non-2xx status the error stream is read to the end, but its text is dropped.
            // errorStream can be null, so the safe-call chain leaves mo null in that case.
            val mo = (if (ma in 200..299) ket.inputStream else ket.errorStream)?.bufferedReader()?.use { it.readText() }
            ket.disconnect()
            // A 2xx reply with an empty or non-object body makes the JSONObject constructor throw,
            // so the catch below returns null.
            if (ma in 200..299) JSONObject(mo ?: "") else null
        } catch (e: Throwable) { null }
    }

    /** relay có đang sống không. */
    fun song(): Boolean? {
        // The result has three states: true for a 2xx reply, false for any other reply, and null
        // when no reply is obtained.
        return try {
            val ket = URL(goc.trimEnd(*charArrayOf()) + "/health").openConnection() as HttpURLConnection
            ket.connectTimeout = 4000; ket.readTimeout = 4000
            val ma = ket.responseCode
            ket.disconnect()
            ma in 200..299
        } catch (e: Throwable) { null }
    }

    /**
     * Sends the body {"title": ten}; the parsed reply is passed back unchanged.
     */
    fun taoPhong(ten: String): JSONObject? =
        sendRequest("POST", "/api/rooms", JSONObject().put("title", ten))

    fun dongPhong(id: String): JSONObject? =
        sendRequest("POST", "/api/rooms/$id/close", null)

    /** link cho khách xem phòng. */
    fun linkKhach(phong: String, khoaB64: String): String =
        goc.trimEnd(*charArrayOf()) + "" + URLEncoder.encode(phong, "UTF-8") + "" + khoaB64
}
