package com.tcc.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.util.LruCache
import java.io.File

/**
 * Biểu tượng trang đã ghé: lưu ảnh theo miền (bộ nhớ và đĩa),
 * vẽ chữ thay khi chưa có ảnh.
 */
object BieuTuong {
    /** Miền nhà TCC. */
    const val MIEN_NHA = "tcc-coin.com"

    /** Cỡ lưu (px). */
    private const val CO_LUU = 96

    /** Bộ nhớ ảnh đã giải mã & ô đã vẽ theo cỡ. */
    private val boNho = LruCache<String, Bitmap>(64)
    private val daVe = LruCache<String, Bitmap>(160)

    /** Khóa = host viết thường, bỏ "www."; chỉ nhận http/https. */
    fun khoa(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.lowercase().orEmpty()
        if (host.isEmpty()) return null
        return host.removePrefix("www.")   // chỉ bỏ "www.", miền con khác giữ nguyên
    }

    /** Giữ mục đầu tiên của mỗi khóa; bỏ mục không có khóa. */
    fun moiTrangMotMuc(ds: List<Kho.Muc>): List<Kho.Muc> {
        val thay = HashSet<String>()
        val ra = ArrayList<Kho.Muc>()
        for (e in ds) {
            val k = khoa(e.url) ?: continue
            // add returns false for a key already seen, so later duplicates are dropped.
            if (thay.add(k)) ra.add(e)
        }
        return ra
    }

    /** Chữ cái đầu viết hoa và sắc độ màu nền (FNV-1a % 360). */
    fun chuThay(khoa: String): Pair<String, Float> {
        val chu = khoa.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        // This is 32-bit FNV-1a over the UTF-8 bytes, so the same key always gets the same hue.
        var h = 0x811C9DC5.toInt()
        for (b in khoa.toByteArray(Charsets.UTF_8)) {
            h = h xor (b.toInt() and 0xFF)
            h *= 0x01000193
        }
        // The unsigned conversion keeps a negative Int hash from giving a negative hue, so the
        // result is always 0 to 359.
        return chu to ((h.toUInt() % 360u).toFloat())
    }

    fun tenTep(khoa: String): String? {
        // Chỉ chữ thường, số, chấm, nối — khóa không thể thành đường dẫn (như "../x").
        if (khoa.isEmpty() || khoa.length > 253 || khoa.startsWith(".")) return null
        if (khoa.any { it !in 'a'..'z' && it !in '0'..'9' && it != '.' && it != '-' }) return null
        return "$khoa.png"
    }

    /** Miền nhà hoặc miền con của nó. */
    fun laTcc(khoa: String): Boolean =
        khoa == MIEN_NHA || khoa.endsWith(".$MIEN_NHA")

    private fun thuMuc(ctx: Context): File =
        File(ctx.cacheDir, "bieu-tuong").apply { mkdirs() }

    /** Lưu ảnh mới nhận theo miền; bỏ qua miền nhà và ảnh nhỏ hơn 16px.
     *  Lỗi ghi đĩa bị bỏ qua. */
    fun luu(ctx: Context, url: String, hinh: Bitmap) {
        val k = khoa(url) ?: return
        if (laTcc(k)) return
        val ten = tenTep(k) ?: return
        if (hinh.width < 16 || hinh.height < 16) return
        // Small images become an immutable ARGB_8888 copy. Larger ones are scaled to exactly
        // 96x96, so non-square images get stretched.
        val nho = if (hinh.width <= CO_LUU && hinh.height <= CO_LUU) hinh.copy(Bitmap.Config.ARGB_8888, false) ?: return
                  else Bitmap.createScaledBitmap(hinh, CO_LUU, CO_LUU, true)
        boNho.put(k, nho)
        // Ảnh mới thay bản đã vẽ cùng miền, mọi cỡ.
        daVe.snapshot().keys.filter { it.startsWith("$k@") }.forEach { daVe.remove(it) }
        runCatching {
            File(thuMuc(ctx), ten).outputStream().use { nho.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Ảnh đã lưu (bộ nhớ trước, đĩa sau); null nếu chưa có. */
    fun anh(ctx: Context, k: String): Bitmap? {
        boNho.get(k)?.let { return it }
        val ten = tenTep(k) ?: return null
        val f = File(thuMuc(ctx), ten)
        if (!f.exists()) return null
        // A file that fails to decode is not cached, so it is retried on each call and the letter
        // tile is drawn meanwhile.
        val b = BitmapFactory.decodeFile(f.path) ?: return null
        boNho.put(k, b)
        return b
    }

    /** Xóa bộ nhớ và thư mục trên đĩa. */
    fun xoaHet(ctx: Context) {
        boNho.evictAll(); daVe.evictAll()
        thuMuc(ctx).deleteRecursively()
    }

    /**
     * Ảnh vuông bo góc cỡ [co]: logo TCC cho miền nhà, ảnh đã lưu nếu có,
     * nếu không thì chữ thay trên nền HSV. Kết quả được nhớ theo khóa và cỡ.
     */
    fun hinh(ctx: Context, k: String, co: Int): Bitmap {
        daVe.get("$k@$co")?.let { return it }
        val ra = Bitmap.createBitmap(co, co, Bitmap.Config.ARGB_8888)
        val ve = Canvas(ra)
        val f = co.toFloat()
        val o = RectF(0f, 0f, f, f)
        val cat = Path().apply { addRoundRect(o, f * 0.22f, f * 0.22f, Path.Direction.CW) }
        // Clipping comes before any drawing, so the logo, the saved image and the letter tile all
        // get corners with a radius of 22% of the side.
        ve.clipPath(cat)
        val nhan = if (laTcc(k)) null else anh(ctx, k)
        if (laTcc(k)) {
            ctx.getDrawable(R.drawable.ic_tcc)?.let { nh ->
                val w = nh.intrinsicWidth.toFloat()
                val h = nh.intrinsicHeight.toFloat()
                // Giữ tỉ lệ, cạnh dài bằng 90% ô, canh giữa.
                val tl = f * 0.9f / maxOf(w, h)
                // For example, with co=48 and a 100x50 drawable, tl=0.432, rw=43 and rh=21, giving
                // bounds (2, 13, 45, 34).
                val rw = (w * tl).toInt()
                val rh = (h * tl).toInt()
                nh.setBounds((co - rw) / 2, (co - rh) / 2, (rw + co) / 2, (rh + co) / 2)
                nh.draw(ve)
            }
        } else if (nhan != null) {
            ve.drawBitmap(nhan, null, o, Paint(Paint.FILTER_BITMAP_FLAG))
        } else {
            val (chu, sac) = chuThay(k)
            ve.drawColor(Color.HSVToColor(floatArrayOf(sac, 0.45f, 0.72f)))
            val but = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = f * 0.47f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }
            // Ascent is negative, so this offset puts the glyph's vertical middle at the centre.
            ve.drawText(chu, f / 2, f / 2 - (but.descent() + but.ascent()) / 2, but)
        }
        daVe.put("$k@$co", ra)
        return ra
    }
}
