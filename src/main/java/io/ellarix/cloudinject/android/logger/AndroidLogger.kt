/*
 * Sends SDK log messages to Android Logcat under one fixed tag, mapping d, i, w and e to the
 * matching Log priority.
 */
package io.ellarix.cloudinject.android.logger

import android.util.Log
import io.ellarix.cloudinject.logger.Logger

internal class AndroidLogger() : Logger {

    override fun d(msg: String) {
        Log.d(TAG, msg)
    }

    override fun i(msg: String) {
        Log.i(TAG, msg)
    }

    override fun w(msg: String) {
        Log.w(TAG, msg)
    }

    override fun e(msg: String, exception: Throwable?) {
        Log.e(TAG, msg)
    }

    companion object {
        private const val TAG = "KOTZ-SDK"
    }
}
