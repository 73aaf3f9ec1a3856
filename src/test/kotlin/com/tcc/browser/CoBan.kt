package com.tcc.browser

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.tcc.browser.thaythe.KhoKhoaMay
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** What every test starts from: the keystore stand-in installed and English texts. */
@RunWith(TccRunner::class)
abstract class CoBan {
    @Before fun datLai() { KhoKhoaMay.cai(); Loi.ngu = Loi.Ngu.EN }

    val app get() = RuntimeEnvironment.getApplication()
    val kho get() = Kho(app)

    fun moApp(i: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, i).setup()

    fun choXong(giay: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(giay))

    /** Presses a button of the latest dialog. */
    fun nut(n: Int = DialogInterface.BUTTON_POSITIVE) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(n).performClick(); choXong()
    }
}

fun View.tatCa(): Sequence<View> = sequence {
    yield(this@tatCa)
    if (this@tatCa is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tatCa())
}

val Activity.goc: View get() = window.decorView

val Activity.thanh: ThanhTren get() = goc.tatCa().filterIsInstance<ThanhTren>().first()

/** The viewed tab's WebView (the only one attached). */
val Activity.web: WebView get() = goc.tatCa().filterIsInstance<WebGiuPhat>().first()

fun Activity.chu(s: String): TextView? = goc.tatCa().filterIsInstance<TextView>().lastOrNull { it.isShown && it.text.toString() == s }
fun Activity.moTa(s: String): View? = goc.tatCa().lastOrNull { it.isShown && it.contentDescription?.toString() == s }

/** Taps the text's row, or the view itself when it is clickable. */
fun Activity.bam(s: String) {
    var v: View = chu(s) ?: moTa(s) ?: throw AssertionError("no view \"$s\"")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plays the page loading to its end. */
fun WebView.taiXong(url: String) {
    val c = shadowOf(this).webViewClient
    c.onPageStarted(this, url, null)
    c.onPageFinished(this, url)
}

/** Plays the page asking for a new window; gives the WebView the tab handed it. */
fun WebView.moCuaSo(): WebView {
    val tr = WebViewTransport()
    shadowOf(this).webChromeClient.onCreateWindow(this, false, false, Message.obtain(Handler(Looper.getMainLooper())).also { it.obj = tr })
    shadowOf(Looper.getMainLooper()).idle()
    return tr.webView!!
}

/** A request as WebView hands it to the client. */
class YeuCau(url: String, private val chinh: Boolean = false, private val tieuDe: Map<String, String> = emptyMap()) :
    android.webkit.WebResourceRequest {
    private val u = android.net.Uri.parse(url)
    override fun getUrl() = u
    override fun isForMainFrame() = chinh
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = tieuDe
}
