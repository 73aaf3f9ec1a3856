package com.tcc.browser

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** WebView's shadow for the tests: keeps every script put into the page, and a content height. */
@Implements(WebView::class)
class BongWeb : ShadowWebView() {
    val cho = mutableListOf<Pair<String, ValueCallback<String>?>>()
    var caoNoiDung = 0

    @Implementation
    override fun evaluateJavascript(s: String, cb: ValueCallback<String>?) {
        super.evaluateJavascript(s, cb)
        cho += s to cb
    }

    @Implementation
    fun getContentHeight(): Int = caoNoiDung
}

val WebView.bong: BongWeb get() = Shadow.extract(this)

/** Answers every waiting script that contains [chua], oldest first. */
fun WebView.traJs(chua: String, kq: String) {
    val cac = bong.cho.filter { it.first.contains(chua) && it.second != null }
    if (cac.isEmpty()) throw AssertionError("no script waiting with \"$chua\"")
    bong.cho.removeAll(cac)
    cac.forEach { it.second!!.onReceiveValue(kq) }
}

/** Whether a script containing [chua] was put into the page. */
fun WebView.daChay(chua: String) = bong.cho.any { it.first.contains(chua) }

/** WebView's own reading of a chooser's result, which Robolectric lacks. */
@Implements(android.webkit.WebChromeClient.FileChooserParams::class)
class BongChonTep {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(kq: Int, d: android.content.Intent?): Array<android.net.Uri>? =
            if (kq == android.app.Activity.RESULT_OK) d?.data?.let { arrayOf(it) } else null
    }
}
