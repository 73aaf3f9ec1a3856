package com.tcc.browser

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Hộp thoại hỏi quyền cho trang web.
 * Các hộp chọn mặc định bỏ tích; quyền đồng ý lưu qua kho (nhớ theo site).
 */
object Quyen {

    data class Loai(val ma: String, val nhan: String, val quyenHeThong: String)

    private fun moTa(r: String): Loai? = when (r) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Loai("camera", Loi.t("quyen.camera"), Manifest.permission.CAMERA)
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Loai("micro", Loi.t("quyen.micro"), Manifest.permission.RECORD_AUDIO)
        else -> null
    }

    /** Mã yêu cầu khi xin quyền thông báo của hệ thống. */
    const val MA_XIN_THONG_BAO = 7 // khác mã xin quyền WebView

    /** Loại thông báo: không do WebView xin → tự hỏi. */
    fun thongBao() = Loai("thongbao", Loi.t("quyen.thongbao"), Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Hỏi quyền THÔNG BÁO cho app (không phải do trang web xin).
     * Hiện MỘT hộp chọn (mặc định bỏ tích): Cho phép khi đã tích → lưu + xin quyền máy nếu hệ thống chưa cho;
     * các trường hợp còn lại → xong(false).
     */
    fun hoiThongBao(activity: Activity, kho: Kho, host: String, xong: (Boolean) -> Unit) {
        val loai = thongBao()
        val box = CheckBox(activity).apply { text = loai.nhan; isChecked = false } // bỏ tích
        val khung = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
            addView(TextView(activity).apply { text = Loi.t("thongBao.giaiThich") })
            addView(box)
        }
        // Dismiss also fires after a button click. This flag keeps xong from being called a second
        // time.
        var daXong = false
        android.app.AlertDialog.Builder(activity)
            .setTitle(Loi.t("quyen.tieuDe").replace("{host}", host))
            .setView(khung)
            .setPositiveButton(Loi.t("quyen.cho")) { _, _ ->
                daXong = true
                if (!box.isChecked) { xong(false); return@setPositiveButton }
                kho.capQuyen(host, loai.ma)
                if (!ThongBao.heThongCho(activity)) {
                    activity.requestPermissions(arrayOf(loai.quyenHeThong), MA_XIN_THONG_BAO)
                }
                // This reports true before the system's answer to requestPermissions arrives.
                xong(true)
            }
            .setNegativeButton(Loi.t("quyen.khong")) { _, _ -> daXong = true; xong(false) }
            .setOnDismissListener { if (!daXong) xong(false) }
            .show()
    }

    /** Hỏi rồi cấp/từ chối request.grant/deny(). */
    fun hoi(activity: Activity, kho: Kho, host: String, req: PermissionRequest) {
        // Resources other than camera and microphone are dropped. If none are left, the request is
        // denied without showing a dialog.
        val yeuCau = req.resources.mapNotNull { r -> moTa(r)?.let { r to it } }
        if (yeuCau.isEmpty()) { req.deny(); return }

        // đã cho trước đó → cấp luôn (không hỏi lại)
        val daNho = yeuCau.filter { (_, l) -> kho.coQuyen(host, l.ma) }
        // The dialog is skipped only when every requested resource is remembered for this host and
        // Android still holds each permission. One missing item brings up the full dialog.
        if (daNho.size == yeuCau.size && daNho.all { (_, l) ->
                activity.checkSelfPermission(l.quyenHeThong) == PackageManager.PERMISSION_GRANTED
            }) {
            req.grant(yeuCau.map { it.first }.toTypedArray()); return
        }

        val khung = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 8) }
        val hopChon = yeuCau.map { (_, l) ->
            CheckBox(activity).apply { text = l.nhan; isChecked = false }.also { khung.addView(it) } // bỏ tích
        }
        var daXong = false
        android.app.AlertDialog.Builder(activity)
            .setTitle(Loi.t("quyen.tieuDe").replace("{host}", host))
            .setView(khung)
            .setPositiveButton(Loi.t("quyen.cho")) { _, _ ->
                daXong = true
                // This relies on hopChon being built from yeuCau in the same order, so index i
                // names the same resource in both.
                val chon = yeuCau.filterIndexed { i, _ -> hopChon[i].isChecked }
                if (chon.isEmpty()) { req.deny(); return@setPositiveButton }
                val chuaCap = chon.map { (_, l) -> l.quyenHeThong }
                    .filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                if (chuaCap.isNotEmpty()) {
                    // The page is denied even if Android grants the permission afterwards, and
                    // nothing is remembered, so the site has to ask again.
                    activity.requestPermissions(chuaCap.toTypedArray(), 1); req.deny(); return@setPositiveButton
                }
                // Permissions are stored only once the matching OS permissions are already held.
                chon.forEach { (_, l) -> kho.capQuyen(host, l.ma) } // nhớ theo site
                req.grant(chon.map { it.first }.toTypedArray())
            }
            .setNegativeButton(Loi.t("quyen.khong")) { _, _ -> daXong = true; req.deny() }
            .setOnDismissListener { if (!daXong) req.deny() }
            .show()
    }
}
