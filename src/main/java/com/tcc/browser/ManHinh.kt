/*
 * Builds the browser's panel screens in code: the menu with history, tabs, lists, settings,
 * permissions, passwords, legal text and a link box. Each public builder assembles its content and
 * passes it to khung, which adds the title bar and a close button that calls the caller's dongLai.
 * Most builders report user actions only through the caller's lambdas, and veLai lets the caller
 * rebuild the screen after a change. quyen and matKhau are the exceptions: they call kho,
 * ThongBao, DayTin or mk directly and then call veLai. The history list recycles its rows through
 * two tags, "dong-muc" from dongMuc and "boc" from boc, so those two functions must keep the same
 * child layout.
 */
package com.tcc.browser

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Các màn giao diện dựng bằng mã: menu kèm lịch sử, thẻ, danh mục, cài đặt,
 * quyền, mật khẩu, pháp lý và hộp nhập link.
 *
 * Mỗi màn trả lại một [View] tự lo khung trên, nút đóng và việc cuộn.
 */
object ManHinh {

    /**
     * Screen background for every khung and for the history ListView.
     */
    private const val NEN = 0xFFF2F2F6.toInt()
    /**
     * Used for separator lines and to tint the row chevron.
     */
    private const val VIEN = 0xFFE3E3E8.toInt()
    private const val CHU = 0xFF1C1C1E.toInt()
    /**
     * Secondary text and the default icon tint in muc.
     */
    private const val PHU = 0xFF8A8A8E.toInt()
    /**
     * Accent colour for "new tab", upgrade and link-box actions.
     */
    private const val CAM = 0xFFFF8A3D.toInt()
    /**
     * Marks destructive rows. muc compares against this exact value to decide whether the icon
     * turns red too.
     */
    private const val DO = 0xFFD92E2E.toInt()

    /**
     * Multiplies by display density and truncates toward zero. For example, 14f at density 2.75
     * gives 38.5, which becomes 38 pixels. It uses density, not the font scale.
     */
    private fun px(a: Activity, dp: Float) =
        (dp * a.resources.displayMetrics.density).toInt()

    /**
     * Shows a long toast. Callers that get their result in a callback first switch to the UI
     * thread with runOnUiThread.
     */
    private fun khoe(a: Activity, s: String) =
        Toast.makeText(a, s, Toast.LENGTH_LONG).show()

    /** Nền hiệu ứng chạm lấy từ theme. */
    private fun nenCham(a: Activity): Drawable? {
        // Reads the theme's ripple or selection background. The TypedArray must be recycled, so
        // the drawable is read before recycle() and then returned.
        val ta = a.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        val bg = ta.getDrawable(0)
        ta.recycle()
        return bg
    }

    // ── Thành phần chung ────────────────────────────────────────────────

    /** Một miếng trắng bo góc, xếp dọc. */
    fun the(a: Activity) = LinearLayout(a).apply {
        // Children stack vertically, one row per entry.
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = px(a, 14f).toFloat()
        }
        // Clips children to the rounded outline, so a row's ripple or white background does not
        // spill past the 14dp corners.
        clipToOutline = true
    }

    /** Thêm [t] vào [cha] với lề hai bên và lề trên [tren]. */
    private fun vaoKhung(cha: LinearLayout, t: View, tren: Float = 10f) {
        // The cast assumes cha was built with an Activity context; any other context throws
        // ClassCastException here.
        val a = cha.context as Activity
        // Full width, natural height.
        cha.addView(t, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            leftMargin = px(a, 12f); rightMargin = px(a, 12f); topMargin = px(a, tren)
        })
    }

    /** Đường mảnh giữa các hàng trong một miếng. */
    private fun gach(a: Activity) = View(a).apply {
        // Height is one raw pixel, not density-scaled, so the line stays hairline on every screen.
        setBackgroundColor(VIEN)
        // The 52dp inset equals muc's 16dp padding plus the 22dp icon plus its 14dp margin, so the
        // line starts exactly under the label text.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
            .apply { leftMargin = px(a, 52f) }   // lùi khỏi mép trái, qua dưới chữ
    }

    /** Nhãn nhóm — chữ nhỏ viết hoa. */
    private fun nhan(a: Activity, chu: String) = TextView(a).apply {
        // uppercase() with no locale argument uses the root locale rules.
        text = chu.uppercase()
        textSize = 12f; setTextColor(PHU); letterSpacing = 0.06f
        setPadding(px(a, 24f), px(a, 18f), px(a, 24f), px(a, 6f))
    }

    /**
     * Wraps a screen body under a header row. The title has width 0 and weight 1, so it takes
     * whatever the close button leaves.
     */
    private fun khung(a: Activity, tieuDe: String, than: View, dong: () -> Unit): View =
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(NEN)
            isClickable = true   // nền không xuyên thủng về trang bên dưới
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // Right padding is smaller than left because the close button carries its own 44dp
                // touch area.
                setPadding(px(a, 20f), px(a, 14f), px(a, 8f), px(a, 12f))
                addView(TextView(a).apply {
                    text = tieuDe; textSize = 22f; setTextColor(CHU)
                    typeface = Typeface.DEFAULT_BOLD
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(TextView(a).apply {
                    text = "✕"; textSize = 19f; setTextColor(PHU)
                    gravity = Gravity.CENTER
                    // The 44dp minimum keeps the ✕ glyph a comfortable touch target.
                    minWidth = px(a, 44f); minHeight = px(a, 44f)
                    background = nenCham(a)
                    contentDescription = Loi.t("chung.dong")
                    setOnClickListener { dong() }
                })
            })
            // Height 0 with weight 1 makes the body fill all space below the header, which lets a
            // ScrollView, ListView or WebView scroll inside it.
            addView(than, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }

    private fun dong(a: Activity, chu: String, lam: () -> Unit) =
        muc(a, null, chu, vao = false, lam = lam)

    /** Mục xóa màu đỏ, hỏi lại trước khi gọi [xoa]. */
    private fun hoiRoiXoa(a: Activity, chu: String, xoa: () -> Unit) =
        muc(a, R.drawable.ic_xoa, chu, mau = DO, vao = false) {
            // The dialog title repeats the row label. xoa runs only on the positive button; the
            // negative button has a null listener and just dismisses.
            AlertDialog.Builder(a).setTitle(chu)
                .setMessage(Loi.t("matKhau.xoaHoi"))
                .setPositiveButton(Loi.t("lichSu.xoaThat")) { _, _ -> xoa() }
                .setNegativeButton(Loi.t("thanh.thoi"), null).show()
        }

    /**
     * Một mục — dùng chung cho menu và cài đặt. Có [giaTri] thì hiện giá trị
     * ở bên phải. Có [lam] thì cả hàng bấm được, kèm mũi tên nếu [vao].
     */
    fun muc(a: Activity, hinh: Int?, chu: String, giaTri: String? = null,
            mau: Int = CHU, vao: Boolean = true, lam: (() -> Unit)? = null) =
        LinearLayout(a).apply {
            // Lays out an optional 22dp icon, a weighted label of up to two lines, an optional
            // single-line value, and a chevron. Without lam the row gets no ripple and no
            // listener, so it is read-only; the blocked-count row in settings works this way.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = px(a, 52f)
            setPadding(px(a, 16f), px(a, 12f), px(a, 16f), px(a, 12f))
            if (hinh != null) {
                addView(ImageView(a).apply {
                    setImageResource(hinh)
                    // The icon turns red only when mau is exactly DO; every other colour gets the
                    // grey tint.
                    setColorFilter(if (mau == DO) DO else PHU)
                }, LinearLayout.LayoutParams(px(a, 22f), px(a, 22f))
                    .apply { marginEnd = px(a, 14f) })
            }
            addView(TextView(a).apply {
                text = chu; textSize = 16f; setTextColor(mau)
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The value view wraps its content and sits after the weighted label, so a long label
            // is ellipsized before the value is.
            if (giaTri != null) addView(TextView(a).apply {
                text = giaTri; textSize = 15f; setTextColor(PHU)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            // Both the ripple and the listener depend on lam. vao only adds the chevron, so vao =
            // false gives a clickable row without an arrow.
            if (lam != null) {
                if (vao) addView(ImageView(a).apply {
                    setImageResource(R.drawable.ic_vao); setColorFilter(VIEN)
                }, LinearLayout.LayoutParams(px(a, 18f), px(a, 18f))
                    .apply { marginStart = px(a, 6f) })
                background = nenCham(a)
                setOnClickListener { lam() }
            }
        }

    /** Hàng trống, kèm gợi ý nếu có. */
    private fun trong(a: Activity, goiY: String? = null) = LinearLayout(a).apply {
        // Centred "empty" message, with the optional hint in smaller text below it.
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        setPadding(px(a, 20f), px(a, 40f), px(a, 20f), px(a, 40f))
        addView(TextView(a).apply {
            text = Loi.t("chung.trong")
            setTextColor(PHU); textSize = 16f; gravity = Gravity.CENTER
        })
        if (goiY != null) addView(TextView(a).apply {
            text = goiY; setTextColor(PHU); textSize = 13f; gravity = Gravity.CENTER
            setPadding(0, px(a, 8f), 0, 0)
        })
    }

    /** Một dòng trang: biểu tượng, tên và địa chỉ. Dùng lại [cu] nếu đúng loại. */
    fun dongMuc(a: Activity, m: Kho.Muc, cu: View? = null): LinearLayout {
        // Builds a row with the child layout [ImageView, vertical LinearLayout with title and
        // url]. The getChildAt casts below rely on this order. Padding is in raw pixels, while the
        // icon size is density-scaled.
        val df = a.resources.displayMetrics.density
        // A recycled view is reused only if it carries the "dong-muc" tag; anything else,
        // including null, gets a fresh row.
        val hang = (cu as? LinearLayout)?.takeIf { it.tag == "dong-muc" } ?: LinearLayout(a).apply {
            tag = "dong-muc"
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(20, 14, 20, 14)
            addView(ImageView(a), LinearLayout.LayoutParams((28 * df).toInt(), (28 * df).toInt())
                .apply { marginEnd = (14 * df).toInt() })
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(a).apply { textSize = 15f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                addView(TextView(a).apply { textSize = 12f; setTextColor(0xFF888888.toInt())
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        // The icon key is BieuTuong.khoa of the url, falling back to the whole url when that
        // returns null. The bitmap is requested at the same 28dp pixel size as the ImageView.
        val maSite = BieuTuong.khoa(m.url) ?: m.url
        (hang.getChildAt(0) as ImageView).setImageBitmap(
            BieuTuong.hinh(a, maSite, (28 * df).toInt()))
        // On a reused row the title and url are overwritten here, so stale text from the previous
        // item never shows.
        val chu = hang.getChildAt(1) as LinearLayout
        (chu.getChildAt(0) as TextView).text = m.ten.ifEmpty { m.url }
        (chu.getChildAt(1) as TextView).text = m.url
        return hang
    }

    /**
     * Builds the main menu with history. Menu cards live in a ListView header and each history
     * entry is a recycled ListView row, so long histories do not inflate every row. The chon keys
     * are plain strings the caller dispatches on.
     */
    fun lichSu(
        a: Activity,
        muc: List<Kho.Muc>,
        coDauTrang: Boolean,
        chon: (String) -> Unit,
        mo: (String) -> Unit,
        xoaLichSu: () -> Unit,
        dongLai: () -> Unit,
    ): View {
        // Các nhóm menu nằm ở phần đầu của ListView; lịch sử là các dòng của nó.
        val dm = ListView(a).apply { divider = null; setBackgroundColor(NEN) }
        // Container for every card shown above the history rows.
        val dau = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Bookmark toggle. Both icon and label flip with coDauTrang, and either way it reports
        // "dauTrang.doi".
        the(a).apply {
            addView(muc(a,
                if (coDauTrang) R.drawable.ic_sao_day else R.drawable.ic_sao,
                Loi.t(if (coDauTrang) "menu.boDauTrang" else "menu.themDauTrang"),
                vao = false) { chon("dauTrang.doi") })
        }.let { vaoKhung(dau, it, 4f) }

        // Navigation cards, with gach separators between rows of the same card.
        the(a).apply {
            addView(muc(a, R.drawable.ic_dau_trang, Loi.t("menu.dauTrang")) { chon("dauTrang") })
            addView(gach(a))
            addView(muc(a, R.drawable.ic_mat_khau, Loi.t("matKhau.ten")) { chon("matKhau") })
            addView(gach(a))
            addView(muc(a, R.drawable.ic_tai_ve, Loi.t("menu.taiVe")) { chon("taiVe") })
        }.let { vaoKhung(dau, it) }

        the(a).apply {
            addView(muc(a, R.drawable.ic_hop, Loi.t("hop.ten")) { chon("hop") })
            addView(gach(a))
            addView(muc(a, R.drawable.ic_cai_dat, Loi.t("menu.caiDat")) { chon("caiDat") })
        }.let { vaoKhung(dau, it) }

        // Group label placed directly above the first history row.
        dau.addView(nhan(a, Loi.t("menu.lichSu")))

        // With no history the adapter has zero rows, so the empty-state card and hint go inside
        // the header instead.
        if (muc.isEmpty()) the(a).apply { addView(trong(a, Loi.t("lichSu.goiY"))) }.let { vaoKhung(dau, it, 0f) }
        // Registered as not selectable, so taps on the menu cards are not delivered to the item
        // click listener. It still shifts every row's position by one.
        dm.addHeaderView(dau, null, false)

        // Nút xóa lịch sử chỉ hiện khi có lịch sử.
        if (muc.isNotEmpty()) {
            // Footer with the clear-history card, only when there is something to clear.
            val duoi = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            the(a).apply { addView(muc(a, R.drawable.ic_xoa,
                Loi.t("lichSu.xoa"), mau = DO, vao = false) {
                // Unlike danhSach's clear button, this one confirms before calling xoaLichSu.
                AlertDialog.Builder(a)
                    .setTitle(Loi.t("lichSu.hoiXoa"))
                    .setPositiveButton(Loi.t("lichSu.xoaThat")) { _, _ -> xoaLichSu() }
                    .setNegativeButton(Loi.t("thanh.thoi"), null).show()
            }) }.let { vaoKhung(duoi, it, 12f) }
            // 16dp spacer so the last card does not sit on the bottom edge.
            duoi.addView(View(a), LinearLayout.LayoutParams(1, px(a, 16f)))
            dm.addFooterView(duoi, null, false)
        }

        // Row positions here are adapter indices, so header and footer are not counted.
        dm.adapter = object : BaseAdapter() {
            override fun getCount() = muc.size
            override fun getItem(i: Int) = muc[i]
            override fun getItemId(i: Int) = i.toLong()
            // A recycled view is the "boc" wrapper made by boc, and its first child is the earlier
            // dongMuc row, which is handed back for reuse. boc then resets the corners. With three
            // entries, index 0 gets rounded top corners, index 2 rounded bottom corners, and index
            // 1 none; a single entry gets both.
            override fun getView(i: Int, cu: View?, cha: ViewGroup?): View {
                val dong = dongMuc(a, muc[i], (cu as? LinearLayout)?.takeIf { it.tag == "boc" }?.getChildAt(0))
                return boc(a, dong, i == 0, i == muc.size - 1)
            }
        }

        // Listener positions count header and footer too.
        dm.setOnItemClickListener { _, _, i, _ ->
            val j = i - dm.headerViewsCount                  // mục qua phần đầu
            if (j in muc.indices) mo(muc[j].url)
        }

        return khung(a, Loi.t("menu.lichSu"), dm, dongLai)
    }

    /** Khung nhìn trang. Trả về (khung, ô tiêu đề). */
    fun cuaSo(a: Activity, web: WebView, dongLai: () -> Unit): Pair<View, TextView> {
        // The title view is returned to the caller so it can replace the "…" placeholder as the
        // page title arrives. Middle ellipsizing keeps both ends of long titles visible.
        val ten = TextView(a).apply {
            text = "…"; textSize = 14f; setTextColor(0xFF444444.toInt())
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        val khung = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
            isClickable = true   // nền không xuyên thủng về trang bên dưới
            // Header padding is in raw pixels, unlike khung's density-scaled header.
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(20, 16, 20, 16)
                addView(ten, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(TextView(a).apply {
                    text = "✕"; textSize = 18f; setPadding(16, 0, 8, 0)
                    contentDescription = Loi.t("chung.dong")
                    setOnClickListener { dongLai() }
                })
            })
            // The WebView takes all remaining height. It must not already have a parent, or
            // addView throws IllegalStateException.
            addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        // The caller gets the whole frame to show and the title view to update.
        return khung to ten
    }

    // ── Thẻ ─────────────────────────────────────────────────────────────

    fun cacThe(
        a: Activity,
        cac: List<Pair<String, String>>,
        dangXem: Int,
        chon: (Int) -> Unit,
        dongThe: (Int) -> Unit,
        moi: () -> Unit,
        dongLai: () -> Unit,
    ): View {
        // Plain vertical column inside a ScrollView; tabs are not wrapped in cards.
        val nd = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // The "new tab" row always comes first, so tab rows start at the second child.
        nd.addView(muc(a, null, Loi.t("the.moi"),
            mau = CAM, vao = false) { moi() })
        // Each pair is (title, url) and is wrapped into Kho.Muc only so dongMuc can draw it.
        cac.forEachIndexed { i, (ten, url) ->
            val dong = dongMuc(a, Kho.Muc(url, ten, 0L))
            // Only the row whose index equals dangXem is tinted. An index outside the list
            // highlights nothing.
            if (i == dangXem) dong.setBackgroundColor(0x1AFF8A3D)
            // Both callbacks receive the list index, not a tab identity, so the caller must still
            // hold the same list order.
            dong.setOnClickListener { chon(i) }
            // Chỉ còn một thẻ thì không hiện nút đóng.
            if (cac.size > 1) dong.addView(TextView(a).apply {
                text = "✕"; textSize = 16f; setPadding(28, 8, 8, 8)
                contentDescription = Loi.t("chung.dong")
                setOnClickListener { dongThe(i) }
            })
            nd.addView(dong)
        }
        // Tab rows are new views, never recycled, because dongMuc gets no old view here.
        return khung(a, Loi.t("the.ten"), ScrollView(a).apply { addView(nd) }, dongLai)
    }

    /**
     * Dựng một danh mục trong một miếng trắng. Trống thì hiện [goiY]; nút
     * [nutXoa] chỉ hiện khi có mục; [xoaMot] thêm nút xóa cho từng dòng.
     */
    fun danhSach(
        a: Activity,
        tieuDe: String,
        muc: List<Kho.Muc>,
        nutXoa: String?,
        mo: (String) -> Unit,
        xoaHet: () -> Unit,
        dongLai: () -> Unit,
        goiY: String? = null,
        xoaMot: ((Kho.Muc) -> Unit)? = null,
    ): View {
        // Vertical column of cards inside a ScrollView.
        val nd = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        if (muc.isEmpty()) {
            // An empty list shows only the empty card with goiY; no rows and no clear button
            // follow.
            the(a).apply { addView(trong(a, goiY)) }.let { vaoKhung(nd, it, 12f) }
        } else {
            the(a).apply {
                muc.forEachIndexed { i, m ->
                    if (i > 0) addView(gach(a))
                    val dong = dongMuc(a, m)
                    // Each row gets its own ripple drawable from nenCham.
                    dong.background = nenCham(a)
                    dong.setOnClickListener { mo(m.url) }
                    // The delete icon is a separate clickable child, so tapping it calls xoaMot(m)
                    // without opening the url.
                    if (xoaMot != null) {
                        dong.addView(ImageView(a).apply {
                            setImageResource(R.drawable.ic_xoa); setColorFilter(PHU)
                            background = nenCham(a); contentDescription = Loi.t("chung.xoa")
                            setPadding(px(a, 8f), px(a, 8f), px(a, 4f), px(a, 8f))
                            setOnClickListener { xoaMot(m) }
                        }, LinearLayout.LayoutParams(px(a, 38f), px(a, 38f)))
                    }
                    addView(dong)
                }
            }.let { vaoKhung(nd, it, 12f) }
        }
        // Needs both a label and at least one entry. xoaHet is called at once, with no
        // confirmation dialog.
        if (nutXoa != null && muc.isNotEmpty()) {
            the(a).apply { addView(muc(a, R.drawable.ic_xoa, nutXoa,
                mau = DO, vao = false) { xoaHet() }) }.let { vaoKhung(nd, it) }
        }
        // Title and close button come from khung, like every other screen.
        return khung(a, tieuDe, ScrollView(a).apply { addView(nd) }, dongLai)
    }

    /**
     * Bọc [hang] vào một khung có lề, bo góc trên nếu [dau] và góc dưới nếu
     * [cuoi]. Dùng lại khung cũ nếu hàng đã nằm trong một khung "boc".
     */
    internal fun boc(a: Activity, hang: View, dau: Boolean, cuoi: Boolean): View {
        // The same 14dp radius as the cards, so wrapped rows line up with them visually.
        val bk = px(a, 14f).toFloat()
        // cornerRadii takes eight values, as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. The first four follow dau and the last four follow cuoi.
        val fs = floatArrayOf(
            if (dau) bk else 0f, if (dau) bk else 0f,
            if (dau) bk else 0f, if (dau) bk else 0f,
            if (cuoi) bk else 0f, if (cuoi) bk else 0f,
            if (cuoi) bk else 0f, if (cuoi) bk else 0f)
        // Reuses the current parent only when it is a "boc" wrapper; otherwise it makes a new one
        // with 12dp side margins.
        val cha = (hang.parent as? LinearLayout)?.takeIf { it.tag == "boc" }
            ?: LinearLayout(a).apply { tag = "boc"          // TÁI DÙNG qua getView
                orientation = LinearLayout.VERTICAL
                setPadding(px(a, 12f), 0, px(a, 12f), 0)
            }
        // Adds the row only when it is detached. A recycled row is already inside its wrapper, and
        // adding it again would throw IllegalStateException.
        if (hang.parent == null) cha.addView(hang)

        // A fresh drawable on every call, so a recycled row that moves between first, middle and
        // last positions gets the right corners.
        hang.background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadii = fs
        }
        // Returns the wrapper, not the row; the ListView must receive this outer view.
        return cha
    }

    /**
     * Builds settings in three grouped cards. Switch changes and taps go back through the lambdas;
     * only the displayed values are read from kho and Loi.
     */
    fun caiDat(
        a: Activity,
        kho: Kho,
        tongChan: Int,
        doiNgu: () -> Unit,
        doiChan: (Boolean) -> Unit,
        datTrangChu: () -> Unit,
        xoaDuLieu: () -> Unit,
        moPhapLy: (String) -> Unit,
        moQuyen: () -> Unit,
        dongLai: () -> Unit,
    ): View {
        // Column holding group labels, cards and the version line.
        val nd = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // ── TRÌNH DUYỆT ─────────────────────────────────────────────────
        nd.addView(nhan(a, Loi.t("caiDat.nhomDuyet")))
        the(a).apply {
            addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(a, 16f), px(a, 4f), px(a, 16f), px(a, 4f))
                addView(TextView(a).apply {
                    text = Loi.t("caiDat.chanQuangCao")
                    textSize = 16f; setTextColor(CHU)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // isChecked is set before the listener is attached, so the initial state does not
                // fire doiChan.
                addView(Switch(a).apply {
                    isChecked = kho.chanQuangCao
                    setOnCheckedChangeListener { _, on -> doiChan(on) }
                })
            })
            addView(gach(a))
            // No lam is passed, so the blocked count is a read-only row.
            addView(muc(a, null, Loi.t("caiDat.daChan"),
                "$tongChan", vao = false))
            addView(gach(a))
            // Shows BieuTuong.khoa of the homepage, or a dash when that returns null.
            addView(muc(a, null, Loi.t("caiDat.trangChu"),
                BieuTuong.khoa(kho.trangChu) ?: "—") { datTrangChu() })
        }.let { vaoKhung(nd, it, 4f) }

        // ── RIÊNG TƯ ────────────────────────────────────────────────────
        nd.addView(nhan(a, Loi.t("caiDat.nhomRieng")))
        the(a).apply {
            // Counts the entries of the map returned by quyenDaCap, which quyen groups by origin,
            // so this is the number of origins with any permission.
            addView(muc(a, null, Loi.t("quyen.ten"),
                "${kho.quyenDaCap().size}") { moQuyen() })
            addView(gach(a))
            addView(muc(a, R.drawable.ic_xoa, Loi.t("caiDat.xoaDuLieu"),
                mau = DO, vao = false) { xoaDuLieu() })
        }.let { vaoKhung(nd, it, 0f) }

        // ── ỨNG DỤNG ────────────────────────────────────────────────────
        nd.addView(nhan(a, Loi.t("caiDat.nhomApp")))
        the(a).apply {
            // The value shows the current Loi.ngu; doiNgu is left to switch it and rebuild.
            addView(muc(a, null, Loi.t("caiDat.ngonNgu"),
                if (Loi.ngu == Loi.Ngu.VI) "Tiếng Việt" else "English") { doiNgu() })
            addView(gach(a))
            // These two names are the keys phapLy uses to pick both the asset file and the title.
            addView(muc(a, null, Loi.t("phapLy.chinhSach")) { moPhapLy("chinh-sach") })
            addView(gach(a))
            addView(muc(a, null, Loi.t("phapLy.dieuKhoan")) { moPhapLy("dieu-khoan") })
        }.let { vaoKhung(nd, it, 0f) }
        // Dòng phiên bản ở cuối màn.
        val veBan = Loi.t("caiDat.veBan") + ": TCC Browser 0.1.0\nadblock-rust (MPL-2.0) · WebView"
        // Centred small print at the bottom of the scrolled column.
        nd.addView(TextView(a).apply {
            text = veBan
            setPadding(px(a, 24f), px(a, 20f), px(a, 24f), px(a, 24f))
            setTextColor(PHU); textSize = 12f; gravity = Gravity.CENTER
        })

        return khung(a, Loi.t("caiDat.ten"),
            ScrollView(a).apply { addView(nd) }, dongLai)
    }

    /** Quyền đã cấp theo từng gốc, mỗi quyền có nút thu hồi riêng. */
    fun quyen(a: Activity, kho: Kho, veLai: () -> Unit, dongLai: () -> Unit): View {
        // Lists granted permissions grouped by origin. Unlike the other screens it revokes through
        // kho directly, then calls veLai so the caller can rebuild.
        val nd = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        nd.addView(TextView(a).apply {
            text = Loi.t("quyen.giaiThich")
            setPadding(20, 16, 20, 12); setTextColor(0xFF888888.toInt()); textSize = 12f
        })
        // A map from origin to the permission names granted to it.
        val quyen = kho.quyenDaCap()
        // Empty: only the empty message follows the explanation, and there is no revoke-all row.
        if (quyen.isEmpty()) {
            nd.addView(TextView(a).apply {
                text = Loi.t("quyen.trong")
                setPadding(20, 24, 20, 24); setTextColor(0xFF888888.toInt())
            })
        } else {
            nd.addView(TextView(a).apply {
                text = Loi.t("quyen.conHeDieuHanh")
                setPadding(20, 0, 20, 16); setTextColor(0xFF888888.toInt()); textSize = 12f
            })
            // Sorting origins and then each origin's permissions keeps the order stable between
            // rebuilds.
            quyen.toSortedMap().forEach { (goc, cac) ->
                val the = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(20, 14, 20, 14)
                }
                the.addView(TextView(a).apply { text = goc; textSize = 15f })
                cac.sorted().forEach { q ->
                    the.addView(LinearLayout(a).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(TextView(a).apply {
                            // The label key is built from the permission name, so every stored
                            // name needs a matching "quyen.<name>" string.
                            text = Loi.t("quyen.$q")
                            textSize = 13f; setTextColor(0xFF888888.toInt()); setPadding(0, 8, 24, 0)
                        })
                        addView(TextView(a).apply {
                            text = Loi.t("quyen.thuHoi")
                            textSize = 13f; setTextColor(Color.RED); setPadding(0, 8, 0, 0)
                            // Includes origin and permission so each revoke button has a distinct
                            // description.
                            contentDescription = "thu-hoi-$goc-$q"
                            // Revokes in kho first. For notifications it then cancels that
                            // origin's notifications and lets DayTin drop its registration based
                            // on the updated kho. veLai comes last so the rebuilt screen no longer
                            // lists the revoked entry.
                            setOnClickListener {
                                kho.thuHoiQuyen(goc, q)
                                if (q == "thongbao") {
                                    ThongBao.huyHet(a, goc)
                                    DayTin.boNeuHetQuyen(a, kho)
                                }
                                veLai()
                            }
                        })
                    })
                }
                nd.addView(the)
            }
            // Same order as a single revoke, but across every origin; null passed to huyHet stands
            // for all origins.
            nd.addView(muc(a, R.drawable.ic_xoa, Loi.t("quyen.thuHoiHet"), mau = DO, vao = false) {
                kho.thuHoiHetQuyen()
                ThongBao.huyHet(a, null)
                DayTin.boNeuHetQuyen(a, kho)
                veLai()
            })
        }
        return khung(a, Loi.t("quyen.ten"), ScrollView(a).apply { addView(nd) }, dongLai)
    }

    // ── Mật khẩu ────────────────────────────────────────────────────────

    fun matKhau(a: Activity, mk: MatKhau, veLai: () -> Unit, dongLai: () -> Unit): View {
        // Content depends on mk.lyDo(). The three failure states show a red message and no list;
        // only KHOA_DA_HUY also offers a wipe.
        val nd = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        when (mk.lyDo()) {
            MatKhau.LyDo.CHUA_DAT_KHOA_MAN_HINH -> nd.addView(TextView(a).apply {
                text = Loi.t("mk.chuaDatKhoa")
                setPadding(20, 20, 20, 20); setTextColor(Color.RED)
            })
            MatKhau.LyDo.KHOA_DA_HUY -> {
                nd.addView(TextView(a).apply {
                    text = Loi.t("mk.khoaDaHuy")
                    setPadding(20, 20, 20, 20); setTextColor(Color.RED)
                })
                // Because the key is gone in this state, the only action offered is a confirmed
                // wipe followed by a rebuild.
                nd.addView(hoiRoiXoa(a, Loi.t("matKhau.xoaHet")) { mk.xoaHet(); veLai() })
            }
            MatKhau.LyDo.KHONG_CO_KHO_KHOA -> nd.addView(TextView(a).apply {
                text = Loi.t("matKhau.khongDung"); setPadding(20, 20, 20, 20); setTextColor(Color.RED)
            })
            MatKhau.LyDo.KHONG_SAO -> {
                nd.addView(TextView(a).apply {
                    text = Loi.t("matKhau.chiODay")
                    setPadding(20, 16, 20, 16); setTextColor(0xFF888888.toInt()); textSize = 12f
                })
                nd.addView(TextView(a).apply {
                    text = "⚠ " + Loi.t("mk.matNeuGoKhoa")
                    setPadding(20, 0, 20, 12); setTextColor(Color.RED); textSize = 12f
                })
                // Còn mục kiểu cũ thì mời nâng cấp, sau khi xác thực.
                val con = mk.soConCu()
                // Upgrade prompt only when old-format entries remain; "{n}" in the text is
                // replaced with their count.
                if (con > 0) {
                    nd.addView(TextView(a).apply {
                        text = Loi.t("mk.conCu").replace("{n}", con.toString())
                        setPadding(20, 0, 20, 8); setTextColor(CAM); textSize = 12f
                    })
                    nd.addView(muc(a, null, Loi.t("mk.nangCap"), mau = CAM, vao = false) {
                        // The result is handled inside runOnUiThread, so toasts and veLai always
                        // run on the UI thread whichever thread delivers the callback.
                        Khoa.hoi(a, Loi.t("khoa.tieuDe"), Loi.t("khoa.moTa")) { ok ->
                            a.runOnUiThread {
                                // A failed check stops here and skips veLai, leaving the screen as
                                // it was.
                                if (!ok) {
                                    khoe(a, Loi.t("mk.canXacThuc"))
                                    return@runOnUiThread
                                }
                                // Each conversion outcome becomes a toast. On success, the Duoc
                                // value's chu fills "{n}".
                                when (val k = mk.chuyenDoi()) {
                                    is MatKhau.Ket.Duoc -> khoe(a, Loi.t("mk.daNangCap").replace("{n}", k.chu))
                                    MatKhau.Ket.CanXacThuc -> khoe(a, Loi.t("mk.canXacThuc"))
                                    MatKhau.Ket.KhoaDaHuy -> khoe(a, Loi.t("mk.khoaDaHuy"))
                                    MatKhau.Ket.Hong -> khoe(a, Loi.t("matKhau.khongDung"))
                                }
                                // Rebuilds after any checked attempt, so the old-entry count and
                                // prompt update.
                                veLai()
                            }
                        }
                    })
                }
                // Each entry supplies host, taiKhoan and id for its row.
                val ds = mk.danhSach()
                if (ds.isEmpty()) {
                    nd.addView(trong(a))
                } else {
                    ds.forEach { entry ->
                        val tat = TextView(a).apply {
                            text = "••••••••"; textSize = 13f; setTextColor(0xFF888888.toInt())
                        }
                        // The revealed password lives only in this row's closures. null means
                        // hidden, and a rebuild through veLai resets it.
                        var matKhauHien: String? = null
                        // Nút hiện/ẩn được gán khi dựng hàng bên dưới.
                        lateinit var nut: TextView
                        // Updates both the masked text and the button label from matKhauHien. It
                        // reads nut, which is set while the row is built, before any click can run
                        // this.
                        val capNhat = {
                            tat.text = matKhauHien ?: "••••••••"
                            nut.text = Loi.t(if (matKhauHien != null) "matKhau.an" else "matKhau.hien")
                        }
                        nd.addView(LinearLayout(a).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(20, 14, 20, 14)
                            addView(TextView(a).apply { text = entry.host; textSize = 15f })
                            addView(TextView(a).apply { text = entry.taiKhoan; textSize = 13f; setTextColor(0xFF888888.toInt()) })
                            addView(tat)
                            addView(LinearLayout(a).apply {
                                orientation = LinearLayout.HORIZONTAL
                                // Stores this view in nut so capNhat can relabel it.
                                addView(TextView(a).apply { nut = this; text = Loi.t("matKhau.hien"); setPadding(0, 10, 28, 0); setTextColor(CAM)
                                    setOnClickListener {
                                        // Ẩn lại không cần hỏi; hiện thì phải xác thực.
                                        if (matKhauHien != null) { matKhauHien = null; capNhat() }
                                        else Khoa.hoi(a, Loi.t("khoa.tieuDe"), Loi.t("khoa.moTa")) { ok ->
                                            a.runOnUiThread {
                                                // On a failed check the password stays hidden and
                                                // only a toast appears.
                                                if (!ok) khoe(a, Loi.t("khoa.truot"))
                                                else when (val k = mk.hienK(entry.id)) {
                                                    is MatKhau.Ket.Duoc -> { matKhauHien = k.chu; capNhat() }
                                                    MatKhau.Ket.CanXacThuc -> khoe(a, Loi.t("mk.canXacThuc"))
                                                    MatKhau.Ket.KhoaDaHuy -> khoe(a, Loi.t("mk.khoaDaHuy"))
                                                    MatKhau.Ket.Hong -> khoe(a, Loi.t("matKhau.khongDung"))
                                                }
                                            }
                                        }
                                    } })
                                // Deletes the single entry at once, with no confirmation, then
                                // rebuilds.
                                addView(TextView(a).apply { text = Loi.t("matKhau.xoa"); setPadding(0, 10, 0, 0); setTextColor(Color.RED)
                                    setOnClickListener { mk.xoa(entry.id); veLai() } })
                            })
                        })
                    }
                }
                // The confirmed wipe-all row appears only under a non-empty list.
                if (ds.isNotEmpty())
                    nd.addView(hoiRoiXoa(a, Loi.t("matKhau.xoaHet")) { mk.xoaHet(); veLai() })
            }
        }
        return khung(a, Loi.t("matKhau.ten"), ScrollView(a).apply { addView(nd) }, dongLai)
    }

    // ── Pháp lý ─────────────────────────────────────────────────────────

    /**
     * Văn bản pháp lý từ assets, hiện trong WebView không script, không truy
     * cập file. Thẻ <link> CSS bị bỏ và CSS của assets được nhúng thẳng vào trang.
     */
    fun phapLy(a: Activity, ten: String, dongLai: () -> Unit): View {
        // Vietnamese uses the bare file name; any other language adds ".en", so "chinh-sach" loads
        // "phaply/chinh-sach.en.html".
        val duoiNgu = if (Loi.ngu == Loi.Ngu.VI) "" else ".en"
        // A missing or unreadable asset becomes an empty string instead of an exception.
        val html = runCatching { a.assets.open("phaply/$ten$duoiNgu.html").bufferedReader().use { it.readText() } }.getOrNull() ?: ""
        // Both stylesheets are concatenated in this order, and a missing one contributes an empty
        // string.
        val css = listOf("panel.css", "phaply.css")
            .joinToString("\n") { c -> runCatching { a.assets.open("phaply/$c").bufferedReader().use { it.readText() } }.getOrNull() ?: "" }
        // Removes every <link> tag that mentions .css, then inserts the combined CSS before the
        // first "<body". If no <style> ended up in the text, the CSS is put at the very start.
        val nd = Regex("<link[^>]*\\.css[^>]*>").replace(html, "").replaceFirst("<body", "<style>$css</style><body").let { h ->
            if ("<style>" in h) h else "<style>$css</style>$h"  // không có <body>: đặt CSS lên đầu
        }
        // Scripts, file access and content access are all turned off before the page loads.
        val wv = WebView(a).apply { settings.javaScriptEnabled = false; settings.allowFileAccess = false; settings.allowContentAccess = false
            // A null base URL means relative links in the document have no origin to resolve
            // against.
            loadDataWithBaseURL(null, nd, "text/html", "utf-8", null) }
        // Any name starting with "chinh-sach" gets the policy title; every other name gets the
        // terms title.
        return khung(a, Loi.t(if (ten.startsWith("chinh-sach")) "phapLy.chinhSach" else "phapLy.dieuKhoan"), wv, dongLai)
    }

    // ── Hộp ─────────────────────────────────────────────────────────────

    /** Hộp nhập link; chỉ nhận địa chỉ bắt đầu bằng https://. */
    fun hop(a: Activity, moLink: (String) -> Unit, dongLai: () -> Unit): View {
        // Single-line field; its text is read only when the button is pressed.
        val nhap = EditText(a).apply { hint = Loi.t("hop.link"); setSingleLine(); textSize = 14f }
        val nd = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(20, 20, 20, 20)
            addView(nhap)
            addView(muc(a, null, Loi.t("hop.vao"), mau = CAM, vao = false) {
                val u = nhap.text.toString().trim()
                if (u.startsWith("https://")) moLink(u) else khoe(a, Loi.t("hop.linkHong"))
            })
        }
        // The box sits in a ScrollView so the field stays reachable when the keyboard shrinks the
        // screen.
        return khung(a, Loi.t("hop.ten"), ScrollView(a).apply { addView(nd) }, dongLai)
    }

}
