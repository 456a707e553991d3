package io.ellarix.example

import android.app.Application
import io.ellarix.cloudinject.CloudInjectSDK
import io.ellarix.cloudinject.analytics.koin.analyticsLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** The host app: sets up the SDK against the local gateway, then starts its own Koin. */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // "l" selects Dev with that host, and 5000 ms is the lowest rate accepted as given.
        CloudInjectSDK.setup(this, mapOf("l" to "127.0.0.1", "r" to "5000"))
        startKoin {
            analyticsLogger()
            modules(module { single { Greeter() } })
        }
    }
}

class Greeter {
    fun greet(name: String) = "Hello $name"
}
