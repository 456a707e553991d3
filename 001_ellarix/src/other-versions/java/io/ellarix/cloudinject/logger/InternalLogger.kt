package io.ellarix.cloudinject.logger

import io.ellarix.cloudinject.config.InternalConfig
import java.util.Collections

class InternalLogger(
    private val _logger: Lazy<Logger>,
    private val config: InternalConfig
) : Logger {
    /**
     * The wrapped logger is resolved only on first use, so constructing this class never creates
     * it.
     */
    private val logger by lazy { _logger.value }
    /**
     * Every message is appended here, including debug ones not forwarded; the list is synchronized,
     * as several threads log at once, and keeps only the last [MAX_LOGS] messages.
     */
    internal val logs: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun d(msg: String) {
        // Debug text reaches the logger only when useDebugLogs is set, but is recorded in logs
        // either way.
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
