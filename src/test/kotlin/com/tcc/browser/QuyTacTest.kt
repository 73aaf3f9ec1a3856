/*
 * Checks pure helper rules one input at a time: CauNoi text clean-up, id sanitising, rate window
 * and schedule bounds; Mau CSS colour parsing; TaiVe data-URL decoding and safe file names;
 * request type detection; and Kho history, filtering and private-store isolation.
 */
package com.tcc.browser

import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, case by case. */
class QuyTacTest : CoBan() {

    @Test fun cauNoiLamSachMaHenNhipVaHen() {
        // Control and direction characters are dropped, and whitespace runs collapse to one space.
        // The limit counts code points: "a😀b" with limit 2 keeps "a😀" without splitting the
        // surrogate pair. A non-string gives "".
        assertEquals("a b c", CauNoi.lamSach("a\n\u0000b\u200E  c", 100))
        assertEquals("a😀", CauNoi.lamSach("a😀b", 2))
        assertEquals("", CauNoi.lamSach(42, 10))
        // maHen keeps letters, digits, "-" and "_" and drops other characters. A whole-number
        // double becomes its digits, so 12.0 gives "12". An input with nothing left, or a boolean,
        // gives null. The result is capped at 64 characters.
        assertEquals("ab-_1", CauNoi.maHen("a/b-_1 "))
        assertEquals("12", CauNoi.maHen(12.0))
        assertNull(CauNoi.maHen("../"))
        assertNull(CauNoi.maHen(true))
        assertEquals(64, CauNoi.maHen("x".repeat(80))!!.length)
        // Five timestamps fill the window. At 59_999 the oldest stamp (0) is still inside it, so
        // the call is refused. At 60_000 the 0 drops out, 60_000 is appended, and the call is
        // allowed.
        val cu = listOf(0L, 1L, 2L, 3L, 4L)
        assertFalse(CauNoi.conNhip(cu, 59_999).first)
        assertEquals(true to listOf(1L, 2L, 3L, 4L, 60_000L), CauNoi.conNhip(cu, 60_000))
        // A time exactly HEN_XA_NHAT ahead is accepted, one millisecond more is not, and a time
        // equal to now is rejected.
        assertTrue(CauNoi.hopLeHen(CauNoi.HEN_XA_NHAT, 0) && !CauNoi.hopLeHen(CauNoi.HEN_XA_NHAT + 1, 0) && !CauNoi.hopLeHen(0, 0))
    }

    @Test fun mauCss() {
        // Accepts trimmed six-digit hex in any case. rgb parts are clamped, so 300 becomes 255 and
        // -5 becomes 0. Alpha is ignored unless it is zero, which gives null. Three-digit hex and
        // keywords also give null.
        assertEquals(Color.rgb(29, 78, 216), Mau.tuCss(" #1D4ED8 "))
        assertEquals(Color.rgb(255, 0, 216), Mau.tuCss("rgb(300, -5, 216)"))
        assertEquals(Color.rgb(1, 2, 3), Mau.tuCss("rgba(1, 2, 3, 0.5)"))
        assertNull(Mau.tuCss("rgba(0, 0, 0, 0)"))
        assertNull(Mau.tuCss("#fff"))
        assertNull(Mau.tuCss("transparent"))
    }

    @Test fun taiVeDataVaTenTep() {
        // The plain form is percent-decoded and keeps commas after the first one. The base64 form
        // is decoded as well. A missing comma or a non-data scheme gives null.
        assertArrayEquals("a b,c".toByteArray(), TaiVe.giaiData("data:text/plain,a%20b,c"))
        assertArrayEquals(byteArrayOf(1, 2, 3), TaiVe.giaiData("data:application/octet-stream;base64,AQID"))
        assertNull(TaiVe.giaiData("data:;base64"))
        assertNull(TaiVe.giaiData("blob:,AQID"))
        // Slashes become "_", leading dots are removed, and a name left empty becomes "tep". Long
        // names are cut to 100 characters while keeping the extension.
        assertEquals("_etc_passwd", TaiVe.tenAnToan("../etc/passwd"))
        assertEquals("x.pdf", TaiVe.tenAnToan("..x.pdf"))
        assertEquals("tep", TaiVe.tenAnToan(" .. "))
        assertEquals(100, TaiVe.tenAnToan("a".repeat(130) + ".zip").length)
        assertTrue(TaiVe.tenAnToan("a".repeat(130) + ".zip").endsWith(".zip"))
    }

    @Test fun loaiYeuCau() {
        // A main-frame request is always a document, whatever its extension. An Accept header wins
        // over the extension. Extensions are matched case-insensitively and only in the path, not
        // the query.
        assertEquals("document", loai(YeuCau("https://a.example/x.js", chinh = true)))
        assertEquals("stylesheet", loai(YeuCau("https://a.example/x", tieuDe = mapOf("Accept" to "text/css,*/*"))))
        assertEquals("image", loai(YeuCau("https://a.example/x", tieuDe = mapOf("Accept" to "image/avif,image/webp"))))
        assertEquals("script", loai(YeuCau("https://a.example/x.js?v=2")))
        assertEquals("font", loai(YeuCau("https://a.example/f.WOFF2")))
        assertEquals("other", loai(YeuCau("https://a.example/api?f=x.js")))
    }

    @Test fun khoLuuVaRieng() {
        kho.themLichSu("about:blank", "x"); kho.themLichSu("data:text/html,x", "x")
        // about: and data: pages are not recorded. Revisiting a URL keeps a single entry, with the
        // newer title, at the front.
        kho.themLichSu("https://a.example/", "A"); kho.themLichSu("https://b.example/", "B"); kho.themLichSu("https://a.example/", "A2")
        assertEquals(listOf("A2", "B"), kho.lichSu().map { it.ten })
        assertEquals(listOf("https://b.example/"), Kho.loc(kho.lichSu(), " B ").map { it.url })
        // In the private Kho, bookmarks are not kept, but permissions hold within that instance
        // and do not reach the shared kho.
        val rieng = Kho(app, true)
        rieng.themDauTrang("https://c.example/", "C"); rieng.capQuyen("c.example", "camera")
        assertTrue(rieng.dauTrang().isEmpty() && rieng.coQuyen("c.example", "camera"))
        assertFalse(kho.coQuyen("c.example", "camera"))
    }
}
