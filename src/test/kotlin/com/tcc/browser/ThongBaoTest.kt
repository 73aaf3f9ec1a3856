/*
 * Tests the page bridge CauNoi. A page command is a JSON message with a sequence number, a command
 * name and its data, and the reply echoes the number. The tests cover showing notifications, the
 * permission dialog and its remembered answer, scheduling and cancelling alarms with their limits,
 * alarms firing after the site loses permission, the per-site device code, and push messages
 * handled by DichVuDayTin.
 */
package com.tcc.browser

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebMessage
import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.shadows.ShadowAlertDialog

class ThongBaoTest : CoBan() {

    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Loads [url] in the viewed tab and plays the page taking CauNoi's port; gives the page's end. */
    private fun MainActivity.cauNoi(url: String): RoboWebMessagePort {
        web.taiXong(url)
        web.traJs("__tccbCauNoi ===", "false")
        web.traJs("Object.defineProperty(window, '__tccbCauNoi'", "null")
        return shadowOf(web).createdPorts.last()[1]
    }

    /**
     * A counter shared by every command, so each reply is matched to the latest request.
     */
    private var so = 0
    /** Sends a command as the page's script does and gives the answer. */
    private fun RoboWebMessagePort.lenh(ten: String, du: JSONObject = JSONObject()): Any? {
        postMessage(WebMessage(JSONObject().put("so", ++so).put("lenh", ten).put("duLieu", du).toString()))
        choXong()
        // "chua-tra" means no reply with this number has arrived yet, as when the app is still
        // waiting on a dialog. A JSON null answer becomes Kotlin null.
        val tra = receivedMessages.map(::JSONObject).lastOrNull { it.getInt("so") == so } ?: return "chua-tra"
        return tra.get("kq").takeIf { it != JSONObject.NULL }
    }

    private fun hopThoai(cho: Boolean) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Allowing also ticks the dialog's only checkbox before pressing the positive button;
        // refusing presses the negative button.
        if (cho) d.findViewById<android.view.View>(android.R.id.content).tatCa().filterIsInstance<CheckBox>().single().isChecked = true
        nut(if (cho) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
    }

    @Test fun cauNoiHienHenHuyVaQuyen() {
        val a = moApp().get()
        val cong = a.cauNoi("https://news.example/a")
        assertEquals("default", cong.lenh("trangThai"))
        val bayGio = System.currentTimeMillis()
        // Before any decision the state is "default", and scheduling is refused.
        assertEquals(false, cong.lenh("hen", JSONObject().put("ma", "x").put("luc", bayGio + 60_000)))
        // Without permission, hien gets no reply until the dialog is answered. After the tick and
        // Allow, the app asks the system with request code 7, and once permission is granted the
        // pending reply is true.
        assertEquals("chua-tra", cong.lenh("hien", JSONObject().put("tieuDe", "T").put("noiDung", "B")))
        hopThoai(true)
        assertEquals(7, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a.onRequestPermissionsResult(7, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        choXong()
        assertEquals(true, JSONObject(cong.receivedMessages.last()).get("kq"))
        assertEquals("T", nm.allNotifications.single().extras.getString("android.title"))
        assertEquals("granted", cong.lenh("trangThai"))
        // The first notification and four more make five; the sixth is refused, so five are
        // posted.
        repeat(4) { assertEquals(true, cong.lenh("hien", JSONObject().put("tieuDe", "n$it"))) }
        assertEquals(false, cong.lenh("hien", JSONObject().put("tieuDe", "too many")))
        assertEquals(5, nm.size())

        // A time in the past and one 8 days ahead are both refused. Twenty pending alarms are
        // accepted and the 21st is refused. Cancelling h1 removes its alarm.
        assertEquals(false, cong.lenh("hen", JSONObject().put("ma", "x").put("luc", bayGio - 1)))
        assertEquals(false, cong.lenh("hen", JSONObject().put("ma", "x").put("luc", bayGio + 8L * 86_400_000)))
        (1..20).forEach { assertEquals(true, cong.lenh("hen", JSONObject().put("ma", "h$it").put("luc", bayGio + 60_000))) }
        assertEquals(false, cong.lenh("hen", JSONObject().put("ma", "h21").put("luc", bayGio + 60_000)))
        assertEquals(20, am.scheduledAlarms.size)
        assertEquals(true, cong.lenh("huyHen", JSONObject().put("ma", "h1")))
        assertEquals(19, am.scheduledAlarms.size)

        val khac = a.cauNoi("https://other.example/")
        // A different site's request waits for its own dialog. After the refusal, asking again
        // answers "denied" at once and opens no new dialog.
        assertEquals("chua-tra", khac.lenh("xinQuyen"))
        hopThoai(false)
        assertEquals("denied", JSONObject(khac.receivedMessages.last()).get("kq"))
        val hop = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("denied", khac.lenh("xinQuyen"))
        assertTrue(hop === ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun henToiGioHienVaChamMoTrang() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The site is already permitted, so no dialog interrupts scheduling.
        kho.capQuyen("news.example", "thongbao")
        val c = moApp()
        val cong = c.get().cauNoi("https://news.example/a")
        val luc = System.currentTimeMillis() + 1_000
        listOf("a", "b", "c").forEach { cong.lenh("hen", JSONObject().put("ma", it).put("luc", luc).put("tieuDe", "Hen $it")) }
        // Alarms are indexed by the scheme-specific part of their intent data, which is
        // "tccb|host|id".
        val baoThuc = am.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.data!!.schemeSpecificPart }
        cong.lenh("huyHen", JSONObject().put("ma", "b"))
        assertEquals(2, am.scheduledAlarms.size)
        // The real clock is used, so the test sleeps until all three times have passed.
        while (System.currentTimeMillis() <= luc) Thread.sleep(50)   // a and c are late now
        cong.lenh("hen", JSONObject().put("ma", "d").put("luc", luc + 3_600_000))
        // Firing alarm a shows its notification. Sending b's pending intent after b was cancelled,
        // and firing c after the permission is revoked, show nothing, so exactly one notification
        // remains.
        am.fireAlarm(baoThuc["tccb|news.example|a"]!!); choXong()
        baoThuc["tccb|news.example|b"]!!.operation!!.send(); choXong()
        kho.thuHoiQuyen("news.example", "thongbao")
        am.fireAlarm(baoThuc["tccb|news.example|c"]!!); choXong()
        val tb = nm.allNotifications.single()
        assertEquals("Hen a", tb.extras.getString("android.title"))
        // Tapping the notification delivers its intent to the activity, which opens the page that
        // scheduled it.
        c.newIntent(shadowOf(tb.contentIntent).savedIntent)
        assertEquals("https://news.example/a", c.get().thuTrangHienTai())
    }

    @Test fun dayTinMaThietBiVaTinDen() {
        kho.capQuyen("www.tcc-coin.com", "thongbao")
        val a = moApp().get()
        val nha = a.cauNoi("https://www.tcc-coin.com/app")
        // The device code stays the same across calls for one https site. Another host and plain
        // http both get null. Revoking the notification permission in Settings and granting it
        // again yields a different code.
        val ma = nha.lenh("maThietBi") as String
        assertEquals(ma, nha.lenh("maThietBi"))
        assertNull(a.cauNoi("https://news.example/").lenh("maThietBi"))
        assertNull(a.cauNoi("http://www.tcc-coin.com/app").lenh("maThietBi"))
        a.bam("History"); a.bam("Settings"); a.bam("Site permissions")
        a.moTa("thu-hoi-www.tcc-coin.com-thongbao")!!.performClick()
        kho.capQuyen("www.tcc-coin.com", "thongbao")
        assertNotEquals(ma, a.cauNoi("https://www.tcc-coin.com/app").lenh("maThietBi"))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The push intent's title, body and url extras become a notification on DayTin.KENH whose
        // tap opens that url.
        Robolectric.buildService(DichVuDayTin::class.java, Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("title", "Account").putExtra("body", "Signed in").putExtra("url", "https://www.tcc-coin.com/inbox"))
            .create().startCommand(0, 1)
        val tb = nm.allNotifications.single()
        assertEquals(DayTin.KENH, tb.channelId)
        assertEquals("Account", tb.extras.getString("android.title"))
        assertEquals(Uri("https://www.tcc-coin.com/inbox"), shadowOf(tb.contentIntent).savedIntent.data)
    }

    private fun Uri(s: String) = android.net.Uri.parse(s)
}
