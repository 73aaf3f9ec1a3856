package com.tcc.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import kotlin.math.max

// TAB RIÊNG TƯ — Activity riêng: dữ liệu WebView nằm ở thư mục riêng và được xoá khi mở lẫn khi đóng
class HoatDongRieng : Activity() {

    private lateinit var kho: Kho
    private lateinit var t: Tab
    private lateinit var goc: FrameLayout

    private lateinit var thanh: ThanhTren
    private lateinit var tienDo: View
    private lateinit var khung: FrameLayout
    private var khungPhu: View? = null
    private var leTren = 0
    private var leDuoi = 0

    private val dp by lazy { resources.displayMetrics.density }

    override fun onCreate(daLuu: Bundle?) {
        super.onCreate(daLuu)
        // Thư mục dữ liệu riêng phải đặt trước mọi việc khác; không đặt được thì đóng cửa sổ
        if (!datThuMucRieng()) { finish(); return }
        // Đặt nền cửa sổ trước khi dựng giao diện
        window.setBackgroundDrawable(ColorDrawable(ThanhTren.MAU_NEN_RIENG))
        window.statusBarColor = ThanhTren.MAU_NEN_RIENG

        // Kho ở chế độ riêng tư
        kho = Kho(this, true)
        // Ngôn ngữ cho các chuỗi thông báo
        Loi.ngu = if (kho.ngonNgu == "VI") Loi.Ngu.VI else Loi.Ngu.EN
        // Dọn dữ liệu web còn sót lại trong tiến trình này
        xoaHetCuaTienTrinhNay()
        // Nạp bộ lọc quảng cáo khi bật chặn quảng cáo
        if (kho.chanQuangCao) {
            // Released again in onDestroy through Loc.giaiPhong.
            Loc.dung(assets.open("bo-loc.txt").bufferedReader().use { it.readText() })
        }
        dungGiaoDien()
        moThe(kho.trangChu)
    }

    // Giao diện dựng bằng mã, không dùng XML
    private fun dungGiaoDien() {
        traiTranManHinh()
        thanh = ThanhTren(this).also {
            // Thanh địa chỉ ở chế độ riêng tư
            it.banRieng = true
            it.khiBamAnDanh = { hoiDongPhien() }
            it.khiBamLui = { if (t.web.canGoBack()) t.web.goBack() }
            it.khiGuiDiaChi = { di(it) }
            // Bản riêng tư không dùng các phản hồi của ô địa chỉ: để trống
            it.khiMoO = { }
            it.khiDoiChu = { }
            it.khiDongO = { }
            // Tắt mic ở bản riêng tư
            it.datMicDungDuoc(false)
        }
        tienDo = View(this).apply {
            visibility = View.GONE
            setBackgroundColor(ThanhTren.MAU_HINH_RIENG)
        }
        khung = FrameLayout(this)
        val cot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(thanh, LinearLayout.LayoutParams(MATCH_PARENT, thanh.caoPx))
            // 2 dp is truncated to whole pixels, e.g. density 2.75 gives 5 px.
            addView(tienDo, LinearLayout.LayoutParams(MATCH_PARENT, (2 * dp).toInt()))
            // Zero height with weight 1 gives the page all space left under the bar.
            addView(khung, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        goc = FrameLayout(this).apply { addView(cot, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        setContentView(goc)
        goc.setOnApplyWindowInsetsListener { _, kq -> nhanLe(kq); kq }
        datChuTrangThaiSang()
    }

    @Suppress("DEPRECATION")
    private fun traiTranManHinh() {
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
        else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    @Suppress("DEPRECATION")
    private fun datChuTrangThaiSang() {
        // Nền cửa sổ tối — chữ trên vạch trạng thái phải về TRẮNG
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        else window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    private fun nhanLe(kq: WindowInsets) {
        val lt: Int; val ld: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val hv = kq.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            val d = kq.getInsets(WindowInsets.Type.ime())
            // The bottom inset is the larger of the bars and the keyboard, e.g. nav 48 px and
            // keyboard 800 px gives 800, keeping content above the keyboard.
            lt = hv.top; ld = max(hv.bottom, d.bottom)
        } else {
            @Suppress("DEPRECATION") lt = kq.systemWindowInsetTop; @Suppress("DEPRECATION") ld = kq.systemWindowInsetBottom
        }
        leDuoi = ld; khung.setPadding(0, 0, 0, ld); khungPhu?.setPadding(0, lt, 0, ld)
        // The bar is resized only when the top inset changes; its height is inset plus caoPx, e.g.
        // 24 + 56 = 80 px.
        if (lt != leTren) { leTren = lt; thanh.datLeTren(lt); thanh.layoutParams = thanh.layoutParams.also { it.height = lt + thanh.caoPx } }
    }

    // Bản riêng tư chỉ có một thẻ
    private fun moThe(url: String) {
        // Runs ve() on the UI thread whatever thread Tab calls back on.
        t = Tab(this, kho) { runOnUiThread { ve() } }.also {
            it.khiKhongTaiDuoc = { Toast.makeText(this, Loi.t("taiVe.chuaLamDuoc"), Toast.LENGTH_LONG).show() }
            // Pages asking for a new window load in this single tab.
            it.khiMoCuaSoMoi = { u -> t.mo(u) }
            // Cửa sổ do trang mở ra hiện trong khung phụ; đóng hay đổi địa chỉ chỉ áp dụng cho đúng WebView đó
            it.khiMoCuaSoThat = { p -> moCuaSoThat(p) }
            it.khiDongCuaSo = { p -> if (p === webPhu) dongKhungPhu() }
            it.khiCuaSoDoiDiaChi = { p, d -> if (p === webPhu) tenPhu?.text = BieuTuong.khoa(d) ?: d }
        }
        khung.addView(t.web)
        t.mo(url)
        ve()
    }

    // Địa chỉ đầy đủ giữ nguyên; có dấu chấm mà không có dấu cách thì thêm https://; còn lại tìm trên Google
    private fun di(nhap: String) {
        // Blank input is ignored.
        val s = nhap.trim(); if (s.isEmpty()) return
        val url = if (s.startsWith("http://") || s.startsWith("https://")) s
                else if ('.' in s && ' ' !in s) "https://$s"
                else "https://www.google.com/search?q=" + URLEncoder.encode(s, "UTF-8")
        t.mo(url)
    }

    private fun ve() {
        thanh.datDiaChi(t.diaChi); thanh.datTrang(t.diaChi); thanh.datLuiDuoc(t.web.canGoBack())
        tienDo.visibility = if (t.dangTai) View.VISIBLE else View.GONE
    }

    private fun moKhungPhu(v: View) {
        // The overlay is added after insets were dispatched, so it takes the last stored values;
        // any earlier overlay is closed first.
        dongKhungPhu(); khungPhu = v; v.setPadding(0, leTren, 0, leDuoi)
        addContentView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    private fun dongKhungPhu() {
        khungPhu?.let { (it.parent as? ViewGroup)?.removeView(it) }; khungPhu = null
        // Cửa sổ phụ: gỡ khỏi cây view, dừng tải rồi huỷ ở nhịp sau
        webPhu?.let { w -> webPhu = null; tenPhu = null; (w.parent as? ViewGroup)?.removeView(w); w.stopLoading(); Handler(Looper.getMainLooper()).post { w.destroy() } }
    }

    // WebView của cửa sổ do trang mở ra và nhãn địa chỉ của nó
    private var webPhu: WebView? = null
    private var tenPhu: TextView? = null

    private fun moCuaSoThat(p: WebView) {
        val (khungCua, ten) = ManHinh.cuaSo(this, p) { dongKhungPhu() }
        moKhungPhu(khungCua); webPhu = p; tenPhu = ten
    }

    private fun hoiDongPhien() {
        AlertDialog.Builder(this).setTitle(Loi.t("anDanh.tieuDe")).setMessage(Loi.t("anDanh.thoat"))
            .setPositiveButton(Loi.t("lichSu.xoaThat")) { _, _ -> finish() }
            .setNegativeButton(Loi.t("thanh.thoi"), null)
            .show()
    }

    // Hậu tố thư mục chỉ đặt một lần cho cả tiến trình; lỗi thì ghi log và trả false
    private fun datThuMucRieng(): Boolean {
        // The suffix API does not exist below API 28, so the window closes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        if (daDatThuMuc) return true
        // setDataDirectorySuffix throws if a WebView was already created in this process, and it
        // may be set only once, so a failure is logged and the window closes rather than sharing
        // the normal profile.
        return runCatching { WebView.setDataDirectorySuffix(HAU_TO_THU_MUC) }
            .onSuccess { daDatThuMuc = true }
            .onFailure { Log.e("AnDanh", "không đặt được thư mục riêng: $it") }
            .isSuccess
    }

    // Xoá bộ nhớ web và cookie của tiến trình này
    private fun xoaHetCuaTienTrinhNay() {
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        // Flushing writes the cookie removal to storage now rather than later.
        CookieManager.getInstance().flush()
    }

    @Deprecated("onActivityResult: cần cho `ChonTep` (chọn tệp tải lên)")
    @Suppress("DEPRECATION") override fun onActivityResult(ma: Int, kq: Int, d: Intent?) { super.onActivityResult(ma, kq, d); ChonTep.ketQua(ma, kq, d) }
    override fun onRequestPermissionsResult(ma: Int, q: Array<out String>, kq: IntArray) { super.onRequestPermissionsResult(ma, q, kq); TaiVe.ketQuaQuyen(this, ma, kq) }

    /**
     * Back closes the address box first, then the overlay, then walks history, and only then
     * leaves.
     */
    @Suppress("DEPRECATION") override fun onBackPressed() {
        when {
            thanh.dangNhap          -> thanh.dongODiaChi()
            khungPhu != null        -> dongKhungPhu()
            t.web.canGoBack()       -> t.web.goBack()
            else                    -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // finish() in onCreate can bring us here before any tab exists.
        if (!::t.isInitialized) return          // chưa dựng thẻ nào thì không có gì để dọn
        dongKhungPhu(); t.huy(); Loc.giaiPhong(); xoaHetCuaTienTrinhNay()
    }

    companion object {
        const val HAU_TO_THU_MUC = "an_danh"
        // Cần Android 9 (API 28) trở lên để đặt thư mục dữ liệu riêng cho WebView
        fun dungDuocTrenMay(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        /**
         * Lives for the whole process, so a second private window skips the call that would
         * otherwise throw.
         */
        private var daDatThuMuc = false
    }
}
