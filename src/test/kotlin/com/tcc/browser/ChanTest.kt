package com.tcc.browser

import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Switch
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChanTest : CoBan() {

    private fun WebView.hoi(url: String, chinh: Boolean = false) =
        shadowOf(this).webViewClient.shouldInterceptRequest(this, YeuCau(url, chinh))

    @Test fun chanQuaTabCuaSoPhuVaCongTac() {
        val a = moApp().get()
        a.web.taiXong("https://news.example/")
        val chan = a.web.hoi("https://ad.doubleclick.net/x.js")!!
        assertEquals(0, chan.data.available())
        assertNull(a.web.hoi("https://news.example/style.css"))
        assertNull(a.web.hoi("https://ad.doubleclick.net/ddm/clk/42"))
        assertNotNull(a.web.hoi("https://www.googletagmanager.com/gtm.js"))
        a.web.taiXong("https://www.googletagmanager.com/")
        assertNull(a.web.hoi("https://www.googletagmanager.com/gtm.js"))

        shadowOf(a.web).setHitTestResult(null)
        assertNotNull(a.web.moCuaSo().hoi("https://securepubads.g.doubleclick.net/tag.js"))

        a.bam("History"); a.bam("Settings")
        assertTrue(a.chu("2") != null)
        val congTac = a.goc.tatCa().filterIsInstance<Switch>().single()
        congTac.isChecked = false
        assertFalse(kho.chanQuangCao)
        assertNull(a.web.hoi("https://ad.doubleclick.net/x.js"))
        congTac.isChecked = true
        assertNotNull(a.web.hoi("https://ad.doubleclick.net/x.js"))
    }

    @Test fun youTubeNhanMaTruocScriptCuaTrang() {
        var cookieDen: String? = null; var uaDen: String? = null
        val may = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        may.createContext("/") { x ->
            cookieDen = x.requestHeaders.getFirst("Cookie"); uaDen = x.requestHeaders.getFirst("User-Agent")
            val b = "<!doctype html><html><HEAD lang=en><script>trang()</script></HEAD><body>v</body></html>".toByteArray()
            x.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            x.responseHeaders.add("Set-Cookie", "YSC=abc; Path=/")
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        may.start()
        System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "${may.address.port}")
        try {
            CookieManager.getInstance().setCookie("http://www.youtube.com/", "PREF=1")
            val a = moApp().get()
            fun trang(u: String) = a.web.hoi(u, true)?.let { String(it.data.readBytes()) }
            val voiChan = trang("http://www.youtube.com/watch?v=1")!!
            assertTrue(voiChan.startsWith("<!doctype html><html><HEAD lang=en><script>${ChanYouTube.MA}\n${GiuPhat.MA}</script><script>trang()"))
            assertEquals("PREF=1", cookieDen)
            assertEquals(a.web.settings.userAgentString, uaDen)
            assertTrue(CookieManager.getInstance().getCookie("http://www.youtube.com/")!!.contains("YSC=abc"))
            kho.chanQuangCao = false
            assertTrue(trang("http://m.youtube.com/")!!.contains("<HEAD lang=en><script>${GiuPhat.MA}</script><script>trang()"))
            assertNull(a.web.hoi("http://www.youtube.com/s/player.js"))
            assertNull(trang("http://www.youtube.org/watch"))
        } finally {
            System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort"); may.stop(0)
        }
    }
}
