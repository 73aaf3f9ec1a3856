/*
 * Runs the browser's main screen: a top bar, a thin progress strip and a frame showing the viewed
 * tab's WebView, with a suggestion list floated over them and full-screen panels added on top for
 * tabs, history, settings and popups. The tab list `the` and the index `dangXem`, both read
 * through xem(), are the shared state nearly every method depends on. moThe, chonThe and dongThe
 * change that state, then call hienThe, ve and ghiThe so the frame, the bar and the stored tab
 * list follow. Each Tab reports page events through callbacks set in moThe, which hop to the UI
 * thread before touching views.
 */
package com.tcc.browser

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.max
import org.json.JSONTokener

class MainActivity: Activity() {
  private companion object {
    /**
     * Prefix for searches; di appends the URL-encoded input to it.
     */
    const val TIM_KIEM = "https://www.google.com/search?q="
    const val VI_URL = "https://network3.wallet.example/"
    /**
     * SO_GOI_Y caps the filtered suggestion list, and SO_O_LUOI caps the grid shown when the
     * address box is empty.
     */
    const val SO_GOI_Y = 8
    const val SO_O_LUOI = 12
    /**
     * Colour of the progress strip and of the fill button's text.
     */
    const val CAM = 0xFFFF8A3D.toInt()
    // Lấy màu theme-color của trang, nếu không có thì lấy màu nền của body hoặc của cả tài liệu.
    const val JS_MAU = "(function(){\n          var m=document.querySelector('meta[name=\"theme-color\"]');\n          if(m&&m.content) return m.content;\n          var b=document.body?getComputedStyle(document.body).backgroundColor:'';\n          if(b&&b!=='rgba(0, 0, 0, 0)'&&b!=='transparent') return b;\n          return getComputedStyle(document.documentElement).backgroundColor;\n        })()"
    // Đặt trước khi recreate() để mở lại màn cài đặt sau khi đổi ngôn ngữ.
    var moLaiCaiDat = false
  }

  /**
   * Lazy because resources cannot be read while the activity is being constructed, before
   * onCreate.
   */
  private val dp by lazy { resources.displayMetrics.density }
  private lateinit var thanh: ThanhTren
  private lateinit var tienDo: View
  /**
   * Holds only the viewed tab's WebView; hienThe swaps it on every tab change.
   */
  private lateinit var khung: FrameLayout
  private lateinit var goiY: GoiY
  /**
   * Root view: the column of bar, strip and frame, plus the suggestion list and the fill bar
   * layered over it.
   */
  private lateinit var goc: FrameLayout
  /**
   * The single overlay panel currently open, or null; moKhungPhu closes any previous one first.
   */
  private var khungPhu: View? = null
  /**
   * Last top and bottom insets, kept so overlays opened later can be padded the same way.
   */
  private var leTren = 0
  private var leDuoi = 0

  // Cửa sổ phụ do trang mở ra và nhãn địa chỉ của nó.
  private var webPhu: WebView? = null
  private var tenPhu: TextView? = null

  private lateinit var kho: Kho
  private lateinit var mk: MatKhau
  private lateinit var noi: Noi
  /**
   * Open tabs in display order; dongThe never lets this drop below one entry.
   */
  private val the = mutableListOf<Tab>()
  /**
   * Index of the viewed tab; xem() uses getOrNull, so an out-of-range value yields null instead of
   * throwing.
   */
  private var dangXem = 0

  /**
   * Whether the bar is currently expanded; datThanh compares against it to skip redundant changes.
   */
  private var dangHien = false
  /**
   * True while voice input is listening; several exits (closing the box, onPause) stop it.
   */
  private var dangNghe = false
  /**
   * Running height animation, cancelled before a new one starts so two animators never fight over
   * the height.
   */
  private var hoatAnim: ValueAnimator? = null
  /**
   * Running count of blocked requests across all tabs, shown on the settings screen.
   */
  private var tongChan = 0

  // Chỉ một lần hỏi quyền thông báo được chạy một lúc.
  private var dangHoiThongBao = false
  // Các trang đã bị từ chối quyền thông báo trong phiên này.
  private val daTuChoiThongBao = HashSet<String>()

  /**
   * Main-thread handler that schedules soiNen while the app is in the background.
   */
  private val nhipNen = Handler(Looper.getMainLooper())
  // Số lần liên tiếp tab nền không phát ra tiếng.
  private var lanIm = 0

  /**
   * Order matters: Kho must exist before the language and filter flags are read, and Loi.ngu must
   * be set before any view asks Loi.t for text.
   */
  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    MocThu.truoc(this, intent)
    kho = Kho(this)
    mk = MatKhau(this)
    noi = Noi(this)
    Loi.ngu = if (kho.ngonNgu == "VI") Loi.Ngu.VI else Loi.Ngu.EN
    if (kho.chanQuangCao) dungLoc()
    dungGiaoDien()
    getSystemService(AudioManager::class.java)
      .registerAudioPlaybackCallback(ngheTieng, Handler(Looper.getMainLooper()))
    val theLuu = kho.theDangMo
    // Read before moThe, which saves its own index.
    val xemLuu = kho.theDangXem
    // With no saved tabs the home page opens, so the list is never empty when the index is clamped
    // below.
    if (theLuu.isEmpty()) moThe(kho.trangChu) else theLuu.forEach { moThe(it) }
    // moThe leaves dangXem on the last tab it opened, so the saved index is restored here; for
    // example, saved 5 with 3 tabs gives 2.
    dangXem = xemLuu.coerceIn(0, the.size - 1)
    // A link from a VIEW intent opens as an extra tab after the restored ones and becomes the
    // viewed tab.
    val q = moTuIntent(intent)
    if (q != null) { moThe(q); danhDauDaDung(intent) }

    hienThe(); ve()

    if (moLaiCaiDat) {
      moLaiCaiDat = false
      // Posted so the settings panel opens after onCreate returns and the view tree is attached.
      khung.post { moManCaiDat() }
    }
    MocThu.sau(this, intent, xem())
  }

  /**
   * Wires the bar's callbacks and builds the view tree; the bar starts at height 0 until
   * datCaoThanh sizes it.
   */
  private fun dungGiaoDien() {
    traiTranManHinh()
    thanh = ThanhTren(this).apply {
      khiBamLogo = { xem()?.mo(kho.trangChu) }
      khiBamThe = { moCacThe() }
      khiBamLichSu = { moLichSu() }
      khiBamVi = { xem()?.mo(VI_URL) }
      khiBamAnDanh = { startActivity(Intent(this@MainActivity, HoatDongRieng::class.java)) }
      khiBamLui = { xem()?.web?.let { if (it.canGoBack()) it.goBack() } }
      khiBamMic = { bamMic() }
      khiGuiDiaChi = { di(it) }
      // Opening the address box always expands the bar and shows the empty-input grid.
      khiMoO = { datThanh(true); locGoiY("") }
      khiDoiChu = { locGoiY(it) }
      khiDongO = { goiY.an(); if (dangNghe) dungNghe() }
      datMicDungDuoc(noi.dungDuocTrenMay)
      datAnDanhDungDuoc(HoatDongRieng.dungDuocTrenMay())
    }

    tienDo = View(this).apply {
      setBackgroundColor(CAM); visibility = View.GONE
    }

    khung = FrameLayout(this)
    goiY = GoiY(this).apply { khiChon = { url -> thanh.dongODiaChi(); xem()?.mo(url) } }

    val cot = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(thanh, LinearLayout.LayoutParams(MATCH_PARENT, 0))
      addView(tienDo, LinearLayout.LayoutParams(MATCH_PARENT, (2 * dp).toInt()))
      // Weight 1 lets the frame take all height left after the bar and the 2dp strip.
      addView(khung, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }
    goc = FrameLayout(this)
    goc.addView(cot, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    goc.addView(goiY, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
    setContentView(goc)

    // Returns the insets unchanged so child views still receive them after nhanLe has used them.
    goc.setOnApplyWindowInsetsListener { _, ins -> nhanLe(ins); ins }
    // Giữ danh sách gợi ý ngay dưới mép dưới của thanh.
    thanh.addOnLayoutChangeListener { _, _, _, _, b, _, _, _, bTruoc ->
      if (b != bTruoc) goiY.post {
        (goiY.layoutParams as FrameLayout.LayoutParams).let { p ->
          if (p.topMargin != b) { p.topMargin = b; goiY.layoutParams = p }
        }
      }
    }

    // Start collapsed without animation, with dark status icons until a page colour is known.
    datCaoThanh(false, false)
    datChuTrangThai(true)
  }

  /**
   * Lets content draw behind the status bar; nhanLe then applies the insets by hand. API 30 and
   * later use the window call, older versions use layout flags.
   */
  private fun traiTranManHinh() {
    window.statusBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
    else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
  }

  /**
   * The top inset covers system bars and the display cutout. The bottom takes the larger of the
   * bars and the keyboard, so the page shrinks above the keyboard: a 48px bar with a 300px
   * keyboard pads 300.
   */
  private fun nhanLe(ins: WindowInsets) {
    val dinh: Int; val day: Int
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val thanhHe = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
      val phim = ins.getInsets(WindowInsets.Type.ime())
      dinh = thanhHe.top; day = max(thanhHe.bottom, phim.bottom)
    } else { dinh = ins.systemWindowInsetTop; day = ins.systemWindowInsetBottom }
    leDuoi = day
    khung.setPadding(0, 0, 0, day)
    khungPhu?.setPadding(0, dinh, 0, day)
    // Only a change in the top inset resizes the bar, because the bar's height includes leTren.
    if (dinh != leTren) { leTren = dinh; thanh.datLeTren(dinh); datCaoThanh(dangHien, false) }
  }

  /**
   * nenSang true turns on dark status icons for a light background. Only the light-status-bar flag
   * is masked, so other appearance and visibility bits stay as they are.
   */
  private fun datChuTrangThai(nenSang: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.setSystemBarsAppearance(
        if (nenSang) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
      )
    } else {
      val d = window.decorView
      d.systemUiVisibility = if (nenSang) d.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else d.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
  }

  /**
   * No-op when the state is unchanged, so a stream of scroll events does not restart the
   * animation.
   */
  private fun datThanh(hien: Boolean) {
    if (hien == dangHien) return
    dangHien = hien
    datCaoThanh(hien, true)
  }

  /**
   * Target height is leTren plus caoPx when shown, or just leTren when hidden, so the collapsed
   * bar still covers the status bar; for example, 24 + 56 = 80 versus 24. Cancelling first makes a
   * new animation start from the current mid-way height.
   */
  private fun datCaoThanh(hien: Boolean, hoat: Boolean) {
    val cao = leTren + if (hien) thanh.caoPx else 0
    hoatAnim?.cancel()
    thanh.datHienNoiDung(hien)

    val lp = thanh.layoutParams
    if (!hoat || lp.height == cao) { lp.height = cao; thanh.layoutParams = lp; return }

    val anim = ValueAnimator.ofInt(lp.height, cao).apply {
      duration = 200
      addUpdateListener { lp.height = it.animatedValue as Int; thanh.layoutParams = lp }
    }
    anim.start(); hoatAnim = anim
  }

  /**
   * The touch listener returns false so the WebView still handles every touch; scroll changes of
   * background tabs are ignored.
   */
  private fun noiCuon(t: Tab) {
    t.web.setOnTouchListener { _, m -> xuLyCham(m); false }
    t.web.setOnScrollChangeListener { _, _, y, _, yCu ->
      if (t == xem()) xuLyCuon(t, y, yCu)
    }
  }

  /**
   * Records where a touch began and when the finger lifted, which xuLyCuon reads. On a move, a
   * downward pull of at least 48dp from the top of the page reveals the bar.
   */
  private fun xuLyCham(m: MotionEvent) {
    when (m.actionMasked) {
      MotionEvent.ACTION_DOWN -> { dangCham = true; yCham = m.y }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        dangCham = false; lucNhaTay = SystemClock.uptimeMillis()
      }
      MotionEvent.ACTION_MOVE -> {
        val t = xem() ?: return
        if (!dangHien && QuyetDinhCuon.keoDauTrang(t.web.scrollY, m.y - yCham, 48 * dp)) datThanh(true)
      }
    }
  }

  /**
   * Sums scroll deltas in one direction and resets on reversal: +10 and +15 give 25, then -5
   * restarts at -5. Input counts as touch-driven while the finger is down or within 1500ms of
   * lifting, which covers flings. contentHeight is in CSS pixels, so it is multiplied by dp to
   * compare with the view height.
   */
  private fun xuLyCuon(t: Tab, y: Int, yCu: Int) {
    val bam = y - yCu
    if (bam == 0) return
    if (bam > 0 != tichLuy > 0) tichLuy = 0
    tichLuy += bam

    val cuon = QuyetDinhCuon.tinh(
      tichLuy.toFloat(), dangCham || SystemClock.uptimeMillis() - lucNhaTay < 1500,
      y.toFloat(), t.web.contentHeight * dp, t.web.height.toFloat(), 24 * dp
    )
    // An undecided result keeps the running sum; any decision clears it so the next one needs
    // fresh scrolling.
    if (cuon == QuyetDinhCuon.KE_NGUYEN) return
    tichLuy = 0
    // Không đổi thanh khi người dùng đang nhập địa chỉ.
    if (thanh.dangNhap) return
    datThanh(cuon == QuyetDinhCuon.HIEN)
  }

  private var dangCham = false
  private var tichLuy = 0
  private var yCham = 0f
  /**
   * Uptime in ms of the last finger lift, compared with SystemClock.uptimeMillis in xuLyCuon.
   */
  private var lucNhaTay = 0L

  private fun xem(): Tab? = the.getOrNull(dangXem)

  /**
   * Creates a tab, wires its callbacks, appends it and makes it the viewed tab, then saves the tab
   * list. The callbacks wrap UI work in runOnUiThread because they can arrive off the main thread.
   */
  private fun moThe(url: String) {
    val t = Tab(this, kho) { runOnUiThread { ve() } }
    // History is written before the hop to the UI thread; xongTrang ignores the event unless this
    // tab is still viewed.
    t.khiXongTrang = { u, ten -> kho.themLichSu(u, ten); runOnUiThread { xongTrang(t) } }
    t.khiChan = { tongChan++ }
    t.khiKhongTaiDuoc = { u ->
      Log.i("TaiVe", "không tải được, đã báo người dùng: $u")
      Toast.makeText(this, Loi.t("taiVe.chuaLamDuoc"), Toast.LENGTH_LONG).show()
    }
    t.khiDeNghiLuu = { tk, mk -> runOnUiThread { hoiLuuMatKhau(t.diaChi, tk, mk) } }
    t.khiLenhTrang = { l -> runOnUiThread { lenhTrang(t, l) } }
    t.khiMoCuaSoMoi = { u -> runOnUiThread { moThe(u) } }
    t.khiMoCuaSoThat = { p -> runOnUiThread { moCuaSoThat(p) } }
    // A close request counts only for the popup currently shown; any other WebView is ignored.
    t.khiDongCuaSo = { p -> runOnUiThread { if (p == webPhu) dongKhungPhu() } }
    t.khiCuaSoDoiDiaChi = { p, u ->
      runOnUiThread { if (p == webPhu) tenPhu?.let { it.text = BieuTuong.khoa(u) ?: u } }
    }
    // The icon is stored first so the redrawn suggestions can show it.
    t.khiCoBieuTuong = { u, b -> BieuTuong.luu(this, u, b); runOnUiThread { goiY.veLai() } }
    noiCuon(t)
    the += t
    dangXem = the.size - 1
    t.mo(url)
    hienThe(); ve(); ghiThe()
  }

  /**
   * Recolours the bar and looks for password fields, then after 350ms shows the bar if the page
   * barely scrolls. For example, 700 CSS px at density 2 gives 1400, and 1400 ≤ 1380 + 80 shows
   * it.
   */
  private fun xongTrang(t: Tab) {
    if (t != xem()) return
    doMauNen(t)
    moiDien(t)
    // Đợi trang vẽ xong rồi mới quyết định có hiện thanh hay không.
    khung.postDelayed({
      if (t == xem() && !thanh.dangNhap) datThanh(t.web.contentHeight * dp <= t.web.height + 40 * dp)
    }, 350)
  }

  /**
   * The bottom fill-password bar; at most one exists, and null means none is shown.
   */
  private var thanhDien: LinearLayout? = null

  /**
   * Runs only on https pages with saved entries, and only the first entry is offered. It checks at
   * 0, 2 and 5 seconds, and each check stops if the tab changed, navigated away or already shows
   * the bar.
   */
  private fun moiDien(t: Tab) {
    anThanhDien()
    val url = t.diaChi
    if (!url.startsWith("https://") || !mk.dungDuoc()) return
    val goi = mk.choTrang(url)
    if (goi.isEmpty()) return
    // Thử lại vài lần vì ô mật khẩu có thể xuất hiện muộn.
    for (ms in listOf(0L, 2000L, 5000L)) khung.postDelayed({
      if (t != xem() || t.diaChi != url || thanhDien != null) return@postDelayed
      // Re-checked inside the callback because the field probe answers asynchronously.
      DienMatKhau.coOMatKhau(t.web) { co -> if (co && t == xem() && thanhDien == null) hienThanhDien(t, goi.first()) }
    }, ms)
  }

  private fun anThanhDien() {
    thanhDien?.let { (it.parent as? ViewGroup)?.removeView(it) }
    thanhDien = null
  }

  /**
   * The label falls back to the host when the entry has no account name. The bar is added to goc
   * at the bottom, above the page.
   */
  private fun hienThanhDien(t: Tab, m: MatKhau.Muc) {
    val thanhMoi = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setBackgroundColor(0xFF1C1C1E.toInt())
      setPadding((16 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt())
    }
    thanhMoi.addView(TextView(this).apply {
      text = Loi.t("dien.moi").replace("{tk}", m.taiKhoan.ifEmpty { m.host })
      setTextColor(Color.WHITE); textSize = 14f; maxLines = 2
    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    thanhMoi.addView(TextView(this).apply {
      text = Loi.t("dien.nut"); setTextColor(CAM); textSize = 15f
      setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
      setOnClickListener { xinRoiDien(t, m) }
    })
    thanhMoi.addView(TextView(this).apply {
      text = "✕"; setTextColor(0xFFCCCCCC.toInt()); textSize = 16f
      setPadding((10 * dp).toInt(), (6 * dp).toInt(), (10 * dp).toInt(), (6 * dp).toInt())
      contentDescription = Loi.t("chung.dong")
      setOnClickListener { anThanhDien() }
    })
    thanhDien = thanhMoi
    goc.addView(thanhMoi, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
  }

  // Xác thực lại mỗi lần điền mật khẩu.
  private fun xinRoiDien(t: Tab, m: MatKhau.Muc) {
    Khoa.hoi(this, Loi.t("khoa.tieuDe"), Loi.t("khoa.moTa")) { duoc ->
      runOnUiThread {
        if (!duoc) { khoe(Loi.t("mk.canXacThuc")); return@runOnUiThread }
        // The password is read only after the prompt succeeds, and filled only if the same tab is
        // still viewed and still on https.
        when (val ket = mk.hienK(m.id)) {
          is MatKhau.Ket.Duoc -> if (t == xem() && t.diaChi.startsWith("https://")) {
            DienMatKhau.dien(t.web, m.taiKhoan, ket.chu)
            anThanhDien(); khoe(Loi.t("dien.xong"))
          }
          MatKhau.Ket.CanXacThuc -> khoe(Loi.t("mk.canXacThuc"))
          MatKhau.Ket.KhoaDaHuy  -> khoe(Loi.t("mk.khoaDaHuy"))
          MatKhau.Ket.Hong       -> khoe(Loi.t("matKhau.khongDung"))
        }
      }
    }
  }

  /**
   * evaluateJavascript returns the value JSON-encoded, so a string arrives quoted; JSONTokener
   * decodes it. Any non-string or a parse failure gives null, which nhuom receives as is. Status
   * icon colour then follows the bar's resulting brightness.
   */
  private fun doMauNen(t: Tab) {
    t.web.evaluateJavascript(JS_MAU) { ketQua ->
      if (t != xem()) return@evaluateJavascript
      val css = try {
        JSONTokener(ketQua).nextValue() as? String
      } catch (e: Throwable) { null }
      thanh.nhuom(css?.let(Mau::tuCss))
      datChuTrangThai(thanh.nenSang)
    }
  }

  override fun onNewIntent(i: Intent) {
    super.onNewIntent(i)
    // Stored so getIntent reflects the newest intent, which danhDauDaDung then clears.
    setIntent(i)
    val q = moTuIntent(i) ?: return
    moThe(q); danhDauDaDung(i)
  }

  // Xóa liên kết khỏi intent để không mở lại nó lần nữa.
  private fun danhDauDaDung(i: Intent) {
    i.data = null
    i.action = null
    setIntent(i)
  }

  private fun moTuIntent(i: Intent?): String? {
    if (i == null || i.action != Intent.ACTION_VIEW) return null
    val u = i.data ?: return null
    return when (u.scheme?.lowercase(Locale.ROOT)) {
      "http", "https" -> if (!u.host.isNullOrBlank()) u.toString() else null
      else            -> null
    }
  }

  /**
   * Every result goes to both Khoa and ChonTep together with its request code.
   */
  @Deprecated("onActivityResult: cần cho createConfirmDeviceCredentialIntent trên API < 30")
  override fun onActivityResult(ma: Int, kq: Int, d: Intent?) {
    super.onActivityResult(ma, kq, d)
    Khoa.ketQua(ma, kq == RESULT_OK)
    ChonTep.ketQua(ma, kq, d)
  }

  // Chờ kết quả xin quyền thông báo của hệ thống.
  private var choQuyenHeThong: ((Boolean) -> Unit)? = null
  override fun onRequestPermissionsResult(ma: Int, q: Array<out String>, kq: IntArray) {
    super.onRequestPermissionsResult(ma, q, kq)
    noi.ketQuaQuyen(ma, kq)
    TaiVe.ketQuaQuyen(this, ma, kq)
    // The notification request code completes choQuyenHeThong; an empty result array, as on
    // cancellation, counts as refused. The callback is cleared after one use.
    if (ma == Quyen.MA_XIN_THONG_BAO) {
      val ok = kq.isNotEmpty() && kq[0] == PackageManager.PERMISSION_GRANTED
      if (!ok) {
        Toast.makeText(this, Loi.t("thongBao.heDieuHanhChan"), Toast.LENGTH_LONG).show()
      }
      choQuyenHeThong?.invoke(ok); choQuyenHeThong = null
    }
  }

  /**
   * True between onStart and onStop; gates notification prompts and the background-audio logic.
   */
  private var dangTrenManHinh = false

  /**
   * Handles commands sent by a page, answering through l.tra. The notification permission for the
   * page's origin is read once up front. Unknown command names answer null.
   */
  private fun lenhTrang(t: Tab, l: CauNoi.Lenh) {
    val coQuyen = kho.coQuyen(l.may, "thongbao")
    when (l.ten) {
      "maThietBi" -> {
        // The device code is given only to origins BieuTuong.laTcc accepts, over https; otherwise
        // the answer is null without asking.
        if (!BieuTuong.laTcc(l.may) || !l.diaChi.startsWith("https://")) {
          l.tra(null); return
        }
        val layMa = { DayTin.layMa(this) { s -> runOnUiThread { l.tra(s) } } }
        if (coQuyen) layMa() else hoiThongBao(t, l.may) { if (it == "granted") layMa() else l.tra(null) }
      }
      "huyHen" -> {
        val ma = CauNoi.maHen(l.du.opt("ma"))
        if (ma == null) l.tra(false)
        else { ThongBao.huyHen(this, l.may, ma); l.tra(true) }
      }
      "hen" -> {
        // Scheduling never prompts; without permission it answers false. The time arrives as a
        // double of ms and is checked against the current time.
        if (!coQuyen) { l.tra(false); return }
        val ma = CauNoi.maHen(l.du.opt("ma"))
        val luc = l.du.optDouble("luc", 0.0).toLong()
        val xong = ma != null && CauNoi.hopLeHen(luc, System.currentTimeMillis()) &&
          ThongBao.hen(this, l.may, l.diaChi, ma, luc, l.du.opt("tieuDe"), l.du.opt("noiDung"))
        l.tra(xong)
      }
      "hien" -> {
        val hien = { l.tra(ThongBao.hienNgay(this, l.may, l.diaChi,
          l.du.opt("tieuDe"), l.du.opt("noiDung"))) }
        if (coQuyen) hien() else hoiThongBao(t, l.may) { if (it == "granted") hien() else l.tra(false) }
      }
      "xinQuyen" -> hoiThongBao(t, l.may) { l.tra(it) }
      "trangThai" -> l.tra(when {
        coQuyen                        -> "granted"
        l.may in daTuChoiThongBao      -> "denied"
        else                           -> "default"
      })
      else -> l.tra(null)
    }
  }

  /**
   * Answers "granted", "denied" or "default". Sites refused in this session get "denied" without a
   * new prompt. Returning "default" instead of prompting when the tab is hidden, the app is off
   * screen or another prompt is pending keeps prompts one at a time.
   */
  private fun hoiThongBao(t: Tab, may: String, xong: (String) -> Unit) {
    if (kho.coQuyen(may, "thongbao")) { xong("granted"); return }
    if (may in daTuChoiThongBao) { xong("denied"); return }
    // Chỉ hỏi khi tab đang được xem, app đang trên màn hình và chưa có lần hỏi nào đang chờ.
    if (t != xem() || !dangTrenManHinh || dangHoiThongBao) { xong("default"); return }
    dangHoiThongBao = true
    Quyen.hoiThongBao(this, kho, may) { daCap ->
      if (!daCap) daTuChoiThongBao += may
      // Người dùng đã cho phép nhưng hệ thống chưa cho: chờ kết quả xin quyền hệ thống.
      if (daCap && !ThongBao.heThongCho(this)) {
        // When the OS refuses, the answer is "default" and the site is not marked denied, so the
        // page may ask again later.
        choQuyenHeThong = {
          dangHoiThongBao = false
          xong(if (it) "granted" else "default")
        }; return@hoiThongBao
      }
      // dangHoiThongBao is cleared on every completion path, including the deferred one above.
      dangHoiThongBao = false
      xong(if (daCap) "granted" else "denied")
    }
  }

  /**
   * Clearing tichLuy stops scroll left over from the previous tab from counting toward this one.
   */
  private fun chonThe(i: Int) {
    dangXem = i; tichLuy = 0; hienThe(); ve(); ghiThe()
    xem()?.let { doMauNen(it) }
  }

  /**
   * Blank, about:blank and data: addresses are not saved, so restore never reopens them. The index
   * is stored unfiltered, and onCreate clamps it.
   */
  private fun ghiThe() {
    kho.theDangMo = the.map { it.diaChi }.filter { it.isNotBlank() && it != "about:blank" && !it.startsWith("data:") }
    kho.theDangXem = dangXem
  }

  override fun onPause() {
    super.onPause()
    ghiThe()
    if (dangNghe) dungNghe()
  }

  /**
   * Returning to the foreground stops the background checks and turns the service off unless the
   * viewed tab is still playing.
   */
  override fun onStart() {
    super.onStart()
    dangTrenManHinh = true
    nhipNen.removeCallbacks(soiNen)
    xem()?.web?.let { PhatNen.dangPhat(it) { co -> if (!co) PhatNen.tatDichVu(this) } } ?: PhatNen.tatDichVu(this)
  }

  // Theo dõi âm thanh của hệ thống để bật dịch vụ phát nền khi tab đang phát tiếng.
  private val ngheTieng = object : AudioManager.AudioPlaybackCallback() {
    // Reacts only while visible; then any playback change that finds the viewed tab audible starts
    // the service.
    override fun onPlaybackConfigChanged(dang: List<AudioPlaybackConfiguration>) {
      if (!dangTrenManHinh) return
      xem()?.let { PhatNen.dangPhat(it.web) { co ->
        if (co && dangTrenManHinh) PhatNen.batDichVu(this@MainActivity)
      } }
    }
  }

  // Kiểm tra lại mỗi 15 giây khi app ở nền; im tiếng hai lần liên tiếp thì tắt phát nền.
  private val soiNen = object : Runnable {
    override fun run() {
      val web = xem()?.web
      if (web == null) { PhatNen.tatDichVu(this@MainActivity); return }
      PhatNen.dangPhat(web) { co ->
        if (dangTrenManHinh) return@dangPhat
        // Two silent checks in a row end playback: silent then silent reaches 2, and any audible
        // check resets the count to 0.
        lanIm = if (co) 0 else lanIm + 1
        if (lanIm < 2) nhipNen.postDelayed(this, 15_000)
        else { web.anThat(); PhatNen.tatDichVu(this@MainActivity) }
      }
    }
  }

  /**
   * The silence count starts fresh on each stop. The service and the first check 15 seconds later
   * start only if the viewed tab is audible and the app is still off screen when the async answer
   * arrives.
   */
  override fun onStop() {
    super.onStop()
    dangTrenManHinh = false
    lanIm = 0
    val web = xem()?.web ?: return
    PhatNen.dangPhat(web) { co ->
      if (co && !dangTrenManHinh) {
        PhatNen.batDichVu(this)
        nhipNen.postDelayed(soiNen, 15_000)
      }
    }
  }

  /**
   * Refuses to close the last tab. Closing the viewed last tab moves the view back one: with 3
   * tabs viewing index 2, closing 2 gives 1. Closing a tab before the viewed one keeps that tab
   * viewed.
   */
  private fun dongThe(i: Int) {
    if (the.size <= 1) return
    the.removeAt(i).huy()
    if (i < dangXem || dangXem >= the.size) dangXem--
    hienThe(); ve(); ghiThe()
  }

  /**
   * Other tabs' WebViews stay alive but detached; only the viewed one is attached.
   */
  private fun hienThe() {
    khung.removeAllViews()
    xem()?.let { khung.addView(it.web) }
    thanh.datSoThe(the.size)
  }

  private fun di(nhap: String) {
    val s = nhap.trim(); if (s.isEmpty()) return
    val url = when {
      s.startsWith("http://") || s.startsWith("https://") -> s
      "." in s && " " !in s                               -> "https://$s"
      else -> TIM_KIEM + URLEncoder.encode(s, "UTF-8")
    }
    xem()?.mo(url)
  }

  /**
   * Called through each Tab's change callback, so the bar, back button and progress strip follow
   * the viewed page.
   */
  private fun ve() {
    val t = xem() ?: return
    thanh.datDiaChi(t.diaChi); thanh.datTrang(t.diaChi); thanh.datLuiDuoc(t.web.canGoBack())
    thanh.datSoThe(the.size); tienDo.visibility = if (t.dangTai) View.VISIBLE else View.GONE
  }

  /**
   * Empty input shows a grid of one entry per site, up to 12; otherwise the filtered history list,
   * up to 8.
   */
  private fun locGoiY(chu: String) {
    val ds = kho.lichSu()
    if (chu.isBlank()) {
      goiY.hienLuoi(BieuTuong.moiTrangMotMuc(ds).take(SO_O_LUOI))
      return
    }
    goiY.hienDanhSach(Kho.loc(ds, chu).take(SO_GOI_Y))
  }

  /**
   * Runs the filter, records whether the list showed, how many entries it had and whether it was
   * the grid, then hides it again.
   */
  internal fun thuGoiY(chu: String): Triple<Boolean, Int, Boolean> {
    locGoiY(chu)
    val ban = Triple(goiY.dangHien, goiY.soMuc, goiY.laLuoi)
    goiY.an()
    return ban
  }

  internal fun thuSoThe(): Int = the.size
  internal fun thuLogoHien(): Boolean = thanh.logoDangHien
  internal fun thuTrangHienTai(): String = xem()?.diaChi ?: ""

  /**
   * Tapping while listening stops instead. Interim text fills the address box and suggestions, and
   * a final result, end or error stops listening.
   */
  private fun bamMic() {
    if (dangNghe) { dungNghe(); return }
    if (!noi.dungDuocTrenMay) { khoe(Loi.t("noi.khongCoTrenMay")); return }
    noi.xinQuyen { duoc ->
      if (!duoc) { khoe(Loi.t("noi.chuaCapQuyen")); return@xinQuyen }
      dangNghe = true; thanh.datDangNghe(true)
      noi.batDau { ket -> runOnUiThread { when (ket) {
        is Noi.Ket.Chu -> { thanh.datChu(ket.chu); locGoiY(ket.chu); if (ket.xong) dungNghe() }
        Noi.Ket.Het    -> dungNghe()
        is Noi.Ket.Hong -> { dungNghe(); khoe(Loi.t("noi.khongNghe")) }
      } } }
    }
  }

  private fun dungNghe() {
    noi.dung(); dangNghe = false; thanh.datDangNghe(false)
  }

  /**
   * Closes any open overlay first, pads the new one by the saved insets because the window draws
   * edge to edge, and adds it above goc.
   */
  private fun moKhungPhu(v: View) {
    dongKhungPhu()
    khungPhu = v
    v.setPadding(0, leTren, 0, leDuoi)
    addContentView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
  }

  /**
   * The fields are cleared before teardown, so late close or address callbacks from that WebView
   * no longer match webPhu.
   */
  private fun dongKhungPhu() {
    khungPhu?.let { (it.parent as? ViewGroup)?.removeView(it) }
    khungPhu = null

    webPhu?.let {
      webPhu = null
      tenPhu = null
      (it.parent as? ViewGroup)?.removeView(it)
      it.stopLoading()
      // Hủy WebView của cửa sổ phụ ở lượt sau, khi nó đã được gỡ khỏi giao diện.
      Handler(Looper.getMainLooper()).post { it.destroy() }
    }
  }

  /**
   * webPhu is set only after moKhungPhu, because moKhungPhu calls dongKhungPhu, which would
   * otherwise destroy the new popup.
   */
  private fun moCuaSoThat(p: WebView) {
    val (khung, ten) = ManHinh.cuaSo(this, p, ::dongKhungPhu)
    moKhungPhu(khung)
    webPhu = p; tenPhu = ten
  }

  /**
   * Closing a tab rebuilds the list immediately so it shows the remaining tabs.
   */
  private fun moCacThe() {
    moKhungPhu(ManHinh.cacThe(this, the.map { it.tieuDe to it.diaChi }, dangXem,
      { dongKhungPhu(); chonThe(it) },
      { dongThe(it); dongKhungPhu(); moCacThe() },
      { dongKhungPhu(); moThe(kho.trangChu) }, ::dongKhungPhu))
  }

  /**
   * coSao tells the panel whether the viewed page is already bookmarked. Clearing history also
   * clears the stored icons.
   */
  private fun moLichSu() {
    val ht = xem()
    val coSao = ht != null && kho.coDauTrang(ht.diaChi)
    moKhungPhu(ManHinh.lichSu(this, kho.lichSu(), coSao,
      { dongKhungPhu(); lamViec(it) }, { dongKhungPhu(); xem()?.mo(it) },
      { kho.xoaLichSu(); BieuTuong.xoaHet(this); dongKhungPhu() }, ::dongKhungPhu))
  }

  /**
   * Actions chosen from the history panel; the bookmark entry toggles, and a blank address cannot
   * be bookmarked.
   */
  private fun lamViec(viec: String) {
    val t = xem() ?: return
    when (viec) {
      "dauTrang.doi" -> if (t.diaChi.isBlank()) khoe(Loi.t("dauTrang.hong")) else
        if (kho.coDauTrang(t.diaChi)) { kho.boDauTrang(t.diaChi); khoe(Loi.t("dauTrang.daBo")) }
        else { kho.themDauTrang(t.diaChi, t.tieuDe); khoe(Loi.t("dauTrang.daThem")) }
      "taiVe"    -> moTaiVe()
      "hop"      -> moKhungPhu(ManHinh.hop(this, { dongKhungPhu(); moThe(it) }, ::dongKhungPhu))
      "matKhau"  -> moManMatKhau()
      "dauTrang" -> moManDauTrang()
      "caiDat"   -> moManCaiDat()
    }
  }

  /**
   * Errors when no app handles the downloads view and shows a message instead of crashing.
   */
  private fun moTaiVe() {
    try { startActivity(Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)) }
    catch (_: Throwable) { khoe(Loi.t("taiVe.khongMo")) }
  }

  private fun khoe(chu: String) = Toast.makeText(this, chu, Toast.LENGTH_LONG).show()

  /**
   * A host is parsed from the page address, and an unparsable address or empty host skips the
   * prompt. The save happens only after the user confirms and the prompt succeeds.
   */
  private fun hoiLuuMatKhau(diaChi: String, taiKhoan: String, matKhau: String) {
    if (!mk.dungDuoc()) return
    val host = try { URI(diaChi).host } catch (_: Throwable) { null } ?: ""
    if (host.isEmpty()) return
    AlertDialog.Builder(this)
      .setTitle(Loi.t("hoiLuu.tieuDe"))
      .setMessage(host + "\n" + taiKhoan.ifEmpty { "—" })
      .setPositiveButton(Loi.t("hoiLuu.luu")) { _, _ ->
        Khoa.hoi(this, Loi.t("khoa.tieuDe"), Loi.t("khoa.moTa")) { duoc ->
          runOnUiThread {
            if (!duoc) { khoe(Loi.t("mk.canXacThuc")); return@runOnUiThread }
            when (mk.luuK(diaChi, taiKhoan, matKhau)) {
              is MatKhau.Ket.Duoc  -> {}
              MatKhau.Ket.CanXacThuc -> khoe(Loi.t("mk.canXacThuc"))
              MatKhau.Ket.KhoaDaHuy  -> khoe(Loi.t("mk.khoaDaHuy"))
              MatKhau.Ket.Hong       -> khoe(Loi.t("matKhau.khongDung"))
            }
          }
        }
      }
      .setNegativeButton(Loi.t("hoiLuu.thoi"), null)
      .show()
  }

  /**
   * Each callback closes and reopens the panel when its content changes. A language change sets
   * moLaiCaiDat before recreate so the new instance reopens settings; picking the current language
   * does nothing.
   */
  private fun moManCaiDat() {
    moKhungPhu(ManHinh.caiDat(this, kho, tongChan,
      { // ngôn ngữ
        val nhan = arrayOf("English", "Tiếng Việt")
        val muc  = arrayOf(Loi.Ngu.EN, Loi.Ngu.VI)
        AlertDialog.Builder(this)
          .setTitle(Loi.t("caiDat.chonNgonNgu"))
          .setSingleChoiceItems(nhan, muc.indexOf(Loi.ngu)) { di, i ->
            di.dismiss()
            if (muc[i] != Loi.ngu) {
              Loi.ngu = muc[i]; kho.ngonNgu = Loi.ngu.name
              moLaiCaiDat = true; dongKhungPhu(); recreate()
            }
          }
          .setNegativeButton(Loi.t("thanh.thoi"), null).show()
      },
      { on ->
        kho.chanQuangCao = on
        // Turning blocking off releases the filter; turning it on reloads it from assets.
        if (on) dungLoc() else Loc.giaiPhong()
        khoe(Loi.t(if (on) "caiDat.chanBat" else "caiDat.chanTat"))
      },
      { // đặt trang đang xem làm trang chủ
        val url = xem()?.diaChi ?: ""
        if (url.isBlank()) khoe(Loi.t("caiDat.trangChuHong"))
        else { kho.trangChu = url; khoe(Loi.t("caiDat.trangChuXong")) }
        dongKhungPhu(); moManCaiDat()
      },
      { // xóa dữ liệu
        AlertDialog.Builder(this).setTitle(Loi.t("caiDat.xoaDuLieu"))
          .setMessage(Loi.t("caiDat.xoaHoi"))
          .setPositiveButton(Loi.t("lichSu.xoaThat")) { _, _ ->
            xoaHetDuLieu(); khoe(Loi.t("caiDat.xoaXong")); dongKhungPhu(); moManCaiDat()
          }
          .setNegativeButton(Loi.t("thanh.thoi"), null).show()
      },
      { // chính sách
        dongKhungPhu()
        moKhungPhu(ManHinh.phapLy(this, it, ::dongKhungPhu))
      },
      { dongKhungPhu(); moManQuyen() },
      ::dongKhungPhu))
  }

  private fun moManQuyen() {
    moKhungPhu(ManHinh.quyen(this, kho,
      { dongKhungPhu(); moManQuyen() }, { dongKhungPhu(); moManCaiDat() }))
  }

  /**
   * Tải bộ lọc quảng cáo từ assets rồi đưa sang Loc.
   */
  private fun dungLoc() {
    // Reads the whole asset into memory before handing it over.
    Loc.dung(assets.open("bo-loc.txt").bufferedReader().use { it.readText() })
  }

  /**
   * Clears WebView caches, history, storage and cookies, notification grants and schedules, then
   * app history and icons. Tabs are removed from the end so the first survives and is sent to the
   * home page.
   */
  private fun xoaHetDuLieu() {
    the.forEach { it.web.clearCache(true); it.web.clearHistory() }
    WebStorage.getInstance().deleteAllData()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    kho.thuHoiHetQuyen()
    ThongBao.huyHet(this, null)
    DayTin.boNeuHetQuyen(this, kho)
    kho.xoaLichSu()
    BieuTuong.xoaHet(this)
    // Chỉ giữ lại một tab và đưa nó về trang chủ.
    while (the.size > 1) the.removeAt(the.size - 1).huy()
    dangXem = 0; the.firstOrNull()?.mo(kho.trangChu); ghiThe(); hienThe(); ve()
  }

  /**
   * Removing all bookmarks asks for confirmation; removing one reopens the panel so the list
   * updates.
   */
  private fun moManDauTrang() {
    moKhungPhu(ManHinh.danhSach(this,
      Loi.t("menu.dauTrang"), kho.dauTrang(),
      Loi.t("dauTrang.xoaHet"),
      { dongKhungPhu(); xem()?.mo(it) },
      {
        AlertDialog.Builder(this).setTitle(Loi.t("dauTrang.xoaHet"))
          .setPositiveButton(Loi.t("lichSu.xoaThat")) { _, _ ->
            kho.dauTrang().forEach { kho.boDauTrang(it.url) }; dongKhungPhu(); moManDauTrang()
          }.setNegativeButton(Loi.t("thanh.thoi"), null).show()
      }, ::dongKhungPhu,
      Loi.t("dauTrang.goiY"),
      { kho.boDauTrang(it.url); dongKhungPhu(); moManDauTrang() }))
  }

  private fun moManMatKhau() {
    moKhungPhu(ManHinh.matKhau(this, mk, { dongKhungPhu(); moManMatKhau() }, ::dongKhungPhu))
  }

  /**
   * Back first closes the address box, then any overlay, then steps back in page history, and only
   * then leaves.
   */
  override fun onBackPressed() {
    when {
      thanh.dangNhap -> thanh.dongODiaChi()
      khungPhu != null -> dongKhungPhu()
      xem()?.web?.canGoBack() == true -> xem()?.web?.goBack()
      else -> super.onBackPressed()
    }
  }

  /**
   * Releases listeners, the background check, the service, the popup window, every tab and the
   * filter.
   */
  override fun onDestroy() {
    super.onDestroy()
    noi.dung()
    getSystemService(AudioManager::class.java).unregisterAudioPlaybackCallback(ngheTieng)
    nhipNen.removeCallbacks(soiNen)
    PhatNen.tatDichVu(this)
    dongKhungPhu()
    the.forEach(Tab::huy)
    Loc.giaiPhong()
  }
}

/**
 * The main frame wins first, then the Accept header, then the URL extension.
 */
fun loai(req: WebResourceRequest): String {
    if (req.isForMainFrame) return "document"
    val accept = req.requestHeaders["Accept"]?.lowercase()
    if (accept != null) {
        when {
            accept.startsWith("text/css") -> return "stylesheet"
            accept.startsWith("image/") -> return "image"
            // The substring checks come after the prefix checks, so text/css and image/ match
            // first.
            accept.contains("javascript") -> return "script"
            accept.contains("font") -> return "font"
        }
    }
    // The query is dropped, so "a.js?v=2" gives "script". A "#fragment" is not dropped.
    val path = req.url.toString().substringBefore('?').lowercase()
    return when {
        path.endsWith(".js") -> "script"
        path.endsWith(".css") -> "stylesheet"
        path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ||
        path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".svg") -> "image"
        path.endsWith(".woff") || path.endsWith(".woff2") || path.endsWith(".ttf") -> "font"
        else -> "other"
    }
}
