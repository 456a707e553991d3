package io.ellarix.cloudinject.logger

import io.ellarix.cloudinject.config.InternalConfig

internal class InternalLogger(
    private val _logger: Lazy<Logger>,
    private val config: InternalConfig
) : Logger {
    /**
     * The wrapped logger is resolved only on first use, so constructing this class never creates
     * it.
     */
    private val logger by lazy { _logger.value }
    /**
     * Every message is appended here, including debug ones not forwarded; the list grows without
     * bound and is not synchronized.
     */
    internal val logs = ArrayList<String>()

    override fun d(msg: String) {
        // Debug text reaches the logger only when useDebugLogs is set, but is recorded in logs
        // either way.
        if (config.useDebugLogs) logger.d(msg)
        logs.add(msg)
    }

    override fun i(msg: String) {
        logger.i(msg)
        logs.add(msg)
    }

    override fun w(msg: String) {
        logger.w(msg)
        logs.add(msg)
    }

    override fun e(msg: String, exception: Throwable?) {
        logger.e(msg, exception)
        logs.add(msg)
    }
}
