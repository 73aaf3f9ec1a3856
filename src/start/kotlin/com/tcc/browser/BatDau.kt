/*
 * The start (see README): Robolectric is this app's host here. It launches MainActivity from its
 * launcher intent, or from a VIEW intent when -Dlink=URL is given, with the stand-ins from stubs/
 * installed; plays the WebView's part of finishing the page load; and writes a PNG of the window.
 */
package com.tcc.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.tcc.browser.thaythe.KhoKhoaMay
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(TccRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BatDau {
    @Test
    fun chay() {
        KhoKhoaMay.cai()
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val y = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, y).setup().get()
        val web = timWeb(a.window.decorView)!!
        val s = shadowOf(web)
        s.webViewClient.onPageStarted(web, s.lastLoadedUrl, null)
        s.webViewClient.onPageFinished(web, s.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val f = File("target/bat-dau.png").absoluteFile
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${s.lastLoadedUrl}; window drawn to $f")
    }

    private fun timWeb(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { timWeb(v.getChildAt(it)) }
        else -> null
    }
}
