/*
 * Checks that a tab playing media keeps playing after the activity stops. While the activity is
 * stopped, a true answer to the playing probe starts DichVuPhat in the foreground, with a
 * notification that opens MainActivity. A false answer after the activity resumes stops the
 * service.
 */
package com.tcc.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PhatNenTest : CoBan() {

    @Test fun tabCoTiengPhatTiepKhiRoiManHinh() {
        val c = moApp()
        val w = c.get().web
        c.pause().stop()
        w.traJs(PhatNen.JS_DANG_PHAT, "true")
        val dv = shadowOf(app).nextStartedService
        assertEquals(DichVuPhat::class.java.name, dv.component!!.className)
        // The service is built from the exact intent the app started, so its foreground
        // notification can be inspected.
        val s = Robolectric.buildService(DichVuPhat::class.java, dv).create().startCommand(0, 1).get()
        val tb = shadowOf(s).lastForegroundNotification
        assertEquals("Kestrel Browser is playing media", tb.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(tb.contentIntent).savedIntent.component!!.className)

        c.restart().resume()
        w.traJs(PhatNen.JS_DANG_PHAT, "false")
        assertEquals(DichVuPhat::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        c.pause().stop()
        w.traJs(PhatNen.JS_DANG_PHAT, "true")
        // Drains the started-service record from the second playback, so the later stop checks see
        // only stops.
        shadowOf(app).nextStartedService
        // While stopped, one false report after 15 rounds does not stop the service. A second
        // false report after another 15 rounds does stop it and ends dangGiu on the WebGiuPhat.
        choXong(15); w.traJs(PhatNen.JS_DANG_PHAT, "false")
        assertEquals(null, shadowOf(app).nextStoppedService)
        choXong(15); w.traJs(PhatNen.JS_DANG_PHAT, "false")
        assertEquals(DichVuPhat::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(!(w as WebGiuPhat).dangGiu)
    }
}
