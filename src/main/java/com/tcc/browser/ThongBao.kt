/*
 * Shows site notifications right away, or schedules them through AlarmManager with the details
 * kept in a private SharedPreferences store. Immediate posts pass the platform permission check
 * and a per-site rate check in memory, then go to dang. Scheduled posts are stored as JSON under a
 * site-prefixed key before the alarm is set, and toiGio reads and removes that entry when the
 * broadcast fires. Cancelling rebuilds the same broadcast PendingIntent, so the alarm and its
 * stored entry are cleared together.
 */
package com.tcc.browser

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

/**
 * Thông báo hệ thống cho các trang: hiện ngay hoặc hẹn giờ qua AlarmManager.
 */
object ThongBao {

    private const val KENH = "trang-web"
    private const val KHO = "hen-thong-bao"
    /**
     * Recent post times per site, used by the rate check. It lives only in memory, so it starts
     * empty in each new process.
     */
    private val nhip = HashMap<String, List<Long>>()

    /** API cũ vốn bật sẵn, API cần quyền thì mới nhờ rõ ràng. */
    fun heThongCho(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    /** Hiện thông báo ngay, có giới hạn nhịp theo từng trang. Không cho thì trả về false. */
    fun hienNgay(ctx: Context, may: String, diaChi: String, tieuDe: Any?, noiDung: Any?): Boolean {
        if (!heThongCho(ctx)) return false
        // conNhip takes the old times and the current time and returns whether this post is
        // allowed, plus the updated list. The list is saved even when the post is refused.
        val (cho, moi) = CauNoi.conNhip(nhip[may] ?: emptyList(), System.currentTimeMillis())
        nhip[may] = moi
        if (!cho) return false
        // Hashing the site with nanoTime gives each immediate post its own id, so it does not
        // replace the site's earlier notifications.
        dang(ctx, may, diaChi, tieuDe, noiDung, (may + System.nanoTime()).hashCode())
        return true
    }

    /** Chữ trong thông báo không do trang cấp; trang chỉ cấp phần tiêu đề và nội dung. */
    fun dang(ctx: Context, may: String, diaChi: String, tieuDe: Any?, noiDung: Any?, so: Int, kenh: String = KENH) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The default channel is created here on every post. Other channel names are used as
        // given.
        if (kenh == KENH) {
            nm.createNotificationChannel(
                NotificationChannel(KENH, Loi.t("thongBao.kenh"), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // The request code is the notification id, so FLAG_UPDATE_CURRENT does not overwrite the
        // tap intents of other notifications. A tap opens the site address in MainActivity.
        val cham = PendingIntent.getActivity(
            ctx, so,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(diaChi)).setClass(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val to = CauNoi.lamSach(noiDung, 500)
        // The title is capped at 100 and the body at 500. An empty title falls back to the site,
        // and the subtext always names the site.
        val thong = Notification.Builder(ctx, kenh)
            .setSmallIcon(R.drawable.ic_tcc)
            .setContentTitle(CauNoi.lamSach(tieuDe, 100).ifEmpty { may })
            .setContentText(to)
            .setStyle(Notification.BigTextStyle().bigText(to))
            .setSubText(may)
            .setContentIntent(cham)
            .setAutoCancel(true)
            .build()
        // Notify errors are swallowed, so hienNgay still returns true.
        try { nm.notify(so, thong) } catch (_: Throwable) {}
    }

    private fun kho(ctx: Context) = ctx.getSharedPreferences(KHO, Context.MODE_PRIVATE)

    /** Cùng một khoá thì chồng lên nhau, không nhân đôi. Với FLAG_NO_CREATE: null khi hết báo thức. */
    private fun yDinh(ctx: Context, khoa: String, co: Int = PendingIntent.FLAG_UPDATE_CURRENT) = PendingIntent.getBroadcast(
        ctx, 0,
        Intent(ctx, NhanHen::class.java).setData(android.net.Uri.parse("tccb-hen:" + android.net.Uri.encode(khoa))),
        PendingIntent.FLAG_IMMUTABLE or co
    )

    /** Hẹn thông báo vào lúc `luc`; mỗi trang giữ tối đa 20 lịch. */
    fun hen(ctx: Context, may: String, diaChi: String, ma: String, luc: Long, tieuDe: Any?, noiDung: Any?): Boolean {
        // Reusing the same ma for the same site overwrites the stored entry and, through yDinh,
        // the alarm.
        val khoa = CauNoi.tienTo(may) + ma
        val nay = System.currentTimeMillis()
        // Dọn các lịch đã quá giờ trong kho.
        val kho = kho(ctx)
        // Removes every string entry whose "luc" is earlier than now and whose alarm is gone, before
        // the per-site limit is counted; an inexact alarm that is late still fires and needs it.
        kho.all.filter { (k, v) -> (v as? String)?.let { s -> JSONObject(s).optLong("luc") < nay } == true &&
                yDinh(ctx, k, PendingIntent.FLAG_NO_CREATE) == null }
            .takeIf { it.isNotEmpty() }?.let { hetHan ->
                kho.edit().apply { hetHan.keys.forEach { remove(it) } }.apply()
            }
        // The key being rescheduled is left out of the count. With 19 other entries a replacement
        // is accepted, but with 20 it is refused.
        val soLich = kho.all.keys.count { it.startsWith(CauNoi.tienTo(may)) && it != khoa }
        if (soLich >= CauNoi.TOI_DA_HEN) return false
        val to = JSONObject()
            .put("may", may).put("diaChi", diaChi).put("luc", luc)
            .put("tieuDe", CauNoi.lamSach(tieuDe, 100))
            .put("noiDung", CauNoi.lamSach(noiDung, 500))
        // The entry is written before the alarm is set, so toiGio can find it when the alarm
        // fires.
        kho.edit().putString(khoa, to.toString()).apply()
        // The alarm can fire during Doze but is not exact.
        ctx.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, luc, yDinh(ctx, khoa)
        )
        return true
    }

    /** Một lịch thì huỷ đúng một, không rộng tay kéo nhầm lịch người khác. */
    fun huyHen(ctx: Context, may: String, ma: String) = boKhoa(ctx, CauNoi.tienTo(may) + ma)

    /** Huỷ mọi lịch của trang; không có trang thì huỷ hết. */
    fun huyHet(ctx: Context, may: String?) {
        // With no site given, the "tccb|" prefix is used, so every matching key is cancelled.
        val tien = may?.let { CauNoi.tienTo(it) } ?: "tccb|"
        kho(ctx).all.keys.filter { it.startsWith(tien) }.forEach { boKhoa(ctx, it) }
    }

    private fun boKhoa(ctx: Context, khoa: String) {
        // An identical intent data URI matches the PendingIntent that was scheduled, which lets
        // cancel find the alarm.
        ctx.getSystemService(AlarmManager::class.java).cancel(yDinh(ctx, khoa))
        kho(ctx).edit().remove(khoa).apply()
    }

    /** Báo thức reo: lấy lịch khỏi kho và hiện thông báo nếu trang còn quyền. */
    fun toiGio(ctx: Context, khoa: String) {
        val to = kho(ctx).getString(khoa, null) ?: return
        // The entry is removed before posting, so each alarm shows at most once. A missing key
        // means the schedule was cancelled.
        kho(ctx).edit().remove(khoa).apply()
        val o = runCatching { JSONObject(to) }.getOrNull() ?: return
        val may = o.optString("may")
        val kho = Kho(ctx)
        // The site permission is checked when the alarm fires, so revoking it after scheduling
        // suppresses the post.
        if (may.isEmpty() || !kho.coQuyen(may, "thongbao") || !heThongCho(ctx)) return
        // The language is set before dang, because the channel name comes from Loi.t.
        Loi.ngu = if (kho.ngonNgu == "VI") Loi.Ngu.VI else Loi.Ngu.EN
        dang(ctx, may, o.optString("diaChi"), o.optString("tieuDe"), o.optString("noiDung"), khoa.hashCode())
    }
}
