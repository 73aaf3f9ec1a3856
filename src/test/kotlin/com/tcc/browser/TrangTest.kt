/*
 * Tests page-level behaviour. A failed main-frame load shows an error page, but a failed
 * subresource does not. The page's theme colour tints the toolbar, and the toolbar hides and shows
 * with scrolling. Window-open requests either become new tabs or open as popup overlays. Camera
 * and microphone requests go through a per-resource dialog, and the resources ticked there are
 * remembered per site.
 */
package com.tcc.browser

import android.Manifest
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.WindowInsetsController
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.CheckBox
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

class TrangTest : CoBan() {

    @Test fun loiTrangChinhHienTrangLoi() {
        val a = moApp().get()
        val w = a.web
        val loi = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image request leaves the page alone. A main-frame failure loads an HTML page
        // through loadDataWithBaseURL that names the failing host.
        shadowOf(w).webViewClient.onReceivedError(w, YeuCau("https://down.example/a.png"), loi)
        assertNull(shadowOf(w).lastLoadDataWithBaseURL)
        shadowOf(w).webViewClient.onReceivedError(w, YeuCau("https://down.example/x", chinh = true), loi)
        val trang = shadowOf(w).lastLoadDataWithBaseURL.data
        assertTrue(trang.contains("Can't open this page") && trang.contains("The page at down.example did not load."))
        // On a Tab built directly, an about:blank page start after the error leaves taiHong set.
        val t = Tab(a, kho) {}
        shadowOf(t.web).webViewClient.onReceivedError(t.web, YeuCau("https://down.example/x", chinh = true), loi)
        shadowOf(t.web).webViewClient.onPageStarted(t.web, "about:blank", null)
        assertTrue(t.taiHong)
    }

    /**
     * A synthetic touch at x = 10 and the given y, with both times set to 0.
     */
    private fun cham(w: WebView, hanhDong: Int, y: Float) =
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, hanhDong, 10f, y, 0))

    @Test fun mauTrangVaThanhTheoCuon() {
        val a = moApp().get()
        val w = a.web
        val thanh = a.thanh
        // A content height of 5000 gives the page room to scroll.
        w.bong.caoNoiDung = 5000
        w.taiXong("https://dark.example/")
        // A theme-color of #101010 becomes the opaque toolbar colour 0xFF101010. That colour is
        // dark, so the light-status-bar flag is cleared.
        w.traJs("theme-color", "\"#101010\"")
        assertEquals(0xFF101010.toInt(), (thanh.background as ColorDrawable).color)
        assertEquals(0, a.window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        // After one round on the loaded page the toolbar collapses to height 0. A drag from y 100
        // down to 200 restores it to caoPx.
        choXong(1)
        assertEquals(0, thanh.layoutParams.height)
        cham(w, MotionEvent.ACTION_DOWN, 100f); cham(w, MotionEvent.ACTION_MOVE, 200f)
        choXong(1)
        assertEquals(thanh.caoPx, thanh.layoutParams.height)
        // Scrolling down to 400 hides the toolbar again, and scrolling back up to 300 shows it, so
        // the direction of the scroll decides.
        w.scrollTo(0, 400)
        choXong(1)
        assertEquals(0, thanh.layoutParams.height)
        w.scrollTo(0, 300)
        choXong(1)
        assertEquals(thanh.caoPx, thanh.layoutParams.height)
    }

    @Test fun cuaSoMoiThanhTheVaCuaSoPhu() {
        val a = moApp().get()
        val w = a.web
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://pop.example/"))
        val tam = w.moCuaSo()
        // With a link under the touch, the temporary window's first URL becomes a second tab, and
        // a.web then refers to that tab.
        shadowOf(tam).webViewClient.shouldOverrideUrlLoading(tam, YeuCau("https://pop.example/"))
        choXong()
        assertEquals(2, a.thuSoThe())
        assertEquals("https://pop.example/", shadowOf(a.web).lastLoadedUrl)

        shadowOf(a.web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        val phu = a.web.moCuaSo()
        assertTrue(phu.isShown && a.chu("…") != null)
        shadowOf(phu).webViewClient.onPageStarted(phu, "https://www.login.example/sso", null)
        choXong()
        assertTrue(a.chu("login.example") != null)
        // Closing the popup, from the page or with the Close button, detaches it and leaves the
        // tab count unchanged.
        shadowOf(phu).webChromeClient.onCloseWindow(phu)
        choXong()
        assertFalse(phu.isAttachedToWindow)
        assertEquals(2, a.thuSoThe())
        val phu2 = a.web.moCuaSo()
        a.bam("Close")
        assertFalse(phu2.isAttachedToWindow)
    }

    /**
     * Records whether the request was granted, and with which resources, or denied.
     */
    private class YeuCauQuyen(val ds: Array<String>) : PermissionRequest() {
        var cap: Array<String>? = null; var tuChoi = false
        override fun getOrigin(): Uri = Uri.parse("https://cam.example/")
        override fun getResources() = ds
        override fun grant(r: Array<String>) { cap = r }
        override fun deny() { tuChoi = true }
    }

    @Test fun cameraMicroHoiVaNhoTheoMay() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val a = moApp().get()
        a.web.taiXong("https://cam.example/call")
        val hai = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        fun hoi(ds: Array<String>) = YeuCauQuyen(ds).also { shadowOf(a.web).webChromeClient.onPermissionRequest(it); choXong() }

        val r1 = hoi(hai)
        // Pressing positive with no box ticked denies the request.
        nut(DialogInterface.BUTTON_POSITIVE)
        assertTrue(r1.tuChoi)
        val r2 = hoi(hai)
        // Ticking only the first box grants video alone and remembers camera but not micro for the
        // site.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.View>(android.R.id.content).tatCa()
            .filterIsInstance<CheckBox>().first().isChecked = true
        nut(DialogInterface.BUTTON_POSITIVE)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), r2.cap)
        assertTrue(kho.coQuyen("cam.example", "camera") && !kho.coQuyen("cam.example", "micro"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A video-only request is granted from memory without a new dialog.
        val r3 = hoi(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), r3.cap)
        assertTrue(dialog === ShadowAlertDialog.getLatestAlertDialog())
        // Asking for both again opens a dialog, because micro is not remembered; the negative
        // button denies and grants nothing.
        val r4 = hoi(hai)
        nut(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(r4.tuChoi && r4.cap == null)
    }
}
