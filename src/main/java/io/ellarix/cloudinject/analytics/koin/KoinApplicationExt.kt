package io.ellarix.cloudinject.analytics.koin

import io.ellarix.cloudinject.CloudInjectCoreSDK
import io.ellarix.cloudinject.core.DefaultContext
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

/**
 * Setup [EllarixKoinLogger] trace Logger
 *
 * @param defaultLogger shall be setup
 * @param cloudInjectInstance - a chosen instance of Cloud-Inject SDK. If not specified, it takes default initialized one.
 * @throws "No default instance for Cloud-Inject SDK found!" - when default instance was not initialized and not set through `cloudInjectInstance` property
 */
fun KoinApplication.analyticsLogger(
    defaultLogger: Logger? = null,
    cloudInjectInstance: CloudInjectCoreSDK = DefaultContext.instance
        ?: throw IllegalStateException("No default instance for Cloud-Inject SDK found!")
) {
    // koin.logger is read before setupLogger replaces it. Calling this twice nests one
    // EllarixKoinLogger inside another, so each message is then sent to the service twice.
    koin.setupLogger(
        EllarixKoinLogger(
            delegateLogger = defaultLogger ?: koin.logger,
            service = cloudInjectInstance.service
        )
    )
}
