/*
 * Fills a saved account and password into the page in a WebView through injected JavaScript.
 * coOMatKhau asynchronously reports whether the first password input is visible. dien fills that
 * same input and the nearest text-like input before it.
 */
package com.tcc.browser

import android.webkit.WebView
import org.json.JSONObject

/**
 * Tự điền tài khoản và mật khẩu đã lưu vào trang đang mở.
 */
object DienMatKhau {

    /**
     * Có một ô nhập mật khẩu đang hiện trên trang hay không.
     */
    fun coOMatKhau(web: WebView, xong: (Boolean) -> Unit) {
        val ma = "(function(){var o=document.querySelector('input[type=\"password\"]');" +
                "return !!(o&&o.offsetParent!==null);})()"
        // The result arrives JSON-encoded, so only the string "true" gives true, and null or any
        // other value gives false.
        web.evaluateJavascript(ma) { ketQua -> xong(ketQua == "true") }
    }

    fun dien(web: WebView, taiKhoan: String, matKhau: String) {
        // Tìm ô mật khẩu, lùi về ô liền trước nó làm ô tài khoản, rồi set giá trị
        // qua bộ setter của HTMLInputElement và bắn input + change để các thư
        // viện phía trước frontend bắt được thay đổi.
        val goc = JSONObject().put("tk", taiKhoan).put("mk", matKhau).toString()
        // An empty taiKhoan skips the account field, and if no input before the password
        // qualifies, only the password is set.
        val ma = "(function(){var d=" + goc + ";" +
                "var mk=document.querySelector('input[type=\"password\"]');if(!mk)return;" +
                "var os=[].slice.call(document.querySelectorAll('input'));" +
                "var tk=null;for(var i=os.indexOf(mk)-1;i>=0;i--){var t=(os[i].type||'text')" +
                ".toLowerCase();if(['text','email','tel',''].indexOf(t)>=0){tk=os[i];break;}}" +
                "var dat=function(o,v){if(!o)return;var s=Object.getOwnPropertyDescriptor(" +
                "window.HTMLInputElement.prototype,'value');if(s&&s.set)s.set.call(o,v);" +
                "else o.value=v;o.dispatchEvent(new Event('input',{bubbles:true}));" +
                "o.dispatchEvent(new Event('change',{bubbles:true}));};" +
                "if(d.tk)dat(tk,d.tk);dat(mk,d.mk);mk.focus();})()"
        web.evaluateJavascript(ma, null)
    }
}
