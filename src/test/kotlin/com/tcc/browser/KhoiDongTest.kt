package com.tcc.browser

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class KhoiDongTest : CoBan() {

    @Test fun khongCoTheThiMoTrangChu() {
        val a = moApp().get()
        assertEquals(1, a.thuSoThe())
        assertEquals(Kho.TRANG_CHU_MAC_DINH, shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun theDaLuuTroLaiVaChiSoBiKep() {
        kho.theDangMo = listOf("https://a.example/", "https://b.example/", "https://c.example/")
        kho.theDangXem = 1
        assertEquals("https://b.example/", moApp().get().thuTrangHienTai())
        kho.theDangXem = 7
        val a = moApp().get()
        assertEquals(3, a.thuSoThe())
        assertEquals("https://c.example/", a.thuTrangHienTai())
    }

    @Test fun lienKetMoThanhTheDangXem() {
        val c = moApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/p")))
        assertEquals(2, c.get().thuSoThe())
        assertEquals("https://x.example/p", c.get().thuTrangHienTai())
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ftp://x.example/f")))
        assertEquals(2, c.get().thuSoThe())
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://y.example/")))
        assertEquals(3, c.get().thuSoThe())
        assertEquals("http://y.example/", shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test fun tiengVietVaChiSoTheGiuSauKhoiDongLai() {
        kho.theDangMo = listOf("https://a.example/", "https://b.example/")
        kho.theDangXem = 0
        val c = moApp()
        c.get().bam("History"); c.get().bam("Settings"); c.get().bam("Language")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        choXong()
        assertEquals(Loi.Ngu.VI, Loi.ngu)
        assertTrue(c.get().chu("Cài đặt") != null)
        c.pause().stop().destroy()
        Loi.ngu = Loi.Ngu.EN
        val a = moApp().get()
        assertEquals(Loi.Ngu.VI, Loi.ngu)
        assertEquals("https://a.example/", a.thuTrangHienTai())
    }
}
