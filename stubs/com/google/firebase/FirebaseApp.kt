/*
 * Stand-in for the Firebase Cloud Messaging client (see README): the real client needs Google Play
 * services and Google's servers, which can't be had here. Only what DayTin calls is here.
 */
package com.google.firebase

import android.content.Context

/** Keeps the application context that the messaging stand-in stores its token under. */
class FirebaseApp private constructor(val context: Context) {
    companion object {
        @Volatile private var mac: FirebaseApp? = null

        /** Sets up the default app once; later calls return it. */
        @JvmStatic
        fun initializeApp(ctx: Context): FirebaseApp? =
            mac ?: synchronized(this) { mac ?: FirebaseApp(ctx.applicationContext).also { mac = it } }

        @JvmStatic
        fun getInstance(): FirebaseApp = mac ?: throw IllegalStateException("FirebaseApp is not initialized")
    }
}
