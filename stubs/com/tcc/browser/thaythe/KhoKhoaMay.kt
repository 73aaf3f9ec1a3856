/*
 * Stand-in for the device keystore: a JCA provider named "AndroidKeyStore" with just what MatKhau
 * calls (KeyStore load, getKey and deleteEntry; an AES KeyGenerator initialised by a
 * KeyGenParameterSpec that keeps the key under the spec's alias). StrongBox is refused, as on a
 * device without it. Robolectric has no such provider; the tests and the start install this one.
 * Keys live in memory and are plain AES keys, so the device's user-authentication rules are not
 * enforced here.
 */
package com.tcc.browser.thaythe

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KhoKhoaMay : Provider(TEN, "1.0", "Stand-in for the device keystore") {
    init {
        put("KeyStore.$TEN", Kho::class.java.name)
        put("KeyGenerator.AES", TaoKhoa::class.java.name)
    }

    class Kho : KeyStoreSpi() {
        override fun engineLoad(s: InputStream?, mk: CharArray?) {}
        override fun engineGetKey(ten: String, mk: CharArray?): Key? = khoa[ten]
        override fun engineDeleteEntry(ten: String) { khoa.remove(ten) }
        override fun engineContainsAlias(ten: String) = khoa.containsKey(ten)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(khoa.keys.toList())
        override fun engineSize() = khoa.size
        override fun engineIsKeyEntry(ten: String) = khoa.containsKey(ten)
        override fun engineIsCertificateEntry(ten: String) = false
        override fun engineGetCertificateChain(ten: String): Array<Certificate>? = null
        override fun engineGetCertificate(ten: String): Certificate? = null
        override fun engineGetCertificateAlias(c: Certificate): String? = null
        override fun engineGetCreationDate(ten: String): Date? = null
        override fun engineSetKeyEntry(ten: String, k: Key, mk: CharArray?, c: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(ten: String, k: ByteArray, c: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(ten: String, c: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(s: OutputStream?, mk: CharArray?) {}
    }

    class TaoKhoa : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(r: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(n: Int, r: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(p: AlgorithmParameterSpec?, r: SecureRandom?) { spec = p as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { khoa[s.keystoreAlias] = it }
        }
    }

    companion object {
        const val TEN = "AndroidKeyStore"
        private val khoa = ConcurrentHashMap<String, SecretKey>()

        /** Installs the provider once. */
        fun cai() { if (Security.getProvider(TEN) == null) Security.addProvider(KhoKhoaMay()) }
    }
}
