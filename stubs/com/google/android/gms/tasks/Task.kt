/*
 * Stand-in for the Firebase Cloud Messaging client (see README): the result of one of its calls,
 * finished when it is made.
 */
package com.google.android.gms.tasks

class Task<T> private constructor(private val ket: T?, private val loi: Exception?) {

    val isSuccessful: Boolean get() = loi == null

    val result: T get() = if (loi == null) @Suppress("UNCHECKED_CAST") (ket as T) else throw IllegalStateException(loi)

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> { listener(this); return this }

    companion object {
        internal fun <T> of(lam: () -> T): Task<T> =
            try { Task(lam(), null) } catch (e: Exception) { Task(null, e) }
    }
}
