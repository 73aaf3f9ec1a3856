/*
 * Receives the alarm broadcast and passes the scheme-specific part of the intent's data URI to
 * ThongBao.toiGio; an intent without data is ignored.
 */
package com.tcc.browser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Nhận lời hẹn giờ đã tới và hiện thông báo cho nó.
 */
class NhanHen : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val stt = i.data?.schemeSpecificPart ?: return
        ThongBao.toiGio(ctx, stt)
    }
}
