package io.ellarix.cloudinject.logger

import io.ellarix.cloudinject.config.InternalConfig
import java.util.Collections

class InternalLogger(
    private val _logger: Lazy<Logger>,
    private val config: InternalConfig
) : Logger {

    /**
     * The wrapped logger is resolved on first log call only.
     */
    private val logger by lazy { _logger.value }
    /**
     * Every message is kept here, debug ones too, even when debug output is off; several threads
     * log at once, so the list is synchronized, and only the last [MAX_LOGS] messages are kept.
     */
    internal val logs: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun d(msg: String) {
        if (config.useDebugLogs) logger.d(msg)
        record(msg)
    }

    override fun i(msg: String) {
        logger.i(msg)
        record(msg)
    }

    override fun w(msg: String) {
        logger.w(msg)
        record(msg)
    }

    override fun e(msg: String, exception: Throwable?) {
        logger.e(msg, exception)
        record(msg)
    }

    private fun record(msg: String) = synchronized(logs) {
        logs.add(msg)
        if (logs.size > MAX_LOGS) logs.removeAt(0)
    }

    companion object {
        internal const val MAX_LOGS = 1_000
    }
}
