package com.tcc.browser

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Đẩy tin của miền nhà qua Firebase Cloud Messaging: mã thiết bị cho trang và bỏ đăng ký khi
 * không còn trang nào của miền nhà giữ quyền thông báo.
 */
object DayTin {

    const val KENH = "tai-khoan"

    /** Mã thiết bị hiện tại; lỗi thì null. */
    fun layMa(ctx: Context, xong: (String?) -> Unit) {
        FirebaseApp.initializeApp(ctx)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
            xong(if (t.isSuccessful) t.result else null)
        }
    }

    /** Không còn trang nào của miền nhà giữ quyền "thongbao" thì xoá mã. */
    fun boNeuHetQuyen(ctx: Context, kho: Kho) {
        if (kho.quyenDaCap().any { (may, q) -> BieuTuong.laTcc(may) && "thongbao" in q }) return
        FirebaseApp.initializeApp(ctx)
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/** Nhận tin đẩy và hiện nó trên kênh riêng; chạm thì mở địa chỉ tin mang theo. */
class DichVuDayTin : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val diaChi = message.data["url"].orEmpty()
        val may = Uri.parse(diaChi).host ?: BieuTuong.MIEN_NHA
        Loi.ngu = if (Kho(this).ngonNgu == "VI") Loi.Ngu.VI else Loi.Ngu.EN
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(DayTin.KENH, Loi.t("dayTin.kenh"), NotificationManager.IMPORTANCE_DEFAULT))
        ThongBao.dang(this, may, diaChi, message.data["title"], message.data["body"],
            (diaChi + System.nanoTime()).hashCode(), DayTin.KENH)
    }
}
