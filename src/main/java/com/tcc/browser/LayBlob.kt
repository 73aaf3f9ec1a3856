package com.tcc.browser

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import org.json.JSONObject

/** Đọc blob: URL qua fetch trong trang (cookie+phiên tự có). */
object LayBlob {
    const val TOI_DA = 20L * 1024 * 1024 // 20 MB

    /**
     * Đọc blob: JS trang fetch blob rồi gửi base64 về qua MessagePort của kênh do app tạo.
     * Báo callback: (bytes null nghĩa là đọc thất bại).
     */
    fun lay(web: WebView, blob: String, xong: (ByteArray?, String?) -> Unit) {
        val chu = web.url?.let { Uri.parse(it) }
        val giao = chu?.scheme?.lowercase()
        if (chu == null || (giao != "https" && giao != "http")) {
            xong(null, null); return   // không gốc để gắn kênh → cho lui gọn
        }
        val goc = Uri.parse("$giao://${chu.host}${if (chu.port != -1) ":${chu.port}" else ""}")
        // Kênh hai đầu: cổng[0] ở lại phía app, cổng[1] trao cho trang.
        // Không tạo được kênh → báo thất bại.
        val kenh = runCatching { web.createWebMessageChannel() }.getOrNull()
        if (kenh == null) { xong(null, null); return }
        // Ensures xong runs at most once, whether the reply or the timeout comes first.
        var daTra = false
        kenh[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(p: WebMessagePort, m: WebMessage?) {
                if (daTra) return
                daTra = true
                runCatching { p.close() }
                val duLieu = m?.data ?: ""
                val o = runCatching { JSONObject(duLieu) }.getOrNull()
                // The reply '{}' (too large, fetch or read error) has no "dl", so it yields empty
                // and reports failure.
                val b64 = o?.optString("dl").orEmpty().substringAfter("base64,", "")
                if (b64.isEmpty()) { xong(null, null); return }
                // Bad base64 gives null bytes, but kieu is still passed.
                val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
                val kieu = o?.optString("kieu")?.takeIf { it.isNotEmpty() }
                xong(bytes, kieu)
            }
        })
        // JS trong trang chỉ thấy cổng[1]: fetch phiên-trang, chặn cỡ sớm (<=20MB), rồi nạp.
        val ne = JSONObject().put("u", blob).toString()
        // The listener takes one message only, the app's (no source window) with the 'tccb-blob'
        // token and a port; other messages leave it in place. It is evaluated before
        // postWebMessage below, so it is in place when the port is sent.
        val js = "(function(){var g=$ne;" +
            "window.addEventListener('message',function h(e){" +
            "if(e.source!==null||e.data!=='tccb-blob'||!e.ports||!e.ports[0])return;" +
            "window.removeEventListener('message',h);var c=e.ports[0];" +
            "fetch(g.u).then(function(r){return r.blob();}).then(function(b){" +
            "if(b.size>${TOI_DA}){c.postMessage('{}');return;}" +
            "var f=new FileReader();f.onload=function(){c.postMessage(JSON.stringify({kieu:b.type,dl:String(f.result)}));};" +
            "f.onerror=function(){c.postMessage('{}');};f.readAsDataURL(b);" +
            "}).catch(function(){c.postMessage('{}');});});})()"
        web.evaluateJavascript(js, null)
        runCatching { web.postWebMessage(WebMessage("tccb-blob", arrayOf(kenh[1])), goc) }
        // After 20 s without a reply the port is closed and xong(null, null) is called. A later
        // reply is ignored.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!daTra) { daTra = true; runCatching { kenh[0].close() }; xong(null, null) }
        }, 20_000)
    }
}
