/*
 * Takes log messages; AndroidLogger writes them to Logcat under the tag Keyless.
 */
package com.selralin.keyless

import android.util.Log

fun interface Logger {
    fun d(message: String)
}

class AndroidLogger : Logger {
    override fun d(message: String) {
        Log.d("Keyless", message)
    }
}
