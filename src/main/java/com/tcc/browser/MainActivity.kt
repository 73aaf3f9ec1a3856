package com.tcc.browser

import android.webkit.WebResourceRequest

/**
 * The main frame wins first, then the Accept header, then the URL extension.
 */
fun loai(req: WebResourceRequest): String {
    if (req.isForMainFrame) return "document"
    val accept = req.requestHeaders["Accept"]?.lowercase()
    if (accept != null) {
        when {
            accept.startsWith("text/css") -> return "stylesheet"
            accept.startsWith("image/") -> return "image"
            // The substring checks come after the prefix checks, so text/css and image/ match
            // first.
            accept.contains("javascript") -> return "script"
            accept.contains("font") -> return "font"
        }
    }
    // The query is dropped, so "a.js?v=2" gives "script". A "#fragment" is not dropped.
    val path = req.url.toString().substringBefore('?').lowercase()
    return when {
        path.endsWith(".js") -> "script"
        path.endsWith(".css") -> "stylesheet"
        path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ||
        path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".svg") -> "image"
        path.endsWith(".woff") || path.endsWith(".woff2") || path.endsWith(".ttf") -> "font"
        else -> "other"
    }
}
