package io.ellarix.cloudinject.logger

/**
 * Output channel of the SDK's own messages (console, logcat, ...).
 */
interface Logger {
    fun d(msg: String)
    fun i(msg: String)
    fun w(msg: String)
    /**
     * Defaults to null so callers can pass just a message.
     */
    fun e(msg: String, exception: Throwable? = null)
}
