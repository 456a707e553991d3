/*
 * Checks the crash path of CloudInjectSDK: crashReporter installs a default uncaught-exception
 * handler that saves the session's events, the crash included, under LAST_EVENTS in
 * SharedPreferences, then hands the throwable on to the handler it replaced. On later setups the
 * saved events are replayed under the old session id, and they stay stored until a replay is
 * accepted.
 */
package io.ellarix.cloudinject

import io.ellarix.data.event.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest : ExampleAppTest() {

    private fun reconnect() =
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1", "r" to "5000"))

    @Test
    fun crashIsSavedHandedOnAndReplayedUnderTheOldSessionOnceTheReplaySucceeds() {
        val session = newSession()
        val handedOn = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // A recording handler is installed first so the reporter wraps it; the crash is then
        // collected here instead of ending the process.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        try {
            CloudInjectSDK.crashReporter()
            CloudInjectSDK.log("before the crash")
            Thread.sleep(300)
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handedOn.single())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val saved = prefs.getString("LAST_EVENTS", null)!!
        assertTrue(saved, session.id in saved && "log:before the crash" in saved && "IllegalStateException: boom" in saved)

        // a replay that the gateway refuses keeps the saved events
        gateway.retryAfter = "1"
        reconnect()
        await("refused replay") { gateway.rawEventRequests(session.id).any { it.endsWith("-> 429") } }
        Thread.sleep(300)
        // A replay answered with 429 must leave the saved text exactly as it was.
        assertEquals(saved, prefs.getString("LAST_EVENTS", null))
        gateway.retryAfter = null

        reconnect()
        await("replay") { gateway.received(session.id).any { it.type == EventType.ERROR } }
        assertTrue(gateway.contents(session.id).contains("log:before the crash"))
        // Three connects under the old id: the first session plus one per reconnect, the refused
        // replay included.
        assertEquals(3, gateway.connects.count { it.id == session.id })
        await("saved events cleared") { prefs.getString("LAST_EVENTS", null) == null }
    }
}
