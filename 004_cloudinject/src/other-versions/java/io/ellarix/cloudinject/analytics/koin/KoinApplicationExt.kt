/*
 * Installs an EllarixKoinLogger on this Koin application, so Koin's messages reach the
 * Cloud-Inject service.
 */
package io.ellarix.cloudinject.analytics.koin

import io.ellarix.cloudinject.CloudInjectCoreSDK
import io.ellarix.cloudinject.core.DefaultContext
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

fun KoinApplication.analyticsLogger(
    defaultLogger: Logger? = null,
    cloudInjectInstance: CloudInjectCoreSDK = DefaultContext.getInstance()
        ?: throw IllegalStateException("No default instance for Cloud-Inject SDK found!")
) {
    val koin = this.koin
    // The supplied logger wins; otherwise Koin's current logger is read before setupLogger
    // replaces it, and then becomes the delegate.
    val logger = defaultLogger ?: this.koin.logger
    koin.setupLogger(EllarixKoinLogger(logger, cloudInjectInstance.service))
}
