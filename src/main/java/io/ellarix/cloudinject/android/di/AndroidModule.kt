/*
 * Koin module that binds the Android logger and SharedPreferences-backed local storage as
 * singletons.
 */
package io.ellarix.cloudinject.android.di

import android.content.Context
import io.ellarix.cloudinject.android.logger.AndroidLogger
import io.ellarix.cloudinject.android.storage.SharedPrefsDataProvider
import io.ellarix.cloudinject.logger.Logger
import io.ellarix.cloudinject.storage.LocalDataProvider
import org.koin.core.module.Module
import org.koin.dsl.module

val androidModule: Module = module {
    single<Logger> { AndroidLogger() }
    // inject returns a Lazy, so the Context is resolved only when the provider first uses it.
    single<LocalDataProvider> { SharedPrefsDataProvider(inject<Context>()) }
}
