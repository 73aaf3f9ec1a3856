/*
 * Exercises the saved-password feature under Robolectric: a page posts credentials over a message
 * port, and the app offers to save them. Saved passwords are filled only on https pages, and the
 * saved-passwords screen can show, hide, delete, delete all and upgrade them. The tests also cover
 * three failing states: no screen lock, the keystore provider removed, and the password key
 * destroyed. KhoKhoaHuy is registered under KhoKhoaMay's provider name, so the key stored under
 * KHOA fails whenever it is used, until that alias is deleted. Tests that swap providers call
 * KhoKhoaMay.cai() in a finally block, so the swap never outlives the test, even when an assertion
 * fails.
 */
package com.tcc.browser

import android.app.KeyguardManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.WebMessage
import com.tcc.browser.thaythe.KhoKhoaMay
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/**
 * The device after its screen lock changed: the password key is still held, but destroyed, so
 * Cipher.init with it throws KeyPermanentlyInvalidatedException until the key is deleted. Other
 * keys, and new ones, are the keystore stand-in's.
 */
class KhoKhoaHuy : Provider(KhoKhoaMay.TEN, "1.0", "keystore with a destroyed password key") {
    /**
     * Registers Kho as the KeyStore and KhoKhoaMay.TaoKhoa as the AES KeyGenerator under the same
     * name. Once this provider is added to Security, both key lookups and new key generation by
     * that name go through it.
     */
    init {
        put("KeyStore.${KhoKhoaMay.TEN}", Kho::class.java.name)
        put("KeyGenerator.AES", KhoKhoaMay.TaoKhoa::class.java.name)
    }

    /**
     * This key is what the KHOA alias returns while huy is true; reading its bytes throws
     * KeyPermanentlyInvalidatedException.
     */
    object KhoaHuy : SecretKey {
        override fun getAlgorithm() = "AES"
        override fun getFormat() = "RAW"
        override fun getEncoded(): ByteArray = throw KeyPermanentlyInvalidatedException()
    }

    class Kho : KeyStoreSpi() {
        /**
         * Each Kho wraps a keystore taken from a new KhoKhoaMay provider and loaded with null.
         * Every call that is not about the destroyed alias is forwarded to it.
         */
        private val may = KeyStore.getInstance(KhoKhoaMay.TEN, KhoKhoaMay()).apply { load(null) }
        override fun engineLoad(s: InputStream?, mk: CharArray?) {}
        /**
         * For KHOA, huy decides the answer: true returns KhoaHuy even if may holds no such key,
         * and false falls through to may, so a key generated after deletion is found.
         */
        override fun engineGetKey(ten: String, mk: CharArray?): Key? = if (ten == KHOA && huy) KhoaHuy else may.getKey(ten, mk)
        /**
         * Within Kho, this is the only place huy becomes false, so the app must delete the alias
         * before the password key works again.
         */
        override fun engineDeleteEntry(ten: String) { if (ten == KHOA) huy = false; may.deleteEntry(ten) }
        /**
         * Presence is derived from engineGetKey, so KHOA counts as present, and as a key entry,
         * for as long as huy is true.
         */
        override fun engineContainsAlias(ten: String) = engineGetKey(ten, null) != null
        override fun engineIsKeyEntry(ten: String) = engineContainsAlias(ten)
        override fun engineIsCertificateEntry(ten: String) = false
        /**
         * Aliases and size come only from may, so KhoaHuy does not appear in either.
         */
        override fun engineAliases() = may.aliases()
        override fun engineSize() = may.size()
        override fun engineGetCertificateChain(ten: String): Array<Certificate>? = null
        override fun engineGetCertificate(ten: String): Certificate? = null
        override fun engineGetCertificateAlias(c: Certificate): String? = null
        override fun engineGetCreationDate(ten: String) = null
        /**
         * Importing keys is refused, so keys can only enter through the registered KeyGenerator.
         */
        override fun engineSetKeyEntry(ten: String, k: Key, mk: CharArray?, c: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(ten: String, k: ByteArray, c: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(ten: String, c: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(s: OutputStream?, mk: CharArray?) {}
    }

    companion object {
        const val KHOA = "tccb.matkhau.v2"
        /**
         * huy lives in the companion, so every Kho shares it and its value carries over between
         * tests; the test that relies on it sets it explicitly.
         */
        var huy = true
    }
}

class MatKhauTest : CoBan() {

    /**
     * Each access builds a new MatKhau, so values saved through one instance must be readable
     * through the next for these assertions to pass.
     */
    private val mk get() = MatKhau(app)

    @Before fun khoaManHinh() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        mk.xoaHet()
    }

    /**
     * Finishes the pending biometric prompt as either a success or an error, then runs queued work
     * so the app's callback takes effect before the next assertion.
     */
    private fun xacThuc(duoc: Boolean) {
        if (duoc) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled")
        choXong()
    }

    @Test fun luuSauKhiHoiVaXacThuc() {
        val a = moApp().get()
        a.web.taiXong("https://login.example/signin")
        // Index 1 of the newest channel is the page's end of the port, so posting on it acts as
        // the page's script.
        val cong = shadowOf(a.web).createdPorts.last()[1]
        cong.postMessage(WebMessage("""{"taiKhoan":"an","matKhau":"s3cret"}"""))
        choXong()
        assertEquals("Save this password?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The first save is refused at the biometric step, so the test expects a toast and an
        // empty list. The second post then carries a changed password, and that one is accepted.
        nut(); xacThuc(false)
        assertEquals("Not confirmed — nothing was saved or shown.", ShadowToast.getTextOfLatestToast())
        assertTrue(mk.danhSach().isEmpty())
        cong.postMessage(WebMessage("""{"taiKhoan":"an","matKhau":"s3cret2"}"""))
        choXong(); nut(); xacThuc(true)
        // The entry id is the host and the account name joined by "|", and the shown password is
        // the one from the later post.
        assertEquals(listOf(MatKhau.Muc("login.example|an", "login.example", "an")), mk.danhSach())
        assertEquals("s3cret2", mk.hien("login.example|an"))
    }

    @Test fun dienTrenTrangHttps() {
        mk.luu("https://login.example/", "an", "pw\"1")
        val a = moApp().get()
        a.web.taiXong("http://login.example/signin")
        // On the http page, six rounds pass without the offsetParent probe ever running, so a
        // password saved for the https origin is never offered there.
        choXong(6)
        assertFalse(a.web.daChay("offsetParent"))
        a.web.taiXong("https://login.example/signin")
        choXong()
        a.web.traJs("offsetParent", "true")
        assertTrue(a.chu("Fill the saved password for an?") != null)
        a.bam("Fill"); xacThuc(true)
        // The saved password contains a quote, which appears as \" inside the injected object
        // literal; the value is escaped rather than ending the string early.
        assertTrue(a.web.daChay("""var d={"tk":"an","mk":"pw\"1"};"""))
        assertEquals("Filled — check it before signing in", ShadowToast.getTextOfLatestToast())
        assertTrue(a.chu("Fill") == null)
    }

    @Test fun manMatKhau() {
        mk.luu("https://a.example/", "an", "pa"); mk.luu("https://b.example/", "binh", "pb")
        val a = moApp().get()
        a.bam("History"); a.bam("Saved passwords")
        a.bam("Show"); xacThuc(true)
        assertTrue(a.chu("pb") != null)
        a.bam("Hide")
        assertTrue(a.chu("pb") == null)
        a.bam("Delete")
        assertEquals(listOf("a.example"), mk.danhSach().map { it.host })
        a.bam("Delete all saved passwords"); nut()
        assertTrue(mk.danhSach().isEmpty())

        // Builds an entry in the older format directly: a separate tccb.matkhau.v1 key, the IV and
        // ciphertext each Base64-encoded and joined by ":", and v set to 1. The entry is written
        // to prefs "tccb-mk" under "ds".
        val kg = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        kg.init(KeyGenParameterSpec.Builder("tccb.matkhau.v1", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).build())
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, kg.generateKey()) }
        val goi = Base64.encodeToString(c.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(c.doFinal("cu".toByteArray()), Base64.NO_WRAP)
        app.getSharedPreferences("tccb-mk", 0).edit().putString("ds", JSONArray().put(JSONObject().put("id", "o.example|u")
            .put("host", "o.example").put("taiKhoan", "u").put("goi", goi).put("v", 1)).toString()).commit()
        // The screen is closed and reopened so it reads the hand-written entry. After the upgrade
        // no old-format entries remain, and the old plaintext still decrypts.
        a.bam("✕"); a.bam("History"); a.bam("Saved passwords")
        a.bam("Upgrade protection"); xacThuc(true)
        assertEquals("Upgraded 1 password(s).", ShadowToast.getTextOfLatestToast())
        assertEquals(0, mk.soConCu())
        assertEquals("cu", mk.hien("o.example|u"))

        // With no secure lock screen, the screen shows the mk.chuaDatKhoa text instead of the
        // list.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        a.bam("✕"); a.bam("History"); a.bam("Saved passwords")
        assertTrue(a.chu(Loi.t("mk.chuaDatKhoa")) != null)

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // With the AndroidKeyStore provider removed, the screen shows matKhau.khongDung.
        java.security.Security.removeProvider("AndroidKeyStore")
        try {
            a.bam("✕"); a.bam("History"); a.bam("Saved passwords")
            assertTrue(a.chu(Loi.t("matKhau.khongDung")) != null)
        } finally { KhoKhoaMay.cai() }
    }

    @Test fun xoaHetSauKhiKhoaBiHuy() {
        mk.luu("https://a.example/", "an", "pa")
        // One password is saved with the usual keystore before the swap, so the store holds an
        // entry whose key is now reported as destroyed.
        Security.removeProvider(KhoKhoaMay.TEN); Security.addProvider(KhoKhoaHuy())
        KhoKhoaHuy.huy = true
        try {
            val a = moApp().get()
            a.bam("History"); a.bam("Saved passwords")
            assertTrue(a.chu(Loi.t("mk.khoaDaHuy")) != null)
            // Deleting everything also deletes the KHOA alias, which clears huy. After that the
            // destroyed-key notice is gone, new saves succeed and they read back correctly.
            a.bam("Delete all saved passwords"); nut()
            assertTrue(a.chu(Loi.t("mk.khoaDaHuy")) == null && a.chu(Loi.t("matKhau.chiODay")) != null)
            assertTrue(mk.danhSach().isEmpty())
            assertTrue(mk.luu("https://b.example/", "binh", "pb"))
            assertEquals("pb", mk.hien("b.example|binh"))
        } finally { Security.removeProvider(KhoKhoaMay.TEN); KhoKhoaMay.cai() }
    }
}
