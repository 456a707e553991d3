/*
 * Registers the SDK's core singletons with Koin in two forms: the coreModule property and the
 * coreModule() function. The property binds no Logger or LocalDataProvider, so those lookups
 * succeed only if another loaded module binds them; the function binds default implementations of
 * both. Both wrap the logger and data provider lookups in lazy, so they resolve on first use.
 */
package io.ellarix.cloudinject.di

import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.core.CoreScheduler
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.core.LocalDataManager
import io.ellarix.cloudinject.core.OrderIdManager
import io.ellarix.cloudinject.core.RawEventFactory
import io.ellarix.cloudinject.http.EllarixClient
import io.ellarix.cloudinject.logger.DefaultLogger
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.cloudinject.logger.Logger
import io.ellarix.cloudinject.storage.DefaultLocalDataProvider
import io.ellarix.cloudinject.storage.LocalDataProvider
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.module.dsl.onClose
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val coreModule: Module = module {
    // Core dependencies of the SDK
    single { EllarixClient(get(), get()) }
    single { OrderIdManager() }
    // The scheduler is shut down when its definition is closed
    singleOf(::CoreScheduler) { onClose { it?.close() } }
    single {
        InternalLogger(
            lazy {
                get<Logger>()
            },
            get<InternalConfig>()
        )
    }
    single { RawEventFactory(get()) }
    // Registers the library's default Json instance as the shared serializer.
    single { Json }
    single {
        LocalDataManager(
            lazy {
                get<LocalDataProvider>()
            }
        )
    }
    // Each get() is resolved by the type of its constructor parameter, so all six types must be
    // bound.
    single { EllarixService(get(), get(), get(), get(), get(), get()) }
    single { InternalConfig() }
}

/**
 * Builds a new Module on every call, while the property is built once.
 */
fun coreModule() = module {
    singleOf(::EllarixClient)
    single<OrderIdManager> { OrderIdManager() }
    singleOf(::CoreScheduler) {
        onClose {
            it?.close()
        }
    }
    single<InternalLogger> { InternalLogger(lazy { get() }, get()) }
    single<Logger> { DefaultLogger() }
    single<LocalDataProvider> { DefaultLocalDataProvider() }
    singleOf(::RawEventFactory)
    single {
        Json
    }
    single {
        LocalDataManager(
            _localDataProvider = lazy { get() }
        )
    }
    // Every constructor parameter is resolved by type from the container.
    singleOf(::EllarixService)
    single {
        InternalConfig()
    }
}
