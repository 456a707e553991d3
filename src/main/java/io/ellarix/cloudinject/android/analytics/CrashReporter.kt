/*
 * Logs an uncaught exception, then saves the thread name and full stack trace through the service.
 * After that it passes the exception on to the previously installed handler, if one was given.
 */
package io.ellarix.cloudinject.android.analytics

import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.logger.InternalLogger

class CrashReporter(private val existing: Thread.UncaughtExceptionHandler? = null, private val service: EllarixService, private val logger: InternalLogger) :
    Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        logger.e("Unhandled exception: ${throwable.message}", throwable)

        val threadName = thread.name

        service.saveOnError(threadName, throwable.stackTraceToString())

        // With no previous handler, handling ends here after saving.
        existing?.uncaughtException(thread, throwable)
    }
}
