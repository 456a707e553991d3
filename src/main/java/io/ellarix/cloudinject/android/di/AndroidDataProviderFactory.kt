/*
 * Koin factory that ignores its parameters and builds the SharedPreferences provider from a lazy
 * Context injection.
 */
package io.ellarix.cloudinject.android.di

import android.content.Context
import io.ellarix.cloudinject.android.storage.SharedPrefsDataProvider
import io.ellarix.cloudinject.storage.LocalDataProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val AndroidDataProviderFactory: (Scope, ParametersHolder) -> LocalDataProvider = { scope, _ ->
    SharedPrefsDataProvider(scope.inject<Context>())
}
