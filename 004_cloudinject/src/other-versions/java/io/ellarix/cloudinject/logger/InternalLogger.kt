package io.ellarix.cloudinject.logger

import io.ellarix.cloudinject.config.InternalConfig

class InternalLogger(private val _logger: Lazy<Logger>, private val config: InternalConfig) :
  Logger {
  /**
   * The wrapped logger is only resolved on first use, so building this class does not force it to
   * be created.
   */
  private val logger by lazy { _logger.value }

  /**
   * This list grows with every message and is never trimmed here.
   */
  internal val logs: ArrayList<String> = arrayListOf()

  /**
   * Debug messages are always kept in logs even when useDebugLogs hides them from the output.
   */
  override fun d(msg: String) {
    if (config.useDebugLogs) {
      logger.d(msg)
    }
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
