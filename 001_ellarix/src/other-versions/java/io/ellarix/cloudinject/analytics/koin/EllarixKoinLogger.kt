/*
 * Mirrors every Koin log message to the Ellarix service as a Koin event with the current thread
 * name, then hands it on to an optional delegate logger.
 */
package io.ellarix.cloudinject.analytics.koin

import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.data.event.EventLevel
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

internal class EllarixKoinLogger(
    private val delegateLogger: Logger? = null,
    private val service: EllarixService
) : Logger(Level.DEBUG) {

    override fun display(level: Level, msg: String) {
        service.sendKoinEvent(level.toEventLevel(), msg, KMPTools.threadName)
        // Only messages at or above the delegate's own level reach the delegate.
        if (delegateLogger != null && level >= delegateLogger.level)
            delegateLogger.display(level, msg)
    }

    /**
     * Koin levels with no match here, such as NONE, map to EventLevel.NONE.
     */
    private fun Level.toEventLevel(): EventLevel = when (this) {
        Level.DEBUG -> EventLevel.DEBUG
        Level.INFO -> EventLevel.INFO
        Level.WARNING -> EventLevel.WARN
        Level.ERROR -> EventLevel.ERROR
        else -> EventLevel.NONE
    }
}
