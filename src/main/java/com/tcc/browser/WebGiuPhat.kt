/*
 * Keeps page media playing while its window is hidden by reporting the window as visible to
 * WebView. When playback ends, it passes on the real hidden state.
 */
package com.tcc.browser

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * WebView giữ cho trang tiếp tục phát khi cửa sổ bị ẩn.
 */
class WebGiuPhat(ctx: Context) : WebView(ctx) {

    /** Đang báo cho WebView là còn hiện dù cửa sổ đã ẩn. */
    var dangGiu = false
        private set

    /**
     * Visible states clear the hold and pass through unchanged.
     */
    override fun onWindowVisibilityChanged(v: Int) {
        if (v == View.VISIBLE) {
            dangGiu = false
            super.onWindowVisibilityChanged(v)
            return
        }
        // dangGiu records that the state reported to WebView differs from the real one.
        dangGiu = true
        // Giả như cửa sổ vẫn hiện để trang không bị tạm dừng.
        super.onWindowVisibilityChanged(View.VISIBLE)
        // Hết phát thì trả lại trạng thái ẩn thật.
        PhatNen.dangPhat(this) { if (!it) anThat() }
    }

    /** Thôi giữ: báo cho WebView trạng thái ẩn thật của cửa sổ. */
    fun anThat() {
        // This only acts while holding and while the window is really not visible, so a late
        // callback after reshowing changes nothing.
        if (dangGiu && windowVisibility != View.VISIBLE) {
            dangGiu = false
            super.onWindowVisibilityChanged(windowVisibility)
        }
    }
}
