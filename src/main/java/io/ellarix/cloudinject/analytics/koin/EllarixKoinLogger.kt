/*
 * Adapts Koin logging to the Ellarix service. Each message that reaches display is sent as a Koin
 * event with its thread name. It is then optionally forwarded to a delegate Koin logger.
 */
package io.ellarix.cloudinject.analytics.koin

import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.data.event.EventLevel
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

internal class EllarixKoinLogger(private val delegateLogger: Logger? = null, private val service: EllarixService) :
    Logger(Level.DEBUG) {

    override fun display(level: Level, msg: String) {
        val threadName = KMPTools.getThreadName()
        service.sendKoinEvent(toEventLevel(level), msg, threadName)

        if (delegateLogger != null) {
            // The delegate only shows messages at or above its own level. For example, a delegate
            // set to INFO receives INFO and ERROR but not DEBUG.
            if (level >= delegateLogger.level)
                delegateLogger.display(level, msg)
        }
    }

    /**
     * Any Koin level not listed here, such as NONE, maps to EventLevel.NONE.
     */
    private fun toEventLevel(level: Level): EventLevel {
        return when (level) {
            Level.DEBUG -> EventLevel.DEBUG
            Level.INFO -> EventLevel.INFO
            Level.WARNING -> EventLevel.WARN
            Level.ERROR -> EventLevel.ERROR
            else -> EventLevel.NONE
        }
    }
}
