/*
 * Tests the private tab activity. It is launched from the main screen by intent and starts at the
 * default home page with cookies cleared. It records no history and adds https to bare hosts. Back
 * closes address editing first, then the popup, then goes back in the page, and finishes the
 * activity only when none of these is left. Closing the tab asks for confirmation, and cookies are
 * cleared again once the activity is destroyed.
 */
package com.tcc.browser

import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RiengTest : CoBan() {

    @Test fun theRiengMoDongVaXoa() {
        val a = moApp().get()
        a.bam("Open a private tab")
        val y = shadowOf(a).nextStartedActivity
        assertEquals(HoatDongRieng::class.java.name, y.component!!.className)
        CookieManager.getInstance().setCookie("https://p.example/", "s=1")
        val c = Robolectric.buildActivity(HoatDongRieng::class.java, y).setup()
        val r = c.get()
        // A cookie set before the private activity starts is gone once setup has run.
        assertNull(CookieManager.getInstance().getCookie("https://p.example/"))
        assertEquals(Kho.TRANG_CHU_MAC_DINH, shadowOf(r.web).lastLoadedUrl)
        r.web.taiXong("https://p.example/")
        assertTrue(kho.lichSu().isEmpty())

        val o = r.thanh.oDiaChi
        r.bam("Search or enter address"); o.setText("q.example"); o.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://q.example", shadowOf(r.web).lastLoadedUrl)

        // Each back press undoes one layer, in this order: address editing, the popup window, the
        // page history. The activity does not finish while any of these remains.
        r.bam("Search or enter address"); r.onBackPressed()
        assertFalse(r.thanh.dangNhap)
        val phu = r.web.moCuaSo()
        assertTrue(phu.isAttachedToWindow)
        r.onBackPressed()
        assertFalse(phu.isAttachedToWindow)
        shadowOf(r.web).setCanGoBack(true)
        r.onBackPressed()
        assertEquals(1, shadowOf(r.web).goBackInvocations)
        assertFalse(r.isFinishing)

        CookieManager.getInstance().setCookie("https://p.example/", "s=2")
        r.bam("Close private tab")
        // Confirms the close dialog.
        nut()
        assertTrue(r.isFinishing)
        c.pause().stop().destroy()
        assertNull(CookieManager.getInstance().getCookie("https://p.example/"))
        // A fresh launch has nothing to close or go back to, so a single back press finishes it.
        val r2 = Robolectric.buildActivity(HoatDongRieng::class.java, y).setup().get()
        r2.onBackPressed()
        assertTrue(r2.isFinishing)
    }
}
