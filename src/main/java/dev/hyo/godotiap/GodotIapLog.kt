/*
 * Wraps android.util.Log at debug, error and warning levels. failure passes the exception along,
 * so its stack trace is logged.
 */
package dev.hyo.godotiap

import android.util.Log

/** The plugin's log, under the tag "GodotIap". */
object GodotIapLog {
    private const val TAG = "GodotIap"

    fun result(method: String, value: Any?) { Log.d(TAG, "$method: $value") }

    fun failure(method: String, error: Exception) { Log.e(TAG, "$method failed", error) }

    fun warning(message: String) { Log.w(TAG, message) }
}
