/*
 * Installed as the default uncaught exception handler, it logs the throwable, saves the crashing
 * thread's name and full stack trace through EllarixService, then passes the crash on to the
 * handler that was installed before it.
 */
package io.ellarix.cloudinject.android.analytics

import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.logger.InternalLogger
import org.koin.core.Koin

/**
 * Uncaught exceptions handlers that sends crash data to server
 *
 * @param existing UncaughtExceptionHandler?
 */
class CrashReporter(private val existing: Thread.UncaughtExceptionHandler? = null, koin: Koin) : Thread.UncaughtExceptionHandler {

    private val service: EllarixService by koin.inject()
    private val logger: InternalLogger by koin.inject()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        logger.e("Unhandled exception: ${throwable.message}", throwable)
        service.saveOnError(
            thread.name,
            throwable.stackTraceToString()
        )
        // With no earlier handler, nothing runs after saving.
        existing?.uncaughtException(thread, throwable)
    }
}
