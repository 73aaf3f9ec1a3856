package com.tcc.browser

import android.content.Intent

/**
 * Mốc mở rộng. Bản nền để trống.
 */
object MocThu {
    /**
     * The body is empty, so calling this has no effect.
     */
    fun truoc(a: MainActivity, i: Intent?) {
    }

    fun sau(a: MainActivity, i: Intent?, the: Tab?) {
    }
}
