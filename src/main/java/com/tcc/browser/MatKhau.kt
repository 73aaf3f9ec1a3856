package com.tcc.browser

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import java.net.URI
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trình quản lý mật khẩu nhúng.
 *
 * Mật khẩu được mã hoá bằng khoá trong Android Keystore, khoá không rời khỏi thiết bị. Khoá mới cần
 * PIN/vân tay/mẫu hình của máy (xác thực lúc dùng) mới mở được.
 */
class MatKhau(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("tccb-mk", Context.MODE_PRIVATE)

    /**
     * The AndroidKeyStore must be loaded (with null) before any entry can be read.
     */
    private fun kho(): KeyStore? =
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }.getOrNull()

    /** Khoá CŨ — chỉ dùng để mở bản ghi đời cũ rồi chuyển sang khoá mới. */
    private fun khoaCu(): SecretKey? = runCatching {
        kho()?.getKey(KHOA_CU, null) as? SecretKey
    }.getOrNull()

    /**
     * Khoá MỚI — PHẢI xác thực (PIN/vân tay) trước khi dùng được; chưa có thì tạo.
     * Đây là khoá dùng để mã hoá mọi thứ lưu mới.
     */
    private fun khoa(): SecretKey? = runCatching {
        (kho()?.getKey(KHOA_MOI, null) as? SecretKey) ?: taoKhoa()
    }.getOrNull()

    /**
     * Tạo khoá xác thực. Thử StrongBox trước;
     * không được thì tạo lại không có StrongBox.
     */
    private fun taoKhoa(): SecretKey? {
        // Không tạo khoá mật khẩu khi máy chưa đặt khoá màn hình — sẽ không ai xác thực được.
        if (!Khoa.coKhoa(ctx)) return null
        // When StrongBox is unavailable, generation throws; generation is then retried without it.
        // Null means neither attempt worked.
        return runCatching { taoKhoaThu(true) }.getOrNull() ?: runCatching { taoKhoaThu(false) }.getOrNull()
    }

    private fun taoKhoaThu(strongBox: Boolean): SecretKey {
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KHOA_MOI,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            // 30 giây sau khi xác thực thì còn dùng được — xong là khoá tự “hết hạn”.
            .apply {
                // API 30+: chỉ rõ khoá xài bằng sinh trắc HOẶC mật khẩu máy (PIN) đều được.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        GIAY_HIEU_LUC,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(GIAY_HIEU_LUC)
                }
            }
            .apply {
                if (strongBox) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    /** Mô tả khoá mới (xác thực, số giây hiệu lực, mức phần cứng) — để dò lỗi. */
    fun moTaKhoa(): String = runCatching {
        val khoa = kho()?.getKey(KHOA_MOI, null) as? SecretKey ?: return "khong-co-khoa"
        val info = SecretKeyFactory.getInstance(khoa.algorithm, "AndroidKeyStore")
            .getKeySpec(khoa, KeyInfo::class.java) as KeyInfo
        @Suppress("DEPRECATION")
        val giay = runCatching { info.userAuthenticationValidityDurationSeconds }.getOrDefault(-99)
        val canXacThuc = info.isUserAuthenticationRequired
        val mucPhanCung = runCatching { info.securityLevel }.getOrDefault(-1)
        "doiXacThuc=$canXacThuc giay=$giay trongPhanCung=$mucPhanCung"
    }.getOrElse { "loi: $it" }

    /**
     * Xét khoá được không, và nếu không thì vì sao.
     */
    fun lyDo(): LyDo {
        if (!Khoa.coKhoa(ctx)) return LyDo.CHUA_DAT_KHOA_MAN_HINH
        val ks = kho() ?: return LyDo.KHONG_CO_KHO_KHOA
        val khoa = runCatching { ks.getKey(KHOA_MOI, null) as? SecretKey }.getOrNull()
        if (khoa != null) {
            // Khoá có sẵn — thử “mở cửa”. Nếu bị huỷ (đặt lại vân tay…) thì Cipher.init văng ngay.
            val thu = runCatching { Cipher.getInstance(THUAT).init(Cipher.ENCRYPT_MODE, khoa) }
            // Only permanent invalidation counts as a fault here. Any other init failure,
            // including the UserNotAuthenticatedException expected when no one has authenticated
            // in the last 30 s, still reports KHONG_SAO.
            return if (thu.exceptionOrNull() is KeyPermanentlyInvalidatedException)
                LyDo.KHOA_DA_HUY else LyDo.KHONG_SAO
        }
        // Chưa có khoá — tạo thử; tạo hỏng thì báo không có kho khoá.
        return if (taoKhoa() != null) LyDo.KHONG_SAO
               else LyDo.KHONG_CO_KHO_KHOA
    }

    enum class LyDo { KHONG_SAO, CHUA_DAT_KHOA_MAN_HINH, KHOA_DA_HUY, KHONG_CO_KHO_KHOA }

    /** true khi lyDo() là KHONG_SAO. */
    fun dungDuoc(): Boolean = lyDo() == LyDo.KHONG_SAO

    /** Kết quả mở khoá — để còn biết là hết giờ hay hỏng khoá. */
    sealed class Ket {
        data class Duoc(val chu: String) : Ket()
        object CanXacThuc : Ket()
        object KhoaDaHuy : Ket()
        object Hong : Ket()
    }

    private fun bocLoi(e: Throwable?): Ket {
        if (e == null) return Ket.Hong
        if (e is UserNotAuthenticatedException) return Ket.CanXacThuc
        if (e is KeyPermanentlyInvalidatedException) return Ket.KhoaDaHuy
        // Keystore failures can arrive wrapped in another exception, so the cause chain is walked
        // until a known type turns up. A null throwable, or a chain with none, maps to Hong.
        e.cause?.let { return bocLoi(it) }
        return Ket.Hong
    }

    private fun maHoaK(chuThuong: String): Ket = runCatching {
        val khoa = khoa() ?: return Ket.Hong
        val cipher = Cipher.getInstance(THUAT)
        // No IV is passed, so the Keystore picks a fresh one for each encryption; it is read back
        // from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, khoa)
        val banMa = cipher.doFinal(chuThuong.toByteArray())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val dl = Base64.encodeToString(banMa, Base64.NO_WRAP)
        Ket.Duoc("$iv:$dl")
    }.getOrElse { bocLoi(it) }

    /**
     * Giải mã. [cu] = bản ghi mã bằng khoá CŨ → mở bằng khoá CŨ;
     * còn lại mở bằng khoá MỚI (cần xác thực).
     */
    private fun giaiMaK(duLieu: String, cu: Boolean): Ket = runCatching {
        val khoa = (if (cu) khoaCu() else khoa()) ?: return Ket.Hong
        // Stored form is "iv:ciphertext". Base64 never contains ':', so the split is unambiguous.
        // Input with no colon throws on phan[1] and ends as Hong.
        val phan = duLieu.split(":", limit = 2)
        val cipher = Cipher.getInstance(THUAT)
        cipher.init(
            Cipher.DECRYPT_MODE,
            khoa,
            GCMParameterSpec(DAI_TAG, Base64.decode(phan[0], Base64.NO_WRAP)),
        )
        Ket.Duoc(String(cipher.doFinal(Base64.decode(phan[1], Base64.NO_WRAP))))
    }.getOrElse { bocLoi(it) }

    /**
     * Mã hoá, trả null nếu không được. Muốn biết vì sao hỏng thì gọi maHoaK().
     */
    private fun maHoa(chu: String): String? = (maHoaK(chu) as? Ket.Duoc)?.chu

    /**
     * Lowercased for exact comparison. A URL that cannot be parsed, or has no host, gives "",
     * which callers treat as a failure.
     */
    private fun host(url: String): String =
        runCatching { URI(url).host?.lowercase() ?: "" }.getOrDefault("")

    /** Lưu — mã hoá xong mới ghi, không bao giờ ghi mật khẩu trần. */
    fun luuK(url: String, taiKhoan: String, matKhau: String): Ket {
        val h = host(url); if (h.isEmpty()) return Ket.Hong
        val goi = maHoaK(matKhau)
        // The failure is returned unchanged so the caller can tell "needs authentication" apart
        // from a broken key.
        if (goi !is Ket.Duoc) return goi
        val goiKha = goi.chu
        val ds = tho()
        // Ghi đè nếu đã có tài khoản trên site đó
        for (i in 0 until ds.length()) {
            val m = ds.getJSONObject(i)
            if (m.getString("host") == h && m.getString("taiKhoan") == taiKhoan) {
                // Overwriting re-encrypts with the new key, so the entry is marked v=2 whatever it
                // was before.
                m.put("goi", goiKha).put("v", 2)
                ghi(ds)
                return Ket.Duoc("")
            }
        }
        // The id is "host|account", the same pair the overwrite check matches on, so ids stay
        // unique.
        ds.put(JSONObject().put("id", "$h|$taiKhoan").put("host", h)
            .put("taiKhoan", taiKhoan).put("goi", goiKha).put("v", 2))
        ghi(ds)
        return Ket.Duoc("")
    }

    fun luu(url: String, taiKhoan: String, matKhau: String): Boolean = luuK(url, taiKhoan, matKhau) is Ket.Duoc

    /** Liệt kê (KHÔNG kèm mật khẩu) — đủ cho người dùng nhận ra tài khoản. */
    fun danhSach(): List<Muc> {
        val ds = tho(); val ra = mutableListOf<Muc>()
        for (i in 0 until ds.length()) {
            val m = ds.getJSONObject(i)
            ra += Muc(m.getString("id"), m.getString("host"), m.getString("taiKhoan"))
        }
        return ra.sortedBy { it.host }
    }

    /** Mở mật khẩu — gọi SAU khi đã xác thực PIN/vân tay. */
    fun hienK(id: String): Ket {
        val ds = tho()
        for (i in 0 until ds.length()) {
            val m = ds.getJSONObject(i)
            if (m.getString("id") == id) {
                // Bản ghi v=1 mở bằng khoá CŨ;
                // bản ghi v≥2 mở bằng khoá mới (cần xác thực).
                return giaiMaK(m.getString("goi"), m.optInt("v", 1) < 2)
            }
        }
        return Ket.Hong
    }

    fun hien(id: String): String? = (hienK(id) as? Ket.Duoc)?.chu

    /** Số bản ghi còn mở bằng khoá CŨ (chưa chuyển). */
    fun soConCu(): Int {
        val ds = tho(); var n = 0
        for (i in 0 until ds.length()) if (ds.getJSONObject(i).optInt("v", 1) < 2) n++
        return n
    }

    /**
     * Chuyển mọi bản ghi đời cũ từ khoá CŨ sang khoá MỚI.
     * Gọi SAU khi đã xác thực PIN/vân tay: lúc đó giải mã bản cũ được, mã hoá lại
     * bằng khoá mới.
     */
    fun chuyenDoi(): Ket {
        val ds = tho(); var doi = 0
        for (i in 0 until ds.length()) {
            val m = ds.getJSONObject(i)
            if (m.optInt("v", 1) >= 2) continue
            val mo = giaiMaK(m.getString("goi"), true)
            // The first failure returns before anything is written, so stored records stay as they
            // were. Records converted earlier in the loop are lost and will be converted again on
            // the next call.
            val thuong = (mo as? Ket.Duoc)?.chu ?: return mo
            val ma = maHoaK(thuong)
            val goiMoi = (ma as? Ket.Duoc) ?: return ma
            m.put("goi", goiMoi.chu).put("v", 2)
            doi++
        }
        if (doi > 0) ghi(ds)
        // Khoá cũ xoá SAU khi ghi — không còn bản ghi nào cần nó nữa.
        if (soConCu() == 0) runCatching { kho()?.deleteEntry(KHOA_CU) }
        // On success, the text holds the number of records converted, e.g. "0" when nothing was
        // old.
        return Ket.Duoc(doi.toString())
    }

    /** Các mật khẩu ĐÚNG với trang đang mở — theo host chính xác. */
    fun choTrang(url: String): List<Muc> {
        val h = host(url); if (h.isEmpty()) return emptyList()
        return danhSach().filter { it.host == h }
    }

    fun xoa(id: String) {
        val ds = tho(); val ra = JSONArray()
        for (i in 0 until ds.length()) {
            val m = ds.getJSONObject(i)
            if (m.getString("id") != id) ra.put(m)
        }
        ghi(ra)
    }

    /** Xoá TOÀN BỘ, kèm khoá mới (có thể đã bị huỷ) — lyDo() sẽ tạo khoá khác. */
    fun xoaHet() { ghi(JSONArray()); runCatching { kho()?.deleteEntry(KHOA_MOI) } }

    /**
     * Missing or unparseable data reads as an empty list. The next ghi() then replaces it.
     */
    private fun tho(): JSONArray =
        runCatching { JSONArray(prefs.getString("ds", "[]")) }.getOrElse { JSONArray() }
    private fun ghi(ds: JSONArray) { prefs.edit().putString("ds", ds.toString()).apply() }

    data class Muc(val id: String, val host: String, val taiKhoan: String)

    private companion object {
        // Alias Android Keystore.
        const val KHOA_CU = "tccb.matkhau.v1"   // khoá cũ — chỉ để mở bản ghi đời cũ
        const val KHOA_MOI = "tccb.matkhau.v2"   // khoá chính
        const val THUAT = "AES/GCM/NoPadding"
        const val DAI_TAG = 128               // bit — độ dài tag GCM
        const val GIAY_HIEU_LUC = 30       // xác thực xong mới dùng được trong 30s
    }
}
