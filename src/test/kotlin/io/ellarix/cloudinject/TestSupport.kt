package io.ellarix.cloudinject

import android.content.Context
import android.content.SharedPreferences
import io.ellarix.cloudinject.android.di.androidModule
import io.ellarix.data.json.NeSs
import io.ellarix.data.json.RaEv
import io.ellarix.stubs.GatewayStub
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is checked only after the condition fails, so a condition that already holds
    // passes even with a zero timeout. The wait can overrun by up to one 50 ms sleep.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** The events the gateway stored for [sessionId]. */
fun GatewayStub.received(sessionId: String): List<RaEv> = events[sessionId].orEmpty().toList()

/** Contents of the events the gateway stored for [sessionId]. */
fun GatewayStub.contents(sessionId: String): List<String> = received(sessionId).map { it.content }

/** Requests the gateway answered for [sessionId]'s raw events. */
fun GatewayStub.rawEventRequests(sessionId: String) = requests.filter { "/raw-event/$sessionId " in it }

/**
 * Base of the tests of CloudInjectSDK as the example app hosts it: ExampleApplication (the
 * manifest's) calls setup(this, mapOf("l" to "127.0.0.1", "r" to "5000")) and starts Koin with
 * analyticsLogger() before each test. CloudInjectSDK keeps the first Application it is given, so
 * a class that reads SharedPreferences holds one test (surefire runs each class in its own JVM).
 */
abstract class ExampleAppTest {

    companion object {
        lateinit var gateway: GatewayStub
        /**
         * Holds the number of connects seen before the current test. tearDown moves it on so
         * newSession returns the next test's connect.
         */
        private var seenConnects = 0

        @BeforeClass @JvmStatic
        fun startGateway() {
            gateway = GatewayStub().start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() = gateway.stop()
    }

    @After
    fun tearDown() {
        // Koin refuses to start twice, so it is stopped here for the next test's application
        // start.
        stopKoin()
        // Resets throttling so that 429 answers do not carry over into the next test.
        gateway.retryAfter = null
        seenConnects = gateway.connects.size
    }

    val prefs: SharedPreferences
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("CloudInjectPrefs", Context.MODE_PRIVATE)

    /** The session that this test's setup connected. */
    fun newSession(): NeSs {
        await("connect") { gateway.connects.size > seenConnects }
        // Returns the first connect after the ones earlier tests saw, not the latest one.
        return gateway.connects[seenConnects]
    }
}

/**
 * A core SDK built as CloudInjectSDK builds itself, with its logs open to the tests; with a
 * [context] it loads the Android module (SharedPreferences storage) too.
 */
class TestSDK(context: Context? = null) : CloudInjectCoreSDK() {
    init {
        if (context != null) {
            // The Android module is loaded only when a context is given. The context is declared
            // into the SDK's own Koin once that Koin has started.
            start(androidModule)
            koinSDKInstance.declare(context)
        }
    }

    /**
     * Returns a copy, so tests read a snapshot while the logger keeps writing.
     */
    val logs: List<String> get() = logger.logs.toList()
    /**
     * Fails until the service holds a session id.
     */
    val sessionId: String get() = service.config.sessionId!!
}
