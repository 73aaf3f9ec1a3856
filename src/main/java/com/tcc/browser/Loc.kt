package com.tcc.browser

/** Động cơ chặn: thư viện gốc nạp qua JNI. */
object Loc {
    /** Trỏ vào đối tượng bộ chặn bên thư viện gốc. 0 = chưa dựng. @Volatile: nhiều luồng thấy cùng 1 tay cầm. */
    @Volatile
    private var conTro: Long = 0L

    init { System.loadLibrary("tccb_loc") }   // Tên thư viện gốc bỏ tiền tố "lib" và đuôi ".so"

    private external fun nativeNew(luat: String): Long
    private external fun nativeCheck(conTro: Long, diaChi: String, nguon: String, loai: String): Boolean
    private external fun nativeFree(conTro: Long)

    /** Dựng lại bộ chặn từ chuỗi luật. Trả thời gian dựng (mili-giây). */
    fun dung(luat: String): Long {
        val t0 = System.currentTimeMillis()
        // A zero handle keeps sanSang false, and chan then blocks nothing. A blocker built before
        // is freed once the new one is in place.
        val cu = conTro
        conTro = nativeNew(luat)
        if (cu != 0L) nativeFree(cu)
        return System.currentTimeMillis() - t0
    }

    /** Đã dựng xong chưa (có bộ luật trong tay). */
    fun sanSang(): Boolean = conTro != 0L

    /** Có nên chặn một yêu cầu không. */
    fun chan(diaChi: String, nguon: String, loai: String): Boolean =
        conTro != 0L && nativeCheck(conTro, diaChi, nguon, loai)

    fun giaiPhong() {
        // Resetting to 0 stops chan from using the freed handle and makes repeated calls harmless.
        if (conTro != 0L) { nativeFree(conTro); conTro = 0L }
    }
}
