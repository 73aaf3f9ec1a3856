/*
 * Persists browser data as JSON strings in one SharedPreferences file. Bookmarks and history are
 * arrays of {url, ten, luc}, open tabs are a string array, and granted permissions are an object
 * mapping each host to an array of types. Every change reads the whole list, edits it and writes
 * it back with apply. When rieng is true, bookmark, history and tab writes are skipped, bookmark
 * and history reads return empty, and permissions live only in the in-memory map quyenRieng.
 * xoaLichSu and the plain preferences still write in that mode.
 */
package com.tcc.browser

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lưu trên máy: trang chủ, bookmark, lịch sử, thẻ đang mở,
 * và quyền đã cấp cho từng site.
 */
class Kho(ctx: Context, private val rieng: Boolean = false) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
    private val quyenRieng: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * Malformed JSON, or any host whose value is not an array, makes the whole map come back
     * empty.
     */
    fun quyenDaCap(): Map<String, Set<String>> = try {
        val obj = JSONObject(prefs.getString("quyen", "{}"))
        obj.keys().asSequence().associateWith { key ->
            val arr = obj.getJSONArray(key)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }
    } catch (e: Throwable) { emptyMap() }

    /**
     * luc holds epoch milliseconds from System.currentTimeMillis.
     */
    data class Muc(val url: String, val ten: String, val luc: Long)

    // ==================== BOOKMARK ====================
    fun dauTrang(): List<Muc> = if (rieng) emptyList() else doc("dauTrang")
    fun themDauTrang(url: String, ten: String) {
        if (rieng || !luuDuoc(url)) return
        val ds = dauTrang().toMutableList()
        /**
         * A URL that is already bookmarked is left at its old position with its old title.
         */
        if (ds.any { it.url == url }) return
        ds.add(0, Muc(url, ten, System.currentTimeMillis()))
        ghi("dauTrang", ds)
    }
    fun boDauTrang(url: String) { if (!rieng) ghi("dauTrang", dauTrang().filter { it.url != url }) }
    fun coDauTrang(url: String) = dauTrang().any { it.url == url }

    // ==================== LỊCH SỬ ====================
    fun lichSu(): List<Muc> = if (rieng) emptyList() else doc("lichSu")
    fun themLichSu(url: String, ten: String) {
        if (rieng || !luuDuoc(url)) return
        val ds = lichSu().toMutableList()
        // For example, revisiting a URL stored at index 7 removes it there and re-adds it at index
        // 0 with the new title and time.
        ds.removeAll { it.url == url }   // đẩy lên đầu nếu đã ghé
        ds.add(0, Muc(url, ten, System.currentTimeMillis()))
        // Only the newest 500 entries are kept.
        ghi("lichSu", ds.take(500))
    }
    /**
     * This has no rieng check, so it clears the stored history even in private mode.
     */
    fun xoaLichSu() = ghi("lichSu", emptyList())

    // ==================== THẺ ĐANG MỞ ====================
    var theDangMo: List<String>
        get() = try {
            // This getter has no rieng check, so it returns the stored tabs in either mode.
            val arr = JSONArray(prefs.getString("the", "[]"))
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Throwable) { emptyList() }
        set(v) {
            if (rieng) return
            val arr = JSONArray()
            // Only the first 30 tabs are saved.
            v.take(30).forEach { arr.put(it) }
            prefs.edit().putString("the", arr.toString()).apply()
        }

    /**
     * The stored index is not checked against the size of theDangMo.
     */
    var theDangXem: Int
        get() = prefs.getInt("theDangXem", 0)
        set(v) {
            if (rieng) return
            prefs.edit().putInt("theDangXem", v).apply()
        }

    // ==================== QUYỀN TOÀN CỤC ====================
    fun coQuyen(host: String, loai: String): Boolean =
        if (rieng) quyenRieng[host]?.contains(loai) == true
        else quyenDaCap()[host]?.contains(loai) == true
    fun capQuyen(host: String, loai: String) {
        if (rieng) { quyenRieng.getOrPut(host) { mutableSetOf() }.add(loai); return }
        val ds = quyenDaCap().toMutableMap()
        val tap = ds[host] ?: emptySet()
        // Set addition makes a repeated grant a no-op.
        ds[host] = tap + loai
        ghiQuyen(ds)
    }
    fun thuHoiQuyen(host: String, loai: String? = null) {
        if (rieng) { if (loai == null) quyenRieng.remove(host) else quyenRieng[host]?.remove(loai); return }
        val ds = quyenDaCap().toMutableMap()
        if (loai == null) ds.remove(host)
        else { val tap = (ds[host] ?: emptySet()) - loai; if (tap.isEmpty()) ds.remove(host) else ds[host] = tap }
        ghiQuyen(ds)
    }
    fun thuHoiHetQuyen() {
        if (rieng) { quyenRieng.clear(); return }
        // With the key removed, quyenDaCap falls back to "{}" and returns an empty map.
        prefs.edit().remove("quyen").apply()
    }
    private fun ghiQuyen(m: Map<String, Set<String>>) {
        val obj = JSONObject()
        for ((k, v) in m) { val arr = JSONArray(); v.forEach { arr.put(it) }; obj.put(k, arr) }
        prefs.edit().putString("quyen", obj.toString()).apply()
    }

    // ==================== PREF KHÁC ====================
    var chanQuangCao: Boolean
        get() = prefs.getBoolean("chanQuangCao", true)
        set(v) { prefs.edit().putBoolean("chanQuangCao", v).apply() }
    var ngonNgu: String
        get() = prefs.getString("ngonNgu", "") ?: ""
        set(v) { prefs.edit().putString("ngonNgu", v).apply() }
    var trangChu: String
        get() = prefs.getString("trangChu", TRANG_CHU_MAC_DINH) ?: ""
        set(v) { prefs.edit().putString("trangChu", v).apply() }

    // ==================== HELPER ====================
    private fun doc(key: String): List<Muc> = try {
        val arr = JSONArray(prefs.getString(key, "[]"))
        (0 until arr.length()).map { val o = arr.getJSONObject(it); Muc(o.getString("url"), o.optString("ten"), o.optLong("luc")) }
    } catch (e: Throwable) { emptyList() }
    private fun ghi(key: String, ds: List<Muc>) {
        val arr = JSONArray()
        ds.forEach { arr.put(JSONObject().put("url", it.url).put("ten", it.ten).put("luc", it.luc)) }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    companion object {
        const val TRANG_CHU_MAC_DINH = "https://network3.example/quick-actions"
        const val TIM_KIEM = "https://www.google.com/search?q="
        /**
         * Case-insensitive substring match on url or title; for example "tin" matches a url
         * containing "/Tin-tuc". A blank query returns the list unchanged.
         */
        fun loc(ds: List<Muc>, chu: String): List<Muc> =
            if (chu.trim().isEmpty()) ds else ds.filter { it.url.lowercase().contains(chu.trim().lowercase()) || it.ten.lowercase().contains(chu.trim().lowercase()) }
        /**
         * Guards themDauTrang and themLichSu against blank, about: and data: URLs.
         */
        fun luuDuoc(url: String): Boolean =
            !url.isBlank() && !url.startsWith("about:") && !url.startsWith("data:")
    }
}
