package com.tcc.browser

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lớp "Tải về" — tải tệp ra thư mục Tải về của điện thoại.
 *
 * Hiện hộp hỏi sẵn có của hệ thống rồi tải: với địa chỉ http/https thì dùng DownloadManager
 * (hệ thống lo việc tải + thông báo); với blob: thì nhờ LayBlob lấy dữ liệu trong trang; với
 * data: thì tự giải. Dữ liệu lấy trong trang được ghi ra Tải về (MediaStore từ API 29).
 * Máy cũ (dưới API 29) cần xin quyền ghi bộ nhớ ngoài trước.
 * Mọi lỗi đều được ghi log và báo bằng Toast, không làm sập ứng dụng.
 */
object TaiVe {

    /** Mã của hộp xin quyền ghi Tải về */
    const val MA_QUYEN = 8

    /** Việc đang chờ người dùng cho phép quyền ghi */
    private var choQuyen: (() -> Unit)? = null

    /**
     * Hỏi người dùng có tải tệp không, rồi tải nếu đồng ý.
     * Trả true nếu đã lo việc này (đã hiện hộp hỏi); false nếu không lo được
     * (scheme không hỗ trợ, hoặc blob/data mà không có WebView).
     */
    fun hoiRoiTai(
        a: Activity,
        web: WebView?,
        url: String,
        contentDisposition: String?,
        mimeType: String?,
        coBaoNhieu: Long,
    ): Boolean {
        val giao = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
        val lay = giao == "blob" || giao == "data"  // dữ liệu nằm trong trang, không tải qua mạng
        // Any other scheme returns false, leaving it to the caller.
        val hopLe = giao == "http" || giao == "https" || lay
        if (!hopLe || (lay && web == null)) return false

        val loai = mimeType ?: run {
            if (giao == "data") {
                // For "data:image/png;base64,..." this gives "image/png". For "data:,hello" it is
                // blank and becomes null.
                url.substringAfter("data:", "").substringBefore(';').substringBefore(',')
                    .takeIf { it.isNotBlank() }   // rỗng thì coi như không có
            } else null
        }
        val tenTep = if (lay) {
            tenChoTrang(loai)
        } else {
            tenAnToan(URLUtil.guessFileName(url, contentDisposition, mimeType))
        }
        // Blob and data addresses carry no useful host, so the page's host is shown instead, or
        // "?" when there is none.
        val nguon = (if (lay) web?.url?.let { Uri.parse(it).host } else Uri.parse(url).host) ?: "?"
        // A size of zero or less means the length is unknown.
        val coChu = if (coBaoNhieu > 0) formatSize(coBaoNhieu) else Loi.t("taiVe.chuaBietCo")
        AlertDialog.Builder(a)
            .setTitle(Loi.t("taiVe.tieuDe"))
            .setMessage(tenTep + "\n\n" + Loi.t("taiVe.tuTrang") + ": " + nguon + "\n" + Loi.t("taiVe.co") + ": " + coChu)
            .setPositiveButton(Loi.t("taiVe.tai")) { _, _ ->
                ensurePermission(a) {  // có thể phải chờ người dùng cho phép quyền ghi
                    when (giao) {  // blob: lấy trong trang; data: tự giải; còn lại: DownloadManager tải
                        "blob" -> {
                            showToast(a, Loi.t("taiVe.dangTai").replace("{ten}", tenTep))
                            LayBlob.lay(web!!, url) { bytes, loaiLay ->  // LayBlob đọc blob trong trang
                                if (bytes == null) showToast(a, Loi.t("taiVe.hong"))
                                else writeFile(a, tenChoTrang(loaiLay ?: loai), loaiLay ?: loai, bytes)
                            }
                        }
                        "data" -> {
                            val kq = giaiData(url)
                            if (kq == null) showToast(a, Loi.t("taiVe.hong"))
                            else writeFile(a, tenTep, loai, kq)
                        }
                        else -> downloadWithManager(a, url, tenTep, mimeType)
                    }
                }
            }
            .setNegativeButton(Loi.t("taiVe.thoi"), null).show()
        // True means the dialog was shown, even if the user then cancels.
        return true
    }

    /** Tên tệp sạch: thay ký tự cấm trong đường dẫn, bỏ dấu chấm đầu, cắt nếu quá dài. */
    fun tenAnToan(ten: String): String {
        // Slashes, backslashes and control characters become "_" so the name cannot point into
        // another folder. Leading dots are removed so the file is not hidden.
        val sach = ten.replace(Regex("[/\\\\\\u0000-\\u001f]"), "_").trim().trimStart('.')
        // Keeping the end preserves the extension; a 130-character name loses its first 30
        // characters.
        val cat = if (sach.length > 100) sach.takeLast(100) else sach   // giữ phần cuối (có đuôi mở rộng)
        return cat.ifBlank { "tep" }
    }

    /** Tên cho dữ liệu lấy trong trang (không có tên gốc): tccb-<ngày giờ>.<đuôi theo mime>. */
    fun tenChoTrang(mimeType: String?, luc: Date = Date()): String {
        val moRong = mimeType?.let { MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(it.substringBefore(';').trim().lowercase(Locale.ROOT)) }
        // Locale.US keeps the digits ASCII whatever the device language is.
        val ngay = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(luc)
        return "tccb-$ngay" + (if (moRong.isNullOrBlank()) "" else ".$moRong")
    }

    /** Giải địa chỉ data:[mime][;base64],<dữ liệu> — null nếu sai dạng hoặc giải hỏng. */
    fun giaiData(url: String): ByteArray? {
        val pt = url.indexOf(',')
        if (!url.startsWith("data:", ignoreCase = true) || pt < 0) return null
        val phan = url.substring(pt + 1)
        return runCatching {
            // Only the header before the first comma is checked, so ";base64" inside the payload
            // does not count.
            if (url.substring(0, pt).contains(";base64", ignoreCase = true))
                android.util.Base64.decode(phan, android.util.Base64.DEFAULT)
            // Otherwise each %XX is that byte and other text is UTF-8; a "+" stays a "+".
            else ByteArrayOutputStream().apply {
                var i = 0
                while (i < phan.length) {
                    if (phan[i] == '%') { write(phan.substring(i + 1, i + 3).toInt(16)); i += 3; continue }
                    val c = phan.codePointAt(i)
                    write(String(Character.toChars(c)).toByteArray()); i += Character.charCount(c)
                }
            }.toByteArray()
        }.getOrNull()
    }

    /**
     * Ghi bytes ra thư mục Tải về. Từ API 29: qua MediaStore.Downloads, không cần quyền.
     * Máy cũ hơn: ghi thẳng vào thư mục Tải về công cộng (quyền đã xin trước).
     */
    private fun writeFile(activity: Activity, tenTep: String, loai: String?, bytes: ByteArray) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val giaTri = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, tenTep)
                    if (loai != null) put(MediaStore.MediaColumns.MIME_TYPE, loai)
                }
                val tep = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, giaTri)
                    ?: throw java.io.IOException("không tạo được mục Tải về")
                // A null stream is treated as a write failure and reported by the catch below.
                activity.contentResolver.openOutputStream(tep)?.use { it.write(bytes) }
                    ?: throw java.io.IOException("không ghi được")
            } else {
                val thu = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // The folder may not exist yet on older devices.
                thu.mkdirs()
                File(thu, tenTep).writeBytes(bytes)
            }
            showToast(activity, Loi.t("taiVe.xong").replace("{ten}", tenTep))
        } catch (loi: Throwable) {
            Log.w("TaiVe", "không ghi được tệp: $loi")
            showToast(activity, Loi.t("taiVe.hong"))
        }
    }

    /** Xin quyền ghi Tải về (dưới API 29). Từ API 29 hoặc đã có quyền thì làm luôn `action`. */
    private fun ensurePermission(activity: Activity, action: () -> Unit) {
        // From API 29 MediaStore needs no storage permission, so the action runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            action(); return
        }
        // Only one action can wait at a time; a second request made before the answer replaces the
        // first.
        choQuyen = action  // chạy tiếp khi người dùng cho phép
        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MA_QUYEN)
    }

    /** Gọi khi có kết quả xin quyền */
    fun ketQuaQuyen(a: Activity, ma: Int, kq: IntArray) {
        if (ma != MA_QUYEN) return
        // The pending action is cleared before the result is checked, so a refused request never
        // leaves an old action to run on a later grant.
        val action = choQuyen; choQuyen = null
        if (kq.isEmpty() || kq[0] != PackageManager.PERMISSION_GRANTED) {
            showToast(a, Loi.t("taiVe.canQuyen"))
            return
        }
        action?.invoke()
    }

    /**
     * Tải bằng DownloadManager — hệ thống lo việc tải, chạy ngầm và hiện thông báo.
     * Gửi kèm cookie của trang để tải được tệp cần đăng nhập.
     */
    private fun downloadWithManager(activity: Activity, url: String, tenTep: String, mimeType: String?) {
        try {
            val yeuCau = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(tenTep); setDescription(Uri.parse(url).host ?: "")
                if (mimeType != null) setMimeType(mimeType)
                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) addRequestHeader("Cookie", cookie)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tenTep)
            }
            val tai = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            tai.enqueue(yeuCau)
            showToast(activity, Loi.t("taiVe.dangTai").replace("{ten}", tenTep))
        } catch (loi: Throwable) {
            Log.w("TaiVe", "không tải được: $loi")
            showToast(activity, Loi.t("taiVe.hong"))
        }
    }

    private fun showToast(activity: Activity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    /** Cỡ tệp dạng dễ đọc cho hộp hỏi */
    private fun formatSize(bytes: Long) = when {
        // 1,572,864 bytes shows "1.5 MB"; 1,536 bytes rounds to "2 KB". The decimal separator
        // follows the default locale.
        bytes >= 1024L * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024))
        bytes >= 1024 -> String.format("%.0f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
