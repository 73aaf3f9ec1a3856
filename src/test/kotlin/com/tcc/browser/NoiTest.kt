/*
 * Tests voice input into the address field. The first press of Speak asks for RECORD_AUDIO, and a
 * denial gives a toast. Once the permission is granted, each press starts a recognizer whose
 * partial and final results replace the field's text and feed the suggestion list. A recognizer
 * error gives a toast and ends the listening state.
 */
package com.tcc.browser

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

class NoiTest : CoBan() {

    /**
     * Wraps one transcript in the results bundle that a recognizer delivers.
     */
    private fun chu(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }

    @Test fun micNgheDienODiaChi() {
        kho.themLichSu("https://b.example/", "B"); kho.themLichSu("https://c.example/", "C")
        val a = moApp().get()
        val o = a.thanh.oDiaChi
        val goiY = a.goc.tatCa().filterIsInstance<GoiY>().first()
        // The Speak button is tapped after the address field, so the field is being edited when
        // the recognizer starts.
        a.bam("Search or enter address"); a.bam("Speak")
        assertEquals(Noi.MA_QUYEN, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(Noi.MA_QUYEN, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone access not granted", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.bam("Speak")
        val nghe = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(a.moTa("Listening…") != null)
        nghe.triggerOnPartialResults(chu("b.exa")); choXong()
        assertEquals("b.exa", o.text.toString())
        // The partial text filters suggestions as if it were typed, so only the one matching
        // history entry is listed, in list form rather than as a grid.
        assertTrue(goiY.dangHien && !goiY.laLuoi && goiY.soMuc == 1)
        nghe.triggerOnResults(chu("b.example")); choXong()
        assertEquals("b.example", o.text.toString())
        // The final result destroys the recognizer and puts the button's description back to
        // Speak.
        assertTrue(nghe.isDestroyed && a.moTa("Speak") != null)

        a.bam("Speak")
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); choXong()
        assertEquals("Didn't catch that — try again", ShadowToast.getTextOfLatestToast())
        assertFalse(a.moTa("Listening…") != null)
    }
}
