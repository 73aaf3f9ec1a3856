/*
 * Tests downloads and file choosing. KhoTaiVe is installed under the "media" authority so the test
 * can read whatever a download saved. An http(s) link is confirmed and then handed to
 * DownloadManager with the site's cookie. A data: URL is decoded and saved with a toast. For a
 * blob: URL the page posts back a data: URL over a message port. An ftp: link gets only a toast.
 * The file chooser result reaches the page's callback, and a cancel delivers null.
 */
package com.tcc.browser

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** MediaStore's downloads, as the device has them: each insert gets a file. */
class KhoTaiVe : ContentProvider() {
    /**
     * Files are keyed by display name: insert returns a URI ending in that name, and openFile maps
     * the last path segment back to the file. A repeated name replaces the earlier file.
     */
    val tep = mutableMapOf<String, File>()
    override fun onCreate() = true
    override fun insert(u: Uri, v: ContentValues?): Uri {
        val ten = v!!.getAsString("_display_name")
        tep[ten] = File.createTempFile("tai", ten)
        return Uri.withAppendedPath(u, ten)
    }
    /**
     * Works only for names that insert created; any other name fails on the !!.
     */
    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(tep[u.lastPathSegment!!]!!, ParcelFileDescriptor.parseMode(mode))
    /**
     * Only insert and openFile are used by the tests; every other operation answers null or 0.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class TepTest : CoBan() {

    @Test fun taiVeTheoLoaiDiaChi() {
        val media = Robolectric.setupContentProvider(KhoTaiVe::class.java, "media")
        val a = moApp().get()
        a.web.taiXong("https://files.example/page")
        val tai = shadowOf(a.web).downloadListener
        CookieManager.getInstance().setCookie("https://files.example/r.pdf", "sid=7")
        tai.onDownloadStart("https://files.example/r.pdf", "ua", "attachment; filename=\"r.pdf\"", "application/pdf", 2048)
        val hoi = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // A content length of 2048 is shown as "2 KB" in the confirmation dialog, together with
        // the file name and the host.
        assertTrue(hoi.message.contains("r.pdf") && hoi.message.contains("files.example") && hoi.message.contains("2 KB"))
        nut()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val yeu = shadowOf(dm.getRequest(0))
        assertEquals("https://files.example/r.pdf", yeu.uri.toString())
        // The enqueued request carries the cookie that CookieManager holds for the file's own URL.
        assertTrue(yeu.requestHeaders.any { it.first == "Cookie" && it.second == "sid=7" })

        tai.onDownloadStart("data:text/plain;base64,SGVsbG8=", "ua", null, null, 0)
        nut()
        // After confirming, the media store holds exactly one file with the decoded bytes, and the
        // toast names that file.
        assertArrayEquals("Hello".toByteArray(), media.tep.values.single().readBytes())
        assertEquals("Saved to Downloads: " + media.tep.keys.single(), ShadowToast.getTextOfLatestToast())

        // For a blob: URL, confirming makes the app wait for the page to post JSON with "kieu" and
        // "dl". The data URL in "dl" is then decoded and saved under a .png name.
        tai.onDownloadStart("blob:https://files.example/9f", "ua", null, "image/png", 0)
        nut()
        shadowOf(a.web).createdPorts.last()[1].postMessage(WebMessage("""{"kieu":"image/png","dl":"data:image/png;base64,iVBO"}"""))
        choXong()
        val anh = media.tep.entries.single { it.key.endsWith(".png") }
        // Only the three decoded bytes are compared.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4e), anh.value.readBytes())
        assertEquals("Saved to Downloads: " + anh.key, ShadowToast.getTextOfLatestToast())

        tai.onDownloadStart("ftp://files.example/a.zip", "ua", null, null, 0)
        // An unsupported scheme shows no dialog, only the taiVe.chuaLamDuoc toast.
        assertEquals(Loi.t("taiVe.chuaLamDuoc"), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Chooser parameters for opening a single image; createIntent supplies the intent that the
     * app's chooser wraps.
     */
    private class ThamSo : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test fun chonTepTraVeTrang() {
        val a = moApp().get()
        // nhan starts as an empty array rather than null, so the final assertNull proves the
        // callback ran with null on cancel.
        var nhan: Array<Uri>? = arrayOf()
        val cb = ValueCallback<Array<Uri>> { nhan = it }
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, cb, ThamSo()))
        val mo = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, mo.intent.action)
        assertEquals("Choose a file to upload", mo.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        shadowOf(a).receiveResult(mo.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), nhan)
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, cb, ThamSo()))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(nhan)
    }
}
