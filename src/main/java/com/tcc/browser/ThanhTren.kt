package com.tcc.browser

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Thanh trên gọn:
 *   dòng ô nhập : gõ địa chỉ / tìm kiếm + mic + Thôi
 *   dòng hàng   : Logo (ẩn ở trang TCC) · ⚠ (trang http) · Tìm · Thẻ · Lịch sử · Vi · Ẩn danh · Lùi
 */
class ThanhTren(private val activity: Activity) : FrameLayout(activity) {

    private val dp = activity.resources.displayMetrics.density
    private fun px(v: Int) = (v * dp).toInt()
    /**
     * At density 2.0 this is 96 px. toInt truncates fractional pixels.
     */
    val caoPx: Int = px(CAO_DP)

    // ── nút trên hàng ──
    var khiBamLogo: () -> Unit = {}
    var khiBamThe: () -> Unit = {}
    var khiBamLichSu: () -> Unit = {}
    var khiBamVi: () -> Unit = {}
    var khiBamAnDanh: () -> Unit = {}
    var khiBamLui: () -> Unit = {}
    var khiBamMic: () -> Unit = {}

    // ── dòng ô nhập ──
    var khiGuiDiaChi: (String) -> Unit = {}
    var khiMoO: () -> Unit = {}
    var khiDongO: () -> Unit = {}
    var khiDoiChu: (String) -> Unit = {}

    private val hang = LinearLayout(activity)
    private val logo = nut(R.drawable.ic_tcc, Loi.t("thanh.veTrangChu"), le = 6) { khiBamLogo() }
    private val nutTim = nut(R.drawable.ic_tim, Loi.t("diaChi.goiY")) { moODiaChi() }
    private val anhThe = ImageView(activity).apply { setImageResource(R.drawable.ic_the) }
    private val soThe = TextView(activity).apply {
        textSize = 10f; gravity = Gravity.CENTER
        typeface = Typeface.DEFAULT_BOLD; includeFontPadding = false
    }
    private val nutThe = FrameLayout(activity).apply {
        addView(anhThe, LayoutParams(px(24), px(24), Gravity.CENTER))
        addView(soThe, LayoutParams(px(24), px(24), Gravity.CENTER))
        isClickable = true; isFocusable = true; setOnClickListener { khiBamThe() }
    }
    private val nutLichSu = nut(R.drawable.ic_lich_su, Loi.t("menu.lichSu")) { khiBamLichSu() }
    private val nutVi = nut(R.drawable.ic_vi, Loi.t("vi.ten")) { khiBamVi() }
    private val nutAnDanh = nut(R.drawable.ic_an_danh, Loi.t("anDanh.mo")) { khiBamAnDanh() }
    private val nutLui = nut(R.drawable.ic_lui, Loi.t("nut.quayLai")) { khiBamLui() }
    /** Trang http:// thường → hiện cảnh báo kín đáo. */
    private val khongAnToan = TextView(activity).apply {
        text = "⚠"; textSize = 17f; gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#c2571a"))
        contentDescription = Loi.t("mang.khongAnToan")
        setOnClickListener {
            Toast.makeText(
                activity, Loi.t("mang.khongAnToan"),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // ── dòng ô nhập ──
    private val khungDiaChi = LinearLayout(activity)
    private val oNhap = LinearLayout(activity)
    val oDiaChi = EditText(activity)
    private val nutMic = nut(R.drawable.ic_mic, Loi.t("noi.batDau"), le = 9) { khiBamMic() }
    private val nutThoi = TextView(activity)

    var banRieng: Boolean = false
        set(v) {
            field = v
            nutAnDanh.contentDescription = Loi.t(if (v) "anDanh.dong" else "anDanh.mo")
            // This recolors with null, so outside private mode the bar falls back to white until
            // the next nhuom call with the page color.
            veHang(); nhuom(null)
        }

    // ẩn/hiện nút ẩn danh trên hàng
    private var anDanhDungDuoc = true

    /** Logo chỉ hiện khi trang không phải của TCC. */
    private var hienLogo = true

    /** Đang ở chế độ gõ địa chỉ hay không. */
    var dangNhap = false
        private set

    /** Đang hiện logo hay không. */
    val logoDangHien: Boolean get() = hienLogo

    private var laHttp: Boolean = false

    private var mauChu = Color.BLACK
    private var mauHinh = MAU_HINH_SANG
    /**
     * Nền sáng hay tối — lớp khác đọc cờ này để chọn màu cho tương phản với nền.
     * false ở ẩn danh.
     */
    var nenSang = true
        private set

    init {
        // Children are clipped to the bar, so the fade animations and the ring never draw outside
        // it.
        setClipToPadding(true)
        setClipChildren(true)
        nenBam(nutThe)

        // hàng icon
        hang.orientation = LinearLayout.HORIZONTAL
        hang.gravity = Gravity.CENTER_VERTICAL
        hang.setPadding(px(10), 0, px(10), 0)
        // The address frame is added after the row, so it draws on top of it. Both are caoPx tall
        // and pinned to the bottom, below any top padding from datLeTren.
        addView(hang, LayoutParams(MATCH_PARENT, caoPx, Gravity.BOTTOM))
        dungODiaChi()
        addView(khungDiaChi, LayoutParams(MATCH_PARENT, caoPx, Gravity.BOTTOM))
        datLuiDuoc(false)
        veHang()
        nhuom(null)
    }

    /**
     * The padding frames the icon inside its cell. The default 10 in a 44 dp cell leaves 24 dp,
     * the logo's 6 leaves 32 dp, and the mic's 9 in 38 dp leaves 20 dp.
     */
    private fun nut(anh: Int, nhan: String, le: Int = 10, lam: () -> Unit): ImageView =
        ImageView(activity).apply {
            setImageResource(anh)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(px(le), px(le), px(le), px(le))
            contentDescription = nhan
            isClickable = true; isFocusable = true
            nenBam(this)
            setOnClickListener { lam() }
        }

    private fun nenBam(v: View) {
        val tv = TypedValue()
        // If the theme does not resolve the attribute, the view keeps its current background.
        if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true))
            v.setBackgroundResource(tv.resourceId)
    }

    /** Xếp lại hàng theo trạng thái hiện tại — ẩn nút không dùng. */
    private fun veHang() {
        // Every view is removed before being re-added, because a view that still has a parent
        // cannot be added again.
        hang.removeAllViews()
        val dsach = mutableListOf<View>()
        if (hienLogo) dsach.add(logo)
        if (laHttp) dsach.add(khongAnToan)
        dsach.add(nutTim)
        if (!banRieng) {
            dsach.add(nutThe)
            dsach.add(nutLichSu)
            dsach.add(nutVi)
        }
        if (anDanhDungDuoc) dsach.add(nutAnDanh)
        dsach.add(nutLui)
        // nút cỡ cố định, xen giữa là khoảng trống chia đều
        dsach.forEachIndexed { i, v ->
            if (i > 0) hang.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
            hang.addView(v, LinearLayout.LayoutParams(px(NUT_DP), px(NUT_DP)))
        }
    }

    // ── ô địa chỉ ──

    private fun dungODiaChi() {
        khungDiaChi.orientation = LinearLayout.HORIZONTAL
        khungDiaChi.gravity = Gravity.CENTER_VERTICAL
        khungDiaChi.setPadding(px(10), 0, px(4), 0)
        khungDiaChi.visibility = View.GONE
        khungDiaChi.isClickable = true   // chặn chạm lọt xuống WebView

        oDiaChi.apply {
            setSingleLine(); hint = Loi.t("diaChi.goiY")
            textSize = 15f; background = null
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            // chạm vào có sẵn địa chỉ để gõ đè — đỡ phải xóa tay
            setSelectAllOnFocus(true)
            setPadding(px(12), 0, px(2), 0)
            setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_GO) {
                    // The text is read first. khiGuiDiaChi then runs after the box has closed,
                    // with dangNhap already false.
                    val v = text.toString(); dongODiaChi(); khiGuiDiaChi(v); true
                } else false
            }
            // báo ra ngoài chữ đang gõ khi ô đang mở
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Text set from code while the box is closed, for example by datDiaChi, does
                    // not reach khiDoiChu. Only typing into the open, focused box does.
                    if (dangNhap && oDiaChi.hasFocus()) khiDoiChu(s?.toString() ?: "")
                }
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            })
        }

        // ô nhập bo góc: địa chỉ + mic
        oNhap.orientation = LinearLayout.HORIZONTAL
        oNhap.gravity = Gravity.CENTER_VERTICAL
        oNhap.background = GradientDrawable().apply {
            cornerRadius = px(10).toFloat(); setColor(NEN_O_SANG)
        }
        oNhap.addView(oDiaChi, LinearLayout.LayoutParams(0, px(38), 1f))
        oNhap.addView(nutMic, LinearLayout.LayoutParams(px(38), px(38)))

        nutThoi.apply {
            text = Loi.t("thanh.thoi"); textSize = 15f
            gravity = Gravity.CENTER; setPadding(px(12), 0, px(10), 0)
            setOnClickListener { dongODiaChi() }
        }
        // nút Thôi nằm ngoài ô nhập
        khungDiaChi.addView(oNhap, LinearLayout.LayoutParams(0, px(38), 1f))
        khungDiaChi.addView(nutThoi, LinearLayout.LayoutParams(WRAP_CONTENT, px(38)))
    }

    private val banPhim get() =
        activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

    fun moODiaChi() {
        dangNhap = true
        // This stops any fade-out still running from dongODiaChi before the alpha is reset to 0
        // and faded in.
        khungDiaChi.animate().cancel()
        khungDiaChi.visibility = View.VISIBLE
        khungDiaChi.alpha = 0f
        khungDiaChi.animate().alpha(1f).setDuration(180).start()
        oDiaChi.requestFocus()
        oDiaChi.selectAll()
        // hiện bàn phím khi giao diện đã vẽ xong
        oDiaChi.post { banPhim.showSoftInput(oDiaChi, InputMethodManager.SHOW_IMPLICIT) }
        khiMoO()
    }

    fun dongODiaChi() {
        // Closing an already closed box does nothing, so khiDongO never fires twice in a row.
        if (!dangNhap) return
        dangNhap = false
        khiDongO()
        banPhim.hideSoftInputFromWindow(oDiaChi.windowToken, 0)
        oDiaChi.clearFocus()
        // The end action checks dangNhap again, so if the box is reopened during the 180 ms
        // fade-out, the frame is not hidden underneath it.
        khungDiaChi.animate().alpha(0f).setDuration(180)
            .withEndAction { if (!dangNhap) khungDiaChi.visibility = View.GONE }
            .start()
    }

    /**
     * This does not overwrite what the user is typing while the box has focus.
     */
    fun datDiaChi(s: String) { if (!oDiaChi.hasFocus()) oDiaChi.setText(s) }

    /** Đặt chữ vào ô, con trỏ ở cuối. */
    fun datChu(s: String) { oDiaChi.setText(s); oDiaChi.setSelection(s.length) }

    fun datLuiDuoc(d: Boolean) {
        nutLui.isEnabled = d
        // The button dims to 35% opacity and ignores taps when there is no page to go back to.
        nutLui.alpha = if (d) 1f else 0.35f
    }

    fun datSoThe(n: Int) {
        // Counts above 99 are shown as ∞ to fit the 24 dp badge. The content description still
        // gives the exact number.
        soThe.text = if (n > 99) "∞" else n.toString()
        nutThe.contentDescription = Loi.t("the.soThe").replace("{n}", n.toString())
    }

    // trang http → hiện nút cảnh báo kín đáo (trang TCC ẩn logo)
    fun datTrang(url: String) {
        val khoa = BieuTuong.khoa(url)
        // The logo is shown whenever the key is null or is not TCC's.
        val hien = !(khoa != null && BieuTuong.laTcc(khoa))
        val http = url.startsWith("http://")
        // The row is rebuilt only when the logo or warning state actually changes.
        if (hien != hienLogo || http != laHttp) {
            hienLogo = hien; laHttp = http
            veHang()
        }
    }

    fun datMicDungDuoc(d: Boolean) { nutMic.visibility = if (d) View.VISIBLE else View.GONE }

    fun datAnDanhDungDuoc(d: Boolean) {
        if (d == anDanhDungDuoc) return
        anDanhDungDuoc = d
        veHang()
    }

    fun datDangNghe(n: Boolean) {
        // When not listening, the mic uses the current mauHinh. A later nhuom call also retints
        // the mic, which replaces the red.
        nutMic.imageTintList = ColorStateList.valueOf(if (n) 0xFFE53935.toInt() else mauHinh)
        nutMic.contentDescription = Loi.t(if (n) "noi.dangNghe" else "noi.batDau")
        oDiaChi.hint = Loi.t(if (n) "noi.dangNghe" else "diaChi.goiY")
    }

    /** Ẩn/hiện hàng icon (giữ ô địa chỉ). */
    fun datHienNoiDung(h: Boolean) {
        // Only the alpha changes. The row keeps its size and position in the layout.
        hang.animate().alpha(if (h) 1f else 0f).setDuration(200).start()
    }

    /** Chừa khoảng trống phía trên. */
    fun datLeTren(le: Int) { setPadding(0, le, 0, 0) }

    /** Ở ẩn danh, nút ẩn danh có vòng viền để dễ nhận ra. */
    private fun veNutAnDanh() {
        if (banRieng) {
            val vong = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(px(2), MAU_HINH_RIENG)
            }
            // The 5 dp inset draws the ring at 34 dp inside the 44 dp button.
            nutAnDanh.background = InsetDrawable(vong, px(5))
        } else {
            // Leaving private mode restores the press ripple in place of the ring.
            nenBam(nutAnDanh)
        }
    }

    /**
     * Nhuộm thanh theo màu nền [mau] của trang (null → trắng);
     * ẩn danh luôn dùng nền riêng.
     */
    fun nhuom(mau: Int?) {
        // Private mode ignores mau. Otherwise null means white.
        val nen = if (banRieng) MAU_NEN_RIENG else mau ?: Color.WHITE
        setBackgroundColor(nen)
        khungDiaChi.setBackgroundColor(nen)
        // ẩn danh luôn tính là nền tối
        val sang = !banRieng && Mau.doSang(nen) > 0.5
        nenSang = sang
        mauChu = when { banRieng -> MAU_HINH_RIENG; sang -> 0xFF1C1C1E.toInt(); else -> Color.WHITE }
        // màu hình: riêng ở ẩn danh, xám trên nền sáng, trắng trên nền tối
        mauHinh = when { banRieng -> MAU_HINH_RIENG; sang -> MAU_HINH_SANG; else -> Color.WHITE }
        val tint = ColorStateList.valueOf(mauHinh)
        listOf(nutTim, anhThe, nutLichSu, nutVi, nutAnDanh, nutLui, nutMic).forEach { it.imageTintList = tint }
        veNutAnDanh()   // vẽ lại viền nút ẩn danh theo chế độ hiện tại
        soThe.setTextColor(mauChu); nutThoi.setTextColor(mauChu); oDiaChi.setTextColor(mauChu)
        oDiaChi.setHintTextColor(if (sang) 0xFF8E8E93.toInt() else 0x99FFFFFF.toInt())
        // nền ô nhập: xám nhạt trên nền sáng, trắng mờ trên nền tối
        (oNhap.background as? GradientDrawable)
            ?.setColor(if (sang) NEN_O_SANG else NEN_O_TOI)
    }

    companion object {
        const val CAO_DP = 48
        private const val NUT_DP = 44

        /** Nền ô nhập trên nền sáng / tối. */
        private const val NEN_O_SANG = 0xFFF0F0F3.toInt()
        private const val NEN_O_TOI = 0x24FFFFFF

        const val MAU_HINH_SANG = 0xFFAAAAAA.toInt()    // màu hình trên nền sáng
        const val MAU_HINH_RIENG = 0xFF46D5B3.toInt()   // màu hình và chữ ở ẩn danh
        const val MAU_NEN_RIENG = 0xFF0F1115.toInt()    // nền ở ẩn danh
    }
}
