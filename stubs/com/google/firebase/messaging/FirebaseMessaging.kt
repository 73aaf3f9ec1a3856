/*
 * Stand-in for the Firebase Cloud Messaging client (see README). The token is a random id kept on
 * the device until deleteToken; the next request after that makes a new one.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor(private val app: FirebaseApp) {

    private val prefs get() = app.context.getSharedPreferences("fcm-stand-in", 0)

    val token: Task<String>
        get() = Task.of {
            synchronized(app) {
                prefs.getString("token", null) ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
                    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
                    .also { prefs.edit().putString("token", it).commit() }
            }
        }

    fun deleteToken(): Task<Void?> = Task.of { prefs.edit().remove("token").commit(); null }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
