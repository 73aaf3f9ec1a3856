/*
 * Injects a script into the loaded page that watches form submits and submit-button clicks. It
 * reads the first password field and the nearest text-like input before it, and posts both as JSON
 * through a WebMessage channel. noi injects the script first, then creates the channel, keeps port
 * 0 for itself and sends port 1 to the page with the __tccb_cong message, limited to the page's
 * origin. The script drops a payload identical to the previous one, so one submit yields one
 * callback.
 */
package com.tcc.browser

import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import org.json.JSONObject

/**
 * Bắt MẬT KHẨU mà người dùng gõ tay vào form đăng nhập, gửi về qua một cổng tin.
 */
object NoiTrang {

    // Chỉ báo khi người dùng gửi form hoặc bấm nút gửi.
    private const val JS = """
(function () {
  if (window.__tccb_mk) return; window.__tccb_mk = 1;
  var cong = null;
  window.addEventListener('message', function (e) {
    if (e.source === null && e.data === '__tccb_cong' && e.ports && e.ports[0]) cong = e.ports[0];
  });
  function oMatKhau() { return document.querySelector('input[type="password"]'); }
  function oTaiKhoan(mk) {
    var os = [].slice.call(document.querySelectorAll('input'));
    for (var i = os.indexOf(mk) - 1; i >= 0; i--) {
      var t = (os[i].type || 'text').toLowerCase();
      if (['text','email','tel',''].indexOf(t) >= 0) return os[i];
    }
    return null;
  }
  // Cả 'submit' lẫn 'click' đều bắn khi người dùng bấm nút gửi, nên nếu không
  // chặn thì khung nhận HAI tin và hiện HAI hộp thoại "Lưu mật khẩu này?".
  // Đo được 05/09/2026 trong phép kiểm kênh — nó bắn đúng hai lần.
  var lanCuoi = '';
  function bao() {
    var mk = oMatKhau();
    if (!mk || !mk.value || !cong) return;
    var tk = oTaiKhoan(mk);
    var goi = JSON.stringify({ taiKhoan: (tk && tk.value) || '', matKhau: mk.value });
    if (goi === lanCuoi) return;      // cùng một thứ thì chỉ báo MỘT lần
    lanCuoi = goi;
    cong.postMessage(goi);
  }
  document.addEventListener('submit', bao, true);
  document.addEventListener('click', function (e) {
    if (e.target && e.target.closest && e.target.closest('button,[type=submit]'))
      setTimeout(bao, 0);
  }, true);
})();
"""

    /**
     * Nối cầu vào trang.
     */
    fun noi(web: WebView, khiCoMatKhau: (taiKhoan: String, matKhau: String) -> Unit) {
        // Bơm script trước, rồi mới dựng cổng tin.
        web.evaluateJavascript(JS, null)

        // Without a usable origin (no scheme or empty host) no port is sent, so the injected
        // script stays idle and reports nothing.
        val nguon = nguonCua(web.url) ?: return
        val ports = runCatching { web.createWebMessageChannel() }.getOrNull() ?: return
        ports[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(port: WebMessagePort, msg: WebMessage?) {
                val data = msg?.data ?: return
                // Malformed JSON is swallowed by runCatching; a payload without a non-empty
                // matKhau never reaches khiCoMatKhau, and a missing taiKhoan becomes an empty
                // string.
                runCatching {
                    val o = JSONObject(data)
                    val mk = o.optString("matKhau")
                    if (mk.isNotEmpty()) khiCoMatKhau(o.optString("taiKhoan"), mk)
                }
            }
        })
        runCatching {
            web.postWebMessage(
                WebMessage("__tccb_cong", arrayOf(ports[1])),
                nguon,
            )
        }
    }

    /** Gốc (scheme://host[:port]) của trang đang mở, để cổng chỉ tới đúng trang đó. */
    private fun nguonCua(url: String?): Uri? {
        val u = url?.let { Uri.parse(it) } ?: return null
        val scheme = u.scheme ?: return null
        val host = u.host?.takeIf { it.isNotEmpty() } ?: return null
        val port = if (u.port != -1) ":${u.port}" else ""
        return Uri.parse("$scheme://$host$port")
    }
}
