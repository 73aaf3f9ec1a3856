package com.tcc.browser

import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import org.json.JSONObject
import kotlin.math.floor

/** Cầu nối thông báo giữa trang và app qua WebMessagePort (iOS dùng messageHandlers.tccbThongBao). */
object CauNoi {

    /** Cửa sổ thời gian đếm nhịp gửi. */
    const val CUA_SO_NHIP_MS = 60_000L

    /** Hẹn xa nhất: 7 ngày. */
    const val HEN_XA_NHAT = 604_800_000L

    const val TOI_DA_HEN = 20

    /** Số nhịp tối đa trong một cửa sổ. */
    const val TOI_DA_NHIP = 5

    /** Script gắn vào trang: cổng nhận tin, hàng chờ, Notification giả và window.TCC. */
    val MA: String = """(() => {
  if (window.__tccbCauNoi) return;
  Object.defineProperty(window, '__tccbCauNoi', { value: true });
  const mh = window.webkit && window.webkit.messageHandlers;
  const ios = !!(mh && mh.tccbThongBao);
  const choDap = new Map();
  const hangCho = [];
  let cong = null;
  let soLenh = 0;
  if (!ios) {
    window.addEventListener('message', (e) => {
      if (cong || e.source !== null || e.data !== 'tccb-cong' || !e.ports || e.ports.length !== 1) return;
      e.stopImmediatePropagation();
      cong = e.ports[0];
      cong.onmessage = (m) => {
        let d = null;
        try { d = JSON.parse(m.data); } catch (_) { return; }
        const xong = d && choDap.get(d.so);
        if (!xong) return;
        choDap.delete(d.so);
        xong(d.kq === undefined ? null : d.kq);
      };
      hangCho.splice(0).forEach((g) => cong.postMessage(g));
    }, true);
  }
  const gui = (lenh, duLieu) => new Promise((xong) => {
    if (ios) {
      mh.tccbThongBao.postMessage({ lenh: lenh, duLieu: duLieu || {} }).then(xong, () => xong(null));
      return;
    }
    const so = ++soLenh;
    choDap.set(so, xong);
    const goi = JSON.stringify({ so: so, lenh: lenh, duLieu: duLieu || {} });
    if (cong) cong.postMessage(goi);
    else if (hangCho.length < 20) hangCho.push(goi);
    else xong(null);
  });
  const chu = (x, n) => String(x === undefined || x === null ? '' : x).slice(0, n);
  const hienNgay = (tieuDe, noiDung) =>
    gui('hien', { tieuDe: chu(tieuDe, 200), noiDung: chu(noiDung, 1000) });
  let quyen = 'default';
  gui('trangThai').then((q) => { if (q) quyen = q; });
  if (typeof window.Notification === 'undefined') {
    class ThongBao {
      constructor(tieuDe, tuyChon) {
        const o = tuyChon || {};
        this.title = chu(tieuDe, 200);
        this.body = chu(o.body, 1000);
        this.tag = chu(o.tag, 100);
        this.onclick = null;
        this.onshow = null;
        this.onerror = null;
        this.onclose = null;
        if (quyen === 'granted') hienNgay(this.title, this.body);
      }
      close() {}
      addEventListener() {}
      removeEventListener() {}
      static get permission() { return quyen; }
      static requestPermission(goiLai) {
        return gui('xinQuyen').then((q) => {
          quyen = q || 'denied';
          if (typeof goiLai === 'function') goiLai(quyen);
          return quyen;
        });
      }
    }
    window.Notification = ThongBao;
  }
  const cau = {
    notifyNow: (o) => hienNgay((o || {}).title, (o || {}).body),
    scheduleAt: (o) => {
      const x = o || {};
      return gui('hen', { ma: chu(x.id, 100), luc: Number(x.at) || 0,
        tieuDe: chu(x.title, 200), noiDung: chu(x.body, 1000) });
    },
    cancelNotification: (id) => gui('huyHen', { ma: chu(id, 100) }),
    getToken: () => gui('maThietBi'),
    getTokenApp: () => gui('maThietBi'),
  };
  const cu = window.TCC;
  window.TCC = Object.assign(cu && typeof cu === 'object' ? cu : {}, cau);
})();"""

    fun tienTo(may: String): String = "tccb|$may|"

    /** Yêu cầu từ trang, nhận qua cổng. `tra` trả kết quả về đúng cổng đã gửi. */
    class Lenh(
        val may: String, val diaChi: String, val ten: String, val du: JSONObject,
        val tra: (Any?) -> Unit
    )

    fun noi(web: WebView, url: String?, xuLy: (Lenh) -> Unit, xong: (WebMessagePort) -> Unit) {
        if (url == null) return
        val ui = Uri.parse(url) ?: return
        val giao = ui.scheme?.lowercase()
        val mien = ui.host?.lowercase()
        // Only http(s) pages with a host get the bridge.
        if ((giao != "https" && giao != "http") || mien.isNullOrEmpty()) return
        // Origin đích cho postWebMessage: scheme://host[:port]
        val goc = Uri.parse("$giao://${ui.host}" + if (ui.port != -1) ":${ui.port}" else "")
        // The script marks the window with a non-writable flag, so a document that already has the
        // bridge gets no second script or channel.
        web.evaluateJavascript("window.__tccbCauNoi === true") { giaTri ->
            if (giaTri == "true") return@evaluateJavascript
            web.evaluateJavascript(MA) {
                // If the channel cannot be created, xong is never called and the page keeps
                // queueing up to 20 requests.
                val cong: Array<WebMessagePort> = try {
                    web.createWebMessageChannel()
                } catch (_: Throwable) {
                    null
                } ?: return@evaluateJavascript
                cong[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                    override fun onMessage(port: WebMessagePort, m: WebMessage?) {
                        // Missing data parses as "" and throws, so it is dropped like malformed
                        // JSON.
                        val j = try { JSONObject(m?.data ?: "") } catch (_: Throwable) { null } ?: return  // JSON hỏng → bỏ qua
                        val so = j.optInt("so", -1)
                        // A missing or non-numeric "so" reads as -1. The page numbers requests
                        // from 1, so such messages are never answered.
                        if (so < 0) return                              // bắt buộc có số thứ tự
                        // A null result is sent as JSON null, which resolves the page's pending
                        // promise with null.
                        val tra: (Any?) -> Unit = {                     // trả kết quả về đúng cổng đã gửi
                            try { port.postMessage(WebMessage(JSONObject().put("so", so).put("kq", it ?: JSONObject.NULL).toString())) }
                            catch (_: Throwable) {}
                        }
                        // The host and address come from url as it was at connect time, not from
                        // each message.
                        xuLy(Lenh(mien, url, j.optString("lenh"), j.optJSONObject("duLieu") ?: JSONObject(), tra))
                    }
                })
                // Chuyển đầu kia của kênh cho trang; trang nhận qua sự kiện 'message'.
                try {
                    // The page gets the port only while its origin still matches the one parsed
                    // from url. In the script, only the first 'tccb-cong' message from the app (it
                    // has no source window, unlike a frame's) sets the port, so a later hand-over
                    // is ignored.
                    web.postWebMessage(WebMessage("tccb-cong", arrayOf(cong[1])), goc)
                } catch (_: Throwable) {}
                // This is called even when handing the port over failed.
                xong(cong[0])
            }
        }
    }

    /** Thay ký tự điều khiển/định dạng/ngăn dòng bằng khoảng trắng, gộp khoảng trắng, cắt theo code point. */
    fun lamSach(x: Any?, toiDa: Int): String {
        val s = x as? String ?: return ""
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val loai = Character.getType(cp)
            if (loai != Character.CONTROL.toInt() && loai != Character.FORMAT.toInt()
                && loai != Character.LINE_SEPARATOR.toInt() && loai != Character.PARAGRAPH_SEPARATOR.toInt()
            ) {
                sb.appendCodePoint(cp)
            } else {
                sb.append(' ')
            }
            i += Character.charCount(cp)
        }
        val gon = sb.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (gon.codePointCount(0, gon.length) <= toiDa) return gon
        // The cut is by code points, so a surrogate pair is never split. With toiDa 2, "a😀b" keeps
        // "a😀", which is 3 UTF-16 units.
        return gon.substring(0, gon.offsetByCodePoints(0, toiDa))
    }

    /** Mã hẹn: chỉ giữ [A-Za-z0-9_-], tối đa 64 ký tự; rỗng hoặc kiểu lạ → null. */
    fun maHen(x: Any?): String? {
        val s = when (x) {
            is String -> x
            is Int, is Long -> x.toString()
            is Double -> if (x == floor(x) && !x.isInfinite()) x.toLong().toString() else x.toString()
            else -> return null
        }
        return s.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
            .take(64)
            .ifEmpty { null }
    }

    /** Giới hạn nhịp: bỏ mốc ngoài cửa sổ; còn chỗ thì thêm mốc hiện tại. */
    fun conNhip(cac: List<Long>, bayGio: Long): Pair<Boolean, List<Long>> {
        // A mark exactly 60,000 ms old has left the window.
        val conLai = cac.filter { bayGio - it < CUA_SO_NHIP_MS }
        // When refused, no mark is added. The pruned list is still returned for the caller to
        // keep.
        if (conLai.size >= TOI_DA_NHIP) return false to conLai
        return true to conLai + bayGio
    }

    /**
     * The time must be strictly later than now and at most 7 days ahead, with the bound included.
     */
    fun hopLeHen(luc: Long, bayGio: Long): Boolean = luc > bayGio && luc <= bayGio + HEN_XA_NHAT
}
