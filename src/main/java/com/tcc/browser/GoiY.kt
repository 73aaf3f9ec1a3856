/*
 * Suggestion panel that shows a list of Kho.Muc either as a grid of icon tiles or as a two-line
 * list, with only one of the two child views visible at a time. hienLuoi or hienDanhSach stores
 * the list, switches the child, notifies its adapter, sizes the panel's height from the item count
 * and shows the panel only when the list is non-empty. Both adapters and both click listeners read
 * the same backing lists, so a tap resolves to the url of the item drawn and is passed to khiChon.
 */
package com.tcc.browser

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * Bảng gợi ý, dựng tay: hiện dạng lưới ô trang hoặc dạng danh sách dòng.
 */
class GoiY(private val activity: Activity) : FrameLayout(activity) {

    private val mat = activity.resources.displayMetrics.density
    private fun px(v: Int) = (v * mat).toInt()

    /**
     * Set only by hienLuoi and hienDanhSach, and it decides which list soMuc counts.
     */
    var laLuoi = false; private set
    var khiChon: (String) -> Unit = {}

    private var oLuoi: List<Kho.Muc> = emptyList()
    private var dong: List<Kho.Muc> = emptyList()

    private val luoi = GridView(activity)
    private val danhSachView = ListView(activity)

    /**
     * an only hides the panel and keeps both lists, so soMuc still reports the last shown count
     * after hiding.
     */
    val dangHien get() = visibility == VISIBLE
    val soMuc get() = if (laLuoi) oLuoi.size else dong.size

    private val nguonLuoi = object : BaseAdapter() {
        override fun getCount() = oLuoi.size
        override fun getItem(i: Int) = oLuoi[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, cu: View?, cha: ViewGroup?): View {
            // A recycled view is reused only when it is a LinearLayout, and the code relies on
            // oTrang's child order, with the image at 0 and the text at 1.
            val o = (cu as? LinearLayout) ?: oTrang()
            // When BieuTuong.khoa returns null, the full url is used as both the label and the
            // icon key.
            val host = BieuTuong.khoa(oLuoi[i].url) ?: oLuoi[i].url
            (o.getChildAt(0) as ImageView).setImageBitmap(
                BieuTuong.hinh(activity, host, px(48))
            )
            (o.getChildAt(1) as TextView).text = host
            o.contentDescription = Loi.t("thanh.moTrang").replace("{ten}", host)
            return o
        }
    }

    /** Một ô của lưới: biểu tượng ở trên, tên ở dưới. */
    private fun oTrang(): LinearLayout {
        val o = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, px(4), 0, px(4))
            // The width px(76) matches luoi.columnWidth, so each tile fills exactly one AUTO_FIT
            // column.
            layoutParams = AbsListView.LayoutParams(px(76), AbsListView.LayoutParams.WRAP_CONTENT)
        }
        o.addView(ImageView(activity), LinearLayout.LayoutParams(px(48), px(48)))
        o.addView(TextView(activity).apply {
            textSize = 11f; setTextColor(0xFF8E8E93.toInt()); gravity = Gravity.CENTER
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            setPadding(px(2), px(6), px(2), 0)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return o
    }

    private val nguonDs = object : BaseAdapter() {
        override fun getCount() = dong.size
        override fun getItem(i: Int) = dong[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, cu: View?, cha: ViewGroup?): View {
            val o = (cu as? LinearLayout) ?: dongMuc()
            val e = dong[i]
            val host = BieuTuong.khoa(e.url) ?: e.url
            (o.getChildAt(0) as ImageView).setImageBitmap(
                BieuTuong.hinh(activity, host, px(28))
            )
            (o.getChildAt(1) as LinearLayout).let {
                (it.getChildAt(0) as TextView).text = e.ten.ifEmpty { e.url }
                (it.getChildAt(1) as TextView).text = e.url
            }
            return o
        }
    }

    init {
        setBackgroundColor(Color.WHITE)
        elevation = 6 * mat
        // The panel stays hidden until a show method receives a non-empty list.
        visibility = GONE

        luoi.numColumns = GridView.AUTO_FIT
        luoi.columnWidth = px(76)
        luoi.stretchMode = GridView.STRETCH_SPACING_UNIFORM
        luoi.verticalSpacing = px(6)
        luoi.setPadding(px(8), px(10), px(8), px(10))
        luoi.clipToPadding = false
        luoi.adapter = nguonLuoi
        // The position indexes oLuoi directly, and this matches the drawn tile because hienLuoi
        // notifies the adapter right after replacing the list.
        luoi.setOnItemClickListener { _, _, i, _ -> khiChon(oLuoi[i].url) }

        danhSachView.adapter = nguonDs
        danhSachView.divider = null
        danhSachView.setOnItemClickListener { _, _, i, _ -> khiChon(dong[i].url) }

        addView(luoi, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(danhSachView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun dongMuc(): LinearLayout {
        val o = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = px(60); setPadding(px(16), px(8), px(16), px(8))
        }
        o.addView(ImageView(activity), LinearLayout.LayoutParams(px(28), px(28)).also { it.marginEnd = px(14) })
        val chu = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        chu.addView(TextView(activity).apply { textSize = 15f; setTextColor(0xFF1C1C1E.toInt()); maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
        chu.addView(TextView(activity).apply { textSize = 12f; setTextColor(0xFF8E8E93.toInt()); maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE })
        o.addView(chu, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return o
    }

    fun hienLuoi(m: List<Kho.Muc>) {
        oLuoi = m; laLuoi = true
        danhSachView.visibility = GONE; luoi.visibility = VISIBLE
        nguonLuoi.notifyDataSetChanged()
        // The column count mirrors the grid: screen width minus the 8dp side paddings, divided by
        // the 76dp column width, and at least 1. For example, at density 2.75 and a 1080px width,
        // (1080 - 44) / 209 = 4 columns. Ten items then give (10 + 3) / 4 = 3 rows and a height of
        // 3 × 236 + 55 = 763px, which is under the 825px cap.
        val cot = maxOf(1, (activity.resources.displayMetrics.widthPixels - px(16)) / px(76))
        val hang = (m.size + cot - 1) / cot
        datCao(minOf(hang * px(86) + px(20), px(300)))
        visibility = if (m.isEmpty()) GONE else VISIBLE
    }

    fun hienDanhSach(m: List<Kho.Muc>) {
        dong = m; laLuoi = false
        luoi.visibility = GONE; danhSachView.visibility = VISIBLE
        nguonDs.notifyDataSetChanged()
        // Each row counts as 60dp, which is dongMuc's minimum height, and the total is capped at
        // 320dp. For example, 6 items want 360dp, so the panel is cut to 320dp and the list
        // scrolls.
        datCao(minOf(m.size * px(60), px(320)))
        visibility = if (m.isEmpty()) GONE else VISIBLE
    }

    fun an() { visibility = GONE }

    /** Vẽ lại cả lưới lẫn danh sách. */
    fun veLai() { nguonLuoi.notifyDataSetChanged(); nguonDs.notifyDataSetChanged() }

    /**
     * This does nothing while the view has no layoutParams, so a height set before the view is
     * added to a parent is lost. layoutParams is reassigned only when the height changes, which
     * avoids a needless layout request.
     */
    private fun datCao(px: Int) {
        val p = layoutParams ?: return
        if (p.height != px) { p.height = px; layoutParams = p }
    }
}
