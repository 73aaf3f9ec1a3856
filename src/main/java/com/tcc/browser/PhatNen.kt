/*
 * Checks through injected JavaScript whether a page is audibly playing media, and starts or stops
 * the DichVuPhat service.
 */
package com.tcc.browser

import android.content.Context
import android.content.Intent
import android.webkit.WebView

/**
 * Công tắc phát nền.
 */
object PhatNen {

    /** Có <video>/<audio> nào đang phát thành tiếng không (không dừng, chưa hết, không tắt tiếng, âm lượng > 0). */
    const val JS_DANG_PHAT =
        "Array.prototype.some.call(document.querySelectorAll('video,audio'), " +
            "function (m) { return !m.paused && !m.ended && !m.muted && m.volume > 0; })"

    fun dangPhat(web: WebView, xong: (Boolean) -> Unit) {
        // evaluateJavascript returns the result JSON-encoded, so only the literal true counts; an
        // error or null result reports false.
        web.evaluateJavascript(JS_DANG_PHAT) { xong(it == "true") }
    }

    /**
     * Mở dịch vụ phát nền; lỗi khi mở thì bỏ qua.
     */
    fun batDichVu(ctx: Context) {
        runCatching { ctx.startForegroundService(Intent(ctx, DichVuPhat::class.java)) }
    }

    /**
     * Tắt dịch vụ phát nền.
     */
    fun tatDichVu(ctx: Context) {
        ctx.stopService(Intent(ctx, DichVuPhat::class.java))
    }
}
