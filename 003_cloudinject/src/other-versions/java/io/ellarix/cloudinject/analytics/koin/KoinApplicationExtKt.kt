package io.ellarix.cloudinject.analytics.koin

import io.ellarix.b.a as AnalyticsLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

/**
 * Installs the analytics logger on this application's Koin instance.
 * @param defaultLogger - logger wrapped by the analytics logger; falls back to the current Koin logger when null
 */
fun KoinApplication.analyticsLogger(defaultLogger: Logger? = null) {
    // The current logger is read before setupLogger replaces it, so the wrapper delegates to the
    // previous logger rather than to itself.
    koin.setupLogger(
        AnalyticsLogger(
            defaultLogger ?: koin.logger
        )
    )
}
