/*
 * Sends the SDK's debug, info, warning and error messages to Android's Log, all under one fixed
 * tag.
 */
package io.ellarix.cloudinject.android.logger

import io.ellarix.cloudinject.logger.Logger

internal class AndroidLogger : Logger {

    companion object {
        /**
         * This tag is attached to each level's output, so filtering the log by it shows every
         * message from this logger.
         */
        private const val TAG = "KOTZ-SDK"
    }

    override fun d(msg: String) {
        android.util.Log.d(TAG, msg)
    }

    override fun i(msg: String) {
        android.util.Log.i(TAG, msg)
    }

    override fun w(msg: String) {
        android.util.Log.w(TAG, msg)
    }

    override fun e(msg: String, exception: Throwable?) {
        android.util.Log.e(TAG, msg)
    }
}
