package io.ellarix.example

import io.ellarix.stubs.GatewayStub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Launcher of the example (not a test: surefire runs it only when named, see README). Robolectric
 * is the host: it creates ExampleApplication, then the activity runs its lifecycle while the
 * gateway stand-in prints what it receives, for two sends of the 5 s refresh rate.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    companion object {
        private lateinit var gateway: GatewayStub

        @BeforeClass @JvmStatic
        fun startGateway() {
            // Started before the test creates the application, so the SDK's connect has a
            // receiver.
            gateway = GatewayStub().start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() = gateway.stop()
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // Six seconds covers the first 5 s send; the second wait of 5.5 s covers one more after
        // the activity is destroyed.
        Thread.sleep(6_000)
        activity.pause().stop().destroy()
        Thread.sleep(5_500)
        println("[gateway] received ${gateway.connects.size} connect(s), ${gateway.allEvents().size} events, ${gateway.reports.size} error report(s)")
    }
}
