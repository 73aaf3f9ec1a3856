package com.tcc.browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Bộ chọn tệp cho ô <input type=file> của trang: mở hộp chọn của hệ thống rồi trả kết quả về trang.
 */
object ChonTep {

    /** Mã yêu cầu riêng (Khoa dùng 7301, Noi 7303). */
    const val MA_YEU_CAU = 7302

    /** Lời gọi lại của trang đang chờ tệp. */
    private var choTep: ValueCallback<Array<Uri>>? = null

    /** Mở hộp chọn; true khi đã hiện. Lời gọi lại cũ còn chờ được trả null trước. */
    fun mo(a: Activity, cb: ValueCallback<Array<Uri>>?, ts: WebChromeClient.FileChooserParams?): Boolean {
        choTep?.onReceiveValue(null)
        choTep = null
        if (cb == null) return false
        // Không có tham số thì không dựng được hộp chọn: trả null cho trang.
        if (ts == null) { cb.onReceiveValue(null); return false }
        return try {
            choTep = cb
            @Suppress("DEPRECATION")
            a.startActivityForResult(Intent.createChooser(ts.createIntent(), Loi.t("chonTep.tieuDe")), MA_YEU_CAU)
            true
        } catch (_: ActivityNotFoundException) {
            // Không app nào chọn được tệp.
            choTep = null
            cb.onReceiveValue(null)
            false
        }
    }

    /** Activity chuyển kết quả về đây; huỷ thì trang nhận null. */
    fun ketQua(ma: Int, kq: Int, d: Intent?) {
        if (ma != MA_YEU_CAU) return
        val cb = choTep ?: return
        choTep = null
        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(kq, d))
    }
}
