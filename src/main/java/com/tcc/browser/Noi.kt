/*
 * Wraps Android's on-device SpeechRecognizer for one listening session at a time and reports every
 * outcome through a single Ket callback. The caller asks for the microphone via xinQuyen and must
 * forward the Activity's permission result to ketQuaQuyen, which matches it by MA_QUYEN and
 * answers the stored callback once. batDau replaces any running recognizer and streams partial
 * text as Chu with xong false. It then ends with a final Chu, Het or Hong. dung cancels and
 * destroys the current recognizer.
 */
package com.tcc.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Trình nhận dạng giọng nói NGAY TRÊN MÁY, dựa thẳng vào API gốc của Android (SpeechRecognizer).
 */
class Noi(private val a: Activity) {

    /** Máy có dịch vụ nhận dạng ON-DEVICE không. */
    val dungDuocTrenMay: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(a)

    /**
     * Only one pending request is remembered, so calling xinQuyen again before the answer arrives
     * replaces the earlier callback.
     */
    private var choQuyen: ((Boolean) -> Unit)? = null

    /** Xin quyền micro; có sẵn rồi thì báo ngay. */
    fun xinQuyen(xong: (Boolean) -> Unit) {
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            xong(true)
            return
        }
        choQuyen = xong
        a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MA_QUYEN)
    }

    /** Nhận kết quả xin quyền micro và báo cho nơi đang chờ. */
    fun ketQuaQuyen(ma: Int, kq: IntArray) {
        if (ma != MA_QUYEN) return
        val cho = choQuyen ?: return
        // Clearing before calling means a repeated result with the same code is ignored instead of
        // answering twice.
        choQuyen = null
        // An empty result array counts as denied.
        cho(kq.isNotEmpty() && kq[0] == PackageManager.PERMISSION_GRANTED)
    }

    private var bo: SpeechRecognizer? = null

    /** Một lần nghe. Bộ nhận dạng cũ (nếu có) được dừng trước. */
    fun batDau(nhan: (Ket) -> Unit) {
        // The explicit SDK check lets the compiler accept the S-only API below; dungDuocTrenMay is
        // already false below S.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !dungDuocTrenMay) {
            // -1: máy không nhận dạng tại chỗ được.
            nhan(Ket.Hong(-1))
            return
        }
        // Stopping the old recognizer first keeps only one session feeding nhan.
        dung()
        val boMoi = SpeechRecognizer.createOnDeviceSpeechRecognizer(a)
        bo = boMoi
        boMoi.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(r: Bundle?) {
                val chuNghe = chu(r) ?: return
                nhan(Ket.Chu(chuNghe, xong = false))
            }

            override fun onResults(r: Bundle?) {
                val chuNghe = chu(r)
                nhan(if (chuNghe != null) Ket.Chu(chuNghe, xong = true) else Ket.Het)
            }

            override fun onError(ma: Int) = nhan(Ket.Hong(ma))

            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(d: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, p: Bundle?) {}
        })

        boMoi.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            },
        )
    }

    fun dung() {
        bo?.apply {
            cancel()
            destroy()
        }
        bo = null
    }

    /**
     * Takes only the top hypothesis; a missing bundle, empty list or blank text yields null, which
     * onResults turns into Het and onPartialResults drops.
     */
    private fun chu(r: Bundle?): String? =
        r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

    sealed class Ket {
        data class Chu(val chu: String, val xong: Boolean) : Ket()

        /** Nghe xong mà không nhận được chữ nào. */
        object Het : Ket()

        data class Hong(val ma: Int) : Ket()
    }

    companion object {
        const val MA_QUYEN = 7303
    }
}
