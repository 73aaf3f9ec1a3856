package com.tcc.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.net.URI

/**
 * Bọc một WebView và các cấu hình + callback riêng của nó. Mỗi tab 1 trạng thái
 * (đang tải, số quảng cáo đã chặn, đã lỗi hay chưa…) riêng biệt.
 *
 * [kho] là cài đặt dùng chung (bật/tắt chặn quảng cáo, …) — một số tính năng kiểm
 * tại lúc chạy thay vì đọc bản chụp sẵn.
 */
@SuppressLint("SetJavaScriptEnabled")
class Tab(private val ctx: Context, private val kho: Kho, private val doiThay: () -> Unit) {

    val web = WebGiuPhat(ctx)
    /** WebMessagePort cầu nối JS↔Kotlin — giữ để đóng khi nối cổng mới. */
    private var congCauNoi: WebMessagePort? = null

    /** Tiêu đề + địa chỉ hiện tại của tab này. */
    var tieuDe = ""
        private set
    var diaChi = ""
        private set
    private fun datDiaChi(u: String?): Boolean {
        // about:blank and data: loads, including the error page shown by loadDataWithBaseURL with
        // a null base, never overwrite the address, so the address and the permission host stay on
        // the real page. Gives whether the address was taken.
        if (u == null || u == "about:blank" || u.startsWith("data:")) return false
        diaChi = u
        return true
    }
    var dangTai = false
        private set
    var daChan = 0
        private set
    /** Đang hiện màn "Không mở được trang" (lỗi tải trang chính). */
    var taiHong = false
        private set

    /** Báo (địa chỉ, tiêu đề) khi tải xong trang. */
    var khiXongTrang: (String, String) -> Unit = { _, _ -> }
    /** Báo có quảng cáo bị chặn. */
    var khiChan: () -> Unit = {}
    /** Báo không tải được tệp về. */
    var khiKhongTaiDuoc: (String) -> Unit = {}
    /** Báo liên kết đòi mở cửa sổ mới — cần mở tab riêng cho URL đó. */
    var khiMoCuaSoMoi: (String) -> Unit = {}
    /** Báo trang vừa có biểu tượng (favicon). */
    var khiCoBieuTuong: (String, Bitmap) -> Unit = { _, _ -> }
    /** Báo một cửa sổ thật (onCreateWindow) vừa được gắn vào cửa sổ phụ [phu]. */
    var khiMoCuaSoThat: (phu: WebView) -> Unit = {}
    /** Trang gọi window.close() trên cửa sổ phụ. */
    var khiDongCuaSo: (WebView) -> Unit = {}
    /** Cửa sổ phụ [phu] bắt đầu tải địa chỉ [diaChi]. */
    var khiCuaSoDoiDiaChi: (phu: WebView, diaChi: String) -> Unit = { _, _ -> }
    /** Trang vừa gửi lệnh qua cầu nối; mặc định trả lời null. */
    var khiLenhTrang: (CauNoi.Lenh) -> Unit = { it.tra(null) }
    /** Báo một biểu mẫu vừa gửi — để hỏi người dùng có lưu lại không. */
    var khiDeNghiLuu: (host: String, matKhau: String) -> Unit = { _, _ -> }

    /** User-Agent mặc định của WebView trong tab này. */
    private val ua: String = web.settings.userAgentString

    init {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Không cho trang đòi vị trí.
            setGeolocationEnabled(false)
            // Needed for onCreateWindow to be called at all; the child window sets this to false
            // so it can't open further windows.
            setSupportMultipleWindows(true)
        }

        // Tải tệp: hỏi rồi tải về; nếu không tải được thì báo khiKhongTaiDuoc.
        web.setDownloadListener { url, _, dispo, mime, kich ->
            val act = ctx as? Activity
            // Fails when the context isn't an Activity or hoiRoiTai returns false.
            if (act == null || !TaiVe.hoiRoiTai(act, web, url, dispo, mime, kich)) {
                khiKhongTaiDuoc(url)
            }
        }

        web.webViewClient = object : WebViewClient() {
            // Chặn ngay trong shouldInterceptRequest (nơi mọi yêu cầu đi qua),
            // trả về nội dung rỗng.
            override fun shouldInterceptRequest(
                v: WebView, req: WebResourceRequest
            ): WebResourceResponse? {
                // Giữ phát YouTube trước, nếu có mã cho nó.
                val ma = GiuPhat.maYouTube(kho.chanQuangCao)
                if (ma != null) {
                    // A non-null response from the YouTube handler ends the request here, so ad
                    // filtering never sees it.
                    ChanYouTube.tai(req, ua, ma)?.let { return it }
                }
                // Rồi tới chặn quảng cáo.
                if (kho.chanQuangCao && Loc.sanSang()) {
                    val url = req.url.toString()
                    // Before any page address is known, the request's own URL stands in as the
                    // source page for the filter.
                    if (Loc.chan(url, diaChi.ifEmpty { url }, loai(req))) {
                        // This runs on WebView's threads; the count and its callbacks go to the
                        // main thread, where onPageStarted resets it.
                        Handler(Looper.getMainLooper()).post { daChan++; khiChan(); doiThay() }
                        // An empty body stops WebView from fetching the resource; returning null
                        // below lets it load normally.
                        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                    }
                }
                return null
            }

            // Lỗi tải trang chính (DNS, hết giờ, mất kết nối): hiện trang lỗi gọn.
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Subresource failures (images, scripts) leave the page as is.
                if (!req.isForMainFrame) return   // chỉ xử lý khung chính
                taiHong = true
                // An unparsable URL gives an empty host, which still fills the {host} placeholder.
                val host = runCatching { URI(req.url.toString()).host }.getOrNull() ?: ""
                v.loadDataWithBaseURL(null, trangLoi(host), "text/html", "utf-8", null)
                doiThay()
            }

            override fun onPageStarted(v: WebView?, u: String?, favicon: Bitmap?) {
                // The error page itself starts as about:blank or data:, which keeps the flag.
                if (datDiaChi(u)) taiHong = false
                // The blocked count is per page and restarts with each navigation.
                daChan = 0
                dangTai = true
                doiThay()
            }

            override fun onPageFinished(v: WebView?, u: String?) {
                dangTai = false
                datDiaChi(u)
                tieuDe = v?.title ?: ""
                khiXongTrang(diaChi, tieuDe)

                // Theo dõi biểu mẫu vừa gửi để đề nghị lưu.
                if (v != null) {
                    NoiTrang.noi(v) { host, mk -> khiDeNghiLuu(host, mk) }
                }
                // Nối cầu nối mỗi lần trang tải xong; đóng cổng cũ trước khi giữ cổng mới.
                if (v != null) {
                    CauNoi.noi(v, u, { lenh -> khiLenhTrang(lenh) },
                        { congMoi ->
                        runCatching { congCauNoi?.close() }
                        congCauNoi = congMoi
                    })
                }
                doiThay()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, t: String?) {
                tieuDe = t ?: ""
                doiThay()
            }

            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                // The icon is keyed by the view's current URL and dropped when there is none.
                val uRaw = view?.url ?: return
                if (icon != null) khiCoBieuTuong(uRaw, icon)
            }

            override fun onCreateWindow(
                v: WebView?, laHopThoai: Boolean, doNguoiDung: Boolean, tin: Message?
            ): Boolean {
                // Link taps go to a throwaway WebView that only captures the URL. Anything else,
                // such as a script-opened window, gets a real child window.
                if (!laLienKet(v?.hitTestResult?.type)) {
                    // Cửa sổ thật (ví dụ window.open): gắn cho nó một cửa sổ phụ.
                    val trinhOMoi = dungCuaSoPhu(ctx,
                        { phu, url -> khiCuaSoDoiDiaChi(phu, url) },
                        { phu -> khiDongCuaSo(phu) },
                    )
                    (tin?.obj as? WebView.WebViewTransport)?.webView = trinhOMoi
                    // The transport must carry the new WebView before the message is sent, or the
                    // page's window stays unattached.
                    tin?.sendToTarget()
                    khiMoCuaSoThat(trinhOMoi)
                    return true
                }

                // Liên kết: bắt URL rồi mở tab riêng.
                val temp = WebView(ctx).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            v2: WebView?, req: WebResourceRequest?
                        ): Boolean {
                            val u = req?.url
                            // Chỉ chấp nhận http/https
                            if (u != null && (u.scheme == "http" || u.scheme == "https")) {
                                khiMoCuaSoMoi(u.toString())
                            }
                            // Destruction is posted rather than done inside the view's own
                            // callback. Returning true stops the throwaway view from loading
                            // anything, and non-http(s) URLs are dropped silently.
                            v2?.let { view -> Handler(Looper.getMainLooper()).post { view.destroy() } }
                            return true
                        }
                    }
                }
                (tin?.obj as? WebView.WebViewTransport)?.webView = temp
                tin?.sendToTarget()
                return true
            }

            // Trang đòi chọn tệp (<input type=file>): mở bộ chọn tệp.
            override fun onShowFileChooser(
                v: WebView?,
                cb: ValueCallback<Array<Uri>>?,
                ts: FileChooserParams?
            ): Boolean {
                // Returning false tells WebView no chooser was shown.
                val act = ctx as? Activity ?: return false
                return ChonTep.mo(act, cb, ts)
            }

            // Hỏi người dùng theo từng host của trang.
            override fun onPermissionRequest(r: PermissionRequest?) {
                r ?: return
                val act = ctx as? Activity
                if (act == null) { r.deny(); return }
                // The host comes from the tab's top-level address, not the request's origin. An
                // unparsable or empty host is denied outright.
                val nguon = runCatching { URI(diaChi).host }.getOrNull() ?: ""
                if (nguon.isEmpty()) { r.deny(); return }
                // Hộp thoại phải chạy trên UI thread.
                act.runOnUiThread { Quyen.hoi(act, kho, nguon, r) }
            }

            // Không cấp quyền vị trí.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, cb: GeolocationPermissions.Callback?) {
                // Denies the origin and does not retain the decision.
                cb?.invoke(origin, false, false)
            }
        }
    }

    /** Trang lỗi gọn, hiện khi không mở được trang. */
    internal fun trangLoi(host: String): String = """
            <meta name=viewport content="width=device-width,initial-scale=1">
            <style>
              body{font:16px system-ui;padding:32px;color:#1b1f27;background:#fff}
              h1{font-size:20px;color:#c2571a}
              p{color:#5a6472;line-height:1.6}
            </style>
            <h1>${Loi.t("loi.khongMoDuoc")}</h1><p>${Loi.t("loi.moTa").replace("{host}", host)}</p><p>${Loi.t("loi.kiemMang")}</p>
        """.trimIndent()

    internal fun thuDatDiaChi(u: String?) {
        // Applies the same address rules as the page callbacks.
        datDiaChi(u)
    }

    fun mo(url: String) {
        // Set before loadUrl so filtering and permission checks use the new address even before
        // onPageStarted fires.
        diaChi = url
        taiHong = false
        web.loadUrl(url)
    }

    fun huy() {
        // Loading is stopped before the view is destroyed; the bridge's port is closed with it.
        runCatching { congCauNoi?.close() }
        web.stopLoading()
        web.destroy()
    }

    companion object {
        /**
         * Tạo WebView làm cửa sổ phụ cho một cửa sổ thật do trang mở ra
         * (onCreateWindow): vẫn chặn quảng cáo, không cho mở thêm cửa sổ.
         */
        internal fun dungCuaSoPhu(
            ctx: Context,
            doiDiaChi: (WebView, String) -> Unit,
            dong: (WebView) -> Unit,
        ): WebView {
            val phu = WebView(ctx)
            phu.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                setSupportMultipleWindows(false)
            }
            phu.webViewClient = object : WebViewClient() {
                // Địa chỉ trang đang mở trong cửa sổ phụ, làm nguồn khi lọc.
                @Volatile var nguon = ""
                override fun shouldInterceptRequest(w: WebView, req: WebResourceRequest): WebResourceResponse? {
                    if (!Loc.sanSang()) return null
                    val url = req.url.toString()
                    // Here the kho setting isn't consulted; filtering runs whenever Loc is ready.
                    if (!Loc.chan(url, nguon.ifEmpty { url }, loai(req))) return null
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                override fun onPageStarted(w: WebView?, u: String?, f: Bitmap?) {
                    if (w != null && u != null) {
                        nguon = u
                        doiDiaChi(w, u)
                    }
                }
            }
            phu.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(w: WebView?) {
                    w?.let { dong(it) }
                }
            }
            return phu
        }

        /** Kiểu hit-test là liên kết (văn bản hoặc ảnh). */
        fun laLienKet(loai: Int?): Boolean =
            loai == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
            loai == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
    }
}
