package com.tcc.browser

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Chặn quảng cáo của YouTube: trang chính YouTube được app tự tải rồi gắn mã vào đầu <head>,
 * để mã chạy trước mọi script của trang.
 */
object ChanYouTube {

    /** Các máy của YouTube mà trang chính được gắn mã. */
    private val MAY = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com")

    /** Mã bỏ quảng cáo: bỏ qua quảng cáo đang phát trong trình phát và gỡ các ô quảng cáo. */
    val MA = """(() => {
  if (window.__tccbChanYT) return;
  Object.defineProperty(window, '__tccbChanYT', { value: true });
  const O_QC = 'ytd-ad-slot-renderer,ytd-in-feed-ad-layout-renderer,ytd-promoted-sparkles-web-renderer,' +
    'ytd-display-ad-renderer,ytm-promoted-sparkles-web-renderer,ad-slot-renderer,#player-ads,#masthead-ad';
  const don = () => {
    const p = document.querySelector('.html5-video-player.ad-showing, .ad-showing');
    if (p) {
      const nut = p.querySelector('.ytp-ad-skip-button,.ytp-ad-skip-button-modern,.ytp-skip-ad-button');
      if (nut) nut.click();
      else {
        const v = p.querySelector('video');
        if (v && isFinite(v.duration) && v.duration > 0) v.currentTime = v.duration;
      }
    }
    document.querySelectorAll(O_QC).forEach((o) => o.remove());
  };
  new MutationObserver(don).observe(document.documentElement,
    { childList: true, subtree: true, attributes: true, attributeFilter: ['class'] });
  don();
})();"""

    /**
     * Tải trang chính YouTube (GET) với User-Agent của tab, tiêu đề của yêu cầu và cookie của
     * địa chỉ, rồi gắn [ma] vào đầu <head>. Yêu cầu khác, lỗi mạng hay trả lời không phải HTML:
     * null, để WebView tự tải.
     */
    fun tai(req: WebResourceRequest, ua: String, ma: String): WebResourceResponse? {
        val u = req.url
        if (!req.isForMainFrame || req.method != "GET") return null
        if (u.scheme?.lowercase() !in setOf("http", "https") || u.host?.lowercase() !in MAY) return null
        val diaChi = u.toString()
        return try {
            val ket = URL(diaChi).openConnection() as HttpURLConnection
            ket.instanceFollowRedirects = false
            ket.connectTimeout = 8000; ket.readTimeout = 15000
            req.requestHeaders.forEach { (k, v) -> if (!k.equals("Accept-Encoding", true)) ket.setRequestProperty(k, v) }
            ket.setRequestProperty("User-Agent", ua)
            val cm = CookieManager.getInstance()
            cm.getCookie(diaChi)?.let { ket.setRequestProperty("Cookie", it) }
            val maTraLoi = ket.responseCode
            ket.headerFields.entries.filter { it.key.equals("Set-Cookie", true) }
                .forEach { e -> e.value.forEach { cm.setCookie(diaChi, it) } }
            // Chuyển hướng thì để WebView tự đi theo.
            val loai = ket.contentType?.lowercase() ?: ""
            if (maTraLoi in 300..399 || !loai.startsWith("text/html")) { ket.disconnect(); return null }
            val bangMa = Regex("charset=\"?([^;\"\\s]+)").find(loai)?.groupValues?.get(1) ?: "utf-8"
            val cs = Charset.forName(bangMa)
            val luong = if (maTraLoi >= 400) ket.errorStream else ket.inputStream
            val html = luong?.use { String(it.readBytes(), cs) } ?: ""
            val chen = "<script>$ma</script>"
            // Ngay sau thẻ <head>; trang không có thẻ đó thì đặt lên đầu.
            val i = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)?.range?.last?.plus(1) ?: 0
            val moi = html.substring(0, i) + chen + html.substring(i)
            // Thân đã đổi: bỏ các tiêu đề mô tả thân cũ.
            val boTieuDe = setOf("content-length", "content-encoding", "transfer-encoding")
            val tieuDe = ket.headerFields.filterKeys { it != null && it.lowercase() !in boTieuDe }
                .mapValues { it.value.joinToString(", ") }
            WebResourceResponse("text/html", bangMa, maTraLoi, ket.responseMessage?.ifEmpty { null } ?: "OK",
                tieuDe, ByteArrayInputStream(moi.toByteArray(cs)))
        } catch (_: Exception) { null }
    }
}
