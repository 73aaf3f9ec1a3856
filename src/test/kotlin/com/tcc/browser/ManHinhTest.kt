package com.tcc.browser

import android.app.DownloadManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ManHinhTest : CoBan() {

    private fun MainActivity.goiY() = goc.tatCa().filterIsInstance<GoiY>().first()
    private fun MainActivity.oNhap() = thanh.oDiaChi
    private fun MainActivity.di(chu: String) { oNhap().setText(chu); oNhap().onEditorAction(EditorInfo.IME_ACTION_GO) }

    @Test fun oDiaChiLuoiLocVaDi() {
        (1..14).forEach { kho.themLichSu("https://s$it.example/a", "Site $it") }
        kho.themLichSu("https://s14.example/b", "Again")
        val a = moApp().get()
        a.bam("Search or enter address")
        assertTrue(a.goiY().dangHien && a.goiY().laLuoi)
        assertEquals(12, a.goiY().soMuc)
        a.oNhap().setText("s1")
        assertFalse(a.goiY().laLuoi)
        assertEquals(7, a.goiY().soMuc)
        a.oNhap().setText("example")
        assertEquals(8, a.goiY().soMuc)
        a.di("b.example")
        assertEquals("https://b.example", shadowOf(a.web).lastLoadedUrl)
        a.bam("Search or enter address"); a.di("cat videos")
        assertEquals(Kho.TIM_KIEM + "cat+videos", shadowOf(a.web).lastLoadedUrl)
        a.bam("Search or enter address"); a.di("http://c.example/x")
        assertEquals("http://c.example/x", shadowOf(a.web).lastLoadedUrl)
        a.bam("Search or enter address"); a.di("   ")
        assertEquals("http://c.example/x", shadowOf(a.web).lastLoadedUrl)
        a.bam("Search or enter address"); a.bam("Cancel")
        assertFalse(a.goiY().dangHien)
        a.bam("Search or enter address"); a.onBackPressed()
        assertFalse(a.goiY().dangHien)
        assertFalse(a.isFinishing)
    }

    @Test fun cacTheChuyenDongVaThem() {
        kho.theDangMo = listOf("https://a.example/", "https://b.example/", "https://c.example/")
        val a = moApp().get()
        a.bam("3 open tabs"); a.bam("https://a.example/")
        assertEquals("https://a.example/", a.thuTrangHienTai())
        a.bam("3 open tabs"); a.bam("New tab")
        assertEquals(Kho.TRANG_CHU_MAC_DINH, a.thuTrangHienTai())
        a.bam("4 open tabs")
        (a.chu("https://b.example/")!!.parent.parent as android.view.ViewGroup)
            .tatCa().first { it.contentDescription == "Close" }.performClick()
        assertEquals(listOf("https://a.example/", "https://c.example/", Kho.TRANG_CHU_MAC_DINH), kho.theDangMo)
        assertEquals(Kho.TRANG_CHU_MAC_DINH, a.thuTrangHienTai())
        a.bam("3 open tabs"); a.bam("https://c.example/")
        a.bam("3 open tabs")
        (a.chu("https://a.example/")!!.parent.parent as android.view.ViewGroup)
            .tatCa().first { it.contentDescription == "Close" }.performClick()
        assertEquals("https://c.example/", a.thuTrangHienTai())
        kho.theDangMo = emptyList()
        val b = moApp().get()
        b.bam("1 open tabs")
        assertTrue(b.goc.tatCa().none { it.isShown && (it.parent as? android.view.View)?.tag == "dong-muc" && it.contentDescription == "Close" })
    }

    @Test fun menuLichSuVaDauTrang() {
        kho.themLichSu("https://h1.example/", "One"); kho.themLichSu("https://h2.example/", "Two")
        val a = moApp().get()
        a.bam("History")
        val ds = a.goc.tatCa().filterIsInstance<ListView>().last { it.isShown }
        ds.performItemClick(null, ds.headerViewsCount + 1, 0)
        assertEquals("https://h1.example/", shadowOf(a.web).lastLoadedUrl)
        a.bam("History"); a.bam("Bookmark this page")
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast())
        assertTrue(kho.coDauTrang("https://h1.example/"))
        a.bam("History"); a.bam("Remove bookmark")
        assertFalse(kho.coDauTrang("https://h1.example/"))
        a.bam("History"); a.bam("Clear browsing history"); nut()
        assertTrue(kho.lichSu().isEmpty())
        kho.trangChu = ""; kho.theDangMo = emptyList()
        val b = moApp().get()
        b.bam("History"); b.bam("Bookmark this page")
        assertEquals("Nothing to bookmark yet", ShadowToast.getTextOfLatestToast())
    }

    @Test fun manDauTrang() {
        kho.themDauTrang("https://d1.example/", "D1"); kho.themDauTrang("https://d2.example/", "D2")
        kho.themDauTrang("https://d3.example/", "D3")
        val a = moApp().get()
        a.bam("History"); a.bam("Bookmarks"); a.bam("D2")
        assertEquals("https://d2.example/", shadowOf(a.web).lastLoadedUrl)
        a.bam("History"); a.bam("Bookmarks")
        (a.chu("D1")!!.parent.parent as android.view.ViewGroup).tatCa().first { it.contentDescription == "Delete" }.performClick()
        assertEquals(listOf("https://d3.example/", "https://d2.example/"), kho.dauTrang().map { it.url })
        Kho(app, true).boDauTrang("https://d3.example/")
        assertEquals(2, kho.dauTrang().size)
        a.bam("Remove all bookmarks"); nut()
        assertTrue(kho.dauTrang().isEmpty())
    }

    @Test fun taiVeHopViLogoLui() {
        val a = moApp().get()
        a.bam("History"); a.bam("Downloads")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        a.bam("History"); a.bam("Downloads")
        assertEquals("Couldn't open the downloads list", ShadowToast.getTextOfLatestToast())
        a.bam("History"); a.bam("Meeting")
        val o = a.goc.tatCa().filterIsInstance<EditText>().last { it.isShown }
        o.setText("http://meet.example/r/1"); a.bam("Join")
        assertEquals("Paste a full meeting link starting with https://", ShadowToast.getTextOfLatestToast())
        o.setText("https://meet.example/r/1"); a.bam("Join")
        assertEquals(2, a.thuSoThe())
        assertEquals("https://meet.example/r/1", shadowOf(a.web).lastLoadedUrl)
        a.bam("Kestrel Wallet")
        assertEquals("https://network3.wallet.example/", shadowOf(a.web).lastLoadedUrl)
        a.bam("Home")
        assertEquals(Kho.TRANG_CHU_MAC_DINH, shadowOf(a.web).lastLoadedUrl)
        shadowOf(a.web).setCanGoBack(true)
        a.bam("Back")
        assertEquals(1, shadowOf(a.web).goBackInvocations)
    }
}
