package com.tcc.browser

import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CaiDatTest : CoBan() {

    private fun MainActivity.moCaiDat() { bam("History"); bam("Settings") }

    @Test fun trangChuVaXoaDuLieu() {
        kho.theDangMo = listOf("https://a.example/", "https://b.example/"); kho.theDangXem = 1
        kho.themLichSu("https://a.example/", "A")
        kho.capQuyen("a.example", "camera")
        CookieManager.getInstance().setCookie("https://a.example/", "s=1")
        val a = moApp().get()
        a.moCaiDat(); a.bam("Homepage")
        assertEquals("Homepage set to this page", ShadowToast.getTextOfLatestToast())
        assertEquals("https://b.example/", kho.trangChu)
        assertTrue(a.chu("b.example") != null)
        a.bam("Clear browsing data"); nut()
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast())
        assertTrue(kho.lichSu().isEmpty() && kho.quyenDaCap().isEmpty())
        assertEquals(null, CookieManager.getInstance().getCookie("https://a.example/"))
        assertEquals(1, a.thuSoThe())
        assertEquals("https://b.example/", shadowOf(a.web).lastLoadedUrl)
        assertFalse(shadowOf(a.web).wasDestroyCalled())
        kho.trangChu = ""; kho.theDangMo = emptyList()
        val b = moApp().get()
        b.moCaiDat(); b.bam("Homepage")
        assertEquals("Open a page first", ShadowToast.getTextOfLatestToast())
    }

    @Test fun phapLyTuAssetsHaiNgonNgu() {
        val a = moApp().get()
        a.moCaiDat(); a.bam("Privacy policy")
        fun trang() = shadowOf(a.goc.tatCa().filterIsInstance<WebView>().last { it.isShown }).lastLoadDataWithBaseURL.data
        val en = trang()
        assertTrue(en.contains("<h1>Privacy policy</h1>") && en.contains("background:#f2f2f6") && !en.contains("<link"))
        a.bam("Close"); a.moCaiDat(); a.bam("Terms")
        assertTrue(trang().contains("<h1>Terms</h1>"))
        Loi.ngu = Loi.Ngu.VI
        a.bam("Close"); a.bam("History"); a.bam("Cài đặt"); a.bam("Chính sách riêng tư")
        assertTrue(trang().contains("<h1>Chính sách riêng tư</h1>"))
    }

    @Test fun quyenThuHoiMotVaHet() {
        kho.capQuyen("a.example", "camera"); kho.capQuyen("a.example", "micro"); kho.capQuyen("b.example", "thongbao")
        val a = moApp().get()
        a.moCaiDat(); a.bam("Site permissions")
        a.moTa("thu-hoi-a.example-camera")!!.performClick()
        assertEquals(mapOf("a.example" to setOf("micro"), "b.example" to setOf("thongbao")), kho.quyenDaCap())
        assertFalse(a.moTa("thu-hoi-a.example-camera")?.isShown == true)
        a.bam("Revoke everything")
        assertTrue(kho.quyenDaCap().isEmpty())
        assertTrue(a.chu("No site has been granted anything.") != null)
    }
}
