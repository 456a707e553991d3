/*
 * Koin factory that ignores its scope and parameters and returns a new AndroidLogger on each call.
 */
package io.ellarix.cloudinject.android.di

import io.ellarix.cloudinject.android.logger.AndroidLogger
import io.ellarix.cloudinject.logger.Logger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val AndroidLoggerFactory: (Scope, ParametersHolder) -> Logger = { _, _ ->
    AndroidLogger()
}
