package io.ellarix.cloudinject.logger

import io.ellarix.cloudinject.config.InternalConfig

class InternalLogger(
    private val _logger: Lazy<Logger>,
    private val config: InternalConfig
) : Logger {

    /**
     * The wrapped logger is resolved on first log call only.
     */
    private val logger by lazy { _logger.value }
    /**
     * Every message is kept here, debug ones too, even when debug output is off; the list is never
     * trimmed.
     */
    internal val logs = ArrayList<String>()

    override fun d(msg: String) {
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
