package com.tcc.browser

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.util.Log

/** Khoá sinh trắc/mật khẩu máy. */
object Khoa {
    /** Có khoá màn (vân tay/PIN...) hay không — không có thì không khoá được. */
    fun coKhoa(ctx: Context): Boolean {
        // A missing keyguard service counts as no lock, so the result is false rather than a
        // crash.
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return km?.isDeviceSecure == true
    }

    /**
     * Hỏi xác nhận trước khi mở bí mật. Xong thì gọi [xong] 1 lần: true = đúng người, false = thất bại/huỷ.
     * Không đặt khoá hoặc không có hộp thoại → gọi ngay xong(false).
     */
    fun hoi(a: Activity, tieuDe: String, moTa: String, xong: (Boolean) -> Unit) {
        // With no screen lock, xong(false) is called at once and no prompt is shown.
        if (!coKhoa(a)) { xong(false); return }  // không có gì để khoá
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {        // API 30+: hộp thoại sinh trắc hoặc mật khẩu máy
            try {
                val p = BiometricPrompt.Builder(a).setTitle(tieuDe).setDescription(moTa)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build()
                // The callbacks run on the main thread. Success and error each end the prompt, and
                // cancelling arrives as an error.
                p.authenticate(CancellationSignal(), a.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = xong(true)
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = xong(false)
                        // A single wrong attempt leaves the prompt open, so xong is not called
                        // here.
                        override fun onAuthenticationFailed() {} // sai lần đầu vẫn thử tiếp
                    })
            } catch (t: Throwable) { Log.w("Khoa", "không mở được cổng sinh trắc: $t"); xong(false) }
        } else {
            @Suppress("DEPRECATION")
            val km = a.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            @Suppress("DEPRECATION")
            val intent = km.createConfirmDeviceCredentialIntent(tieuDe, moTa)
            if (intent == null) { xong(false); return }   // không có intent xác minh → báo thất bại
            // Only one pending callback is kept. Calling hoi again before the result arrives
            // replaces it, and the earlier xong is never called.
            dangCho = xong
            @Suppress("DEPRECATION")
            a.startActivityForResult(intent, MA_YEU_CAU)
        }
    }

    /**
     * The Activity must forward this exact request code to ketQua.
     */
    const val MA_YEU_CAU = 7301
    private var dangCho: ((Boolean) -> Unit)? = null

    /** Cho Activity gọi trong onActivityResult (chỉ đường API < 30). */
    fun ketQua(ma: Int, ok: Boolean) {
        if (ma != MA_YEU_CAU) return
        // The callback is cleared before it runs, so a repeated result does nothing and a new hoi
        // started inside c is not erased.
        val c = dangCho; dangCho = null; c?.invoke(ok)
    }
}
