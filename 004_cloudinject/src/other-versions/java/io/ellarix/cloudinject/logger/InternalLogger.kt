/*
 * Forwards each message to a lazily resolved Logger and keeps the latest ones in memory.
 */
package io.ellarix.cloudinject.logger

import io.ellarix.cloudinject.config.InternalConfig
import java.util.Collections

class InternalLogger(private val _logger: Lazy<Logger>, private val config: InternalConfig) :
  Logger {
  private val logger by lazy { _logger.value }

  /**
   * Synchronized, as several threads log at once, and trimmed to the last [MAX_LOGS] messages.
   */
  internal val logs: MutableList<String> = Collections.synchronizedList(arrayListOf())

  /**
   * Debug messages reach the wrapped logger only when useDebugLogs is set, but they are always
   * recorded.
   */
  override fun d(msg: String) {
    if (config.useDebugLogs) {
      logger.d(msg)
    }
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

  /**
   * Locking the list keeps add and trim together as one step. The 1,001st message evicts the
   * oldest, which holds the size at MAX_LOGS.
   */
  private fun record(msg: String) = synchronized(logs) {
    logs.add(msg)
    if (logs.size > MAX_LOGS) logs.removeAt(0)
  }

  companion object {
    internal const val MAX_LOGS = 1_000
  }
}
