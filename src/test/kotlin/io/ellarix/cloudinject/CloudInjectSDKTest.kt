/*
 * Checks CloudInjectSDK as ExampleApplication starts it before each test: the connect it makes,
 * Koin lines becoming KOIN events, activity and fragment lifecycles becoming Android events, and
 * how setup reads its argument map. Each test first takes the session its setup opened through
 * newSession, then asserts on what GatewayStub stored under that session id.
 */
package io.ellarix.cloudinject

import io.ellarix.cloudinject.config.Environment
import io.ellarix.data.event.EventType
import io.ellarix.example.ExampleActivity
import io.ellarix.example.Greeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatformTools
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The jobs of CloudInjectSDK as the example app starts it. */
@RunWith(RobolectricTestRunner::class)
class CloudInjectSDKTest : ExampleAppTest() {

    @Test
    fun setupConnectsWithTheAndroidSessionThenSendsEvents() {
        val session = newSession()
        assertEquals("ANDROID", session.deviceOs)
        assertEquals("1.2.0", session.versionName)
        await("raw events") { gateway.rawEventRequests(session.id).isNotEmpty() }
        assertEquals("POST /raw-event/${session.id} -> 200", gateway.rawEventRequests(session.id).first())
    }

    @Test
    fun analyticsLoggerTurnsKoinLinesIntoKoinEvents() {
        val session = newSession()
        KoinPlatformTools.defaultContext().get().get<Greeter>()
        await("KOIN events") {
            gateway.received(session.id).any { it.type == EventType.KOIN && "Greeter" in it.content }
        }
    }

    @Test
    fun activityAndFragmentLifecyclesBecomeAndroidEvents() {
        val session = newSession()
        // One full lifecycle fires each callback once; containsAll is used because pings and other
        // events are mixed into the contents.
        Robolectric.buildActivity(ExampleActivity::class.java).setup().pause().stop().destroy()
        val activity = "io.ellarix.example.ExampleActivity"
        val fragment = "io.ellarix.example.ExampleFragment"
        // Activity events carry aa_, fragment events af_, then a three-letter code and the class
        // name, for example aa_cre:io.ellarix.example.ExampleActivity.
        val expected = listOf("cre", "sta", "res", "pau", "sto", "des").map { "aa_$it:$activity" } +
            listOf("att", "cre", "vcr", "sta", "res", "pau", "sto", "des", "det").map { "af_$it:$fragment" }
        await("lifecycle events") { gateway.contents(session.id).containsAll(expected) }
    }

    @Test
    fun setupArgumentKeysAndRefreshRateBounds() {
        newSession()
        val connects = gateway.connects.size
        val app = RuntimeEnvironment.getApplication()
        // With s, ls and dsv present as empty strings, the test expects debug logs on and SSL
        // verification off; l gives Environment.Dev for the host, and r 4999, below the range,
        // becomes 60000.
        CloudInjectSDK.setup(app, mapOf("s" to "", "r" to "4999", "ls" to "", "dsv" to "", "l" to "127.0.0.1"))
        assertEquals(Environment.Dev("127.0.0.1"), CloudInjectSDK._environment)
        assertEquals(60_000L, CloudInjectSDK._refreshRate)
        val config = CloudInjectSDK.getCurrentService().config
        assertTrue(config.useDebugLogs)
        assertFalse(config.useSSLVerification)
        await("config refresh rate") { config.refreshRate == 60_000L }
        // 5000 and 300000 are both kept, so both ends of the range are inclusive, while 300001
        // falls back to 60000.
        for ((given, kept) in listOf("5000" to 5_000L, "300000" to 300_000L, "300001" to 60_000L)) {
            CloudInjectSDK.setup(app, mapOf("l" to "127.0.0.1", "r" to given))
            assertEquals(kept, CloudInjectSDK._refreshRate)
        }
        // Four more connects: each setup call, the one above and the three in the loop, opens its
        // own connect.
        await("every setup connected") { gateway.connects.size == connects + 4 }
    }
}
