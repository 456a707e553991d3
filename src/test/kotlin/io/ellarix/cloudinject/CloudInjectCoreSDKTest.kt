/*
 * Drives CloudInjectCoreSDK the way an app would, against a GatewayStub on localhost, with a plain
 * Application so no host setup runs first. Assertions read what the stub records: connects,
 * raw-event requests with their status, stored event contents and error reports. Most SDKs are
 * built through connected, which registers them for closeAll, sets them up, applies config,
 * connects and waits until the stub has seen the session. Because one stub serves the whole class,
 * tests look up state by session id or app key rather than by position.
 */
package io.ellarix.cloudinject

import android.app.Application
import android.content.Context
import io.ellarix.cloudinject.config.Environment
import io.ellarix.data.event.EventType
import io.ellarix.stubs.GatewayStub
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Base64

/** CloudInjectCoreSDK as an app calls it, against the gateway stand-in; no host Application. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudInjectCoreSDKTest {

    companion object {
        private lateinit var gateway: GatewayStub
        /**
         * Every SDK in this class targets this host, which is where GatewayStub listens.
         */
        private val dev = Environment.Dev("127.0.0.1")

        @BeforeClass @JvmStatic
        fun startGateway() {
            gateway = GatewayStub().start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() = gateway.stop()
    }

    /**
     * Every SDK a test creates; closeAll closes each, so their scheduler threads and requests do
     * not run on into later tests.
     */
    private val sdks = mutableListOf<CloudInjectCoreSDK>()

    @Before
    fun setRate() {
        // SDKs with no rate of their own take the stub's rate, as refreshRateRules shows; 500 ms
        // keeps sends frequent enough for the awaits.
        gateway.refreshRate = 500
        // With forceRefresh off, a locally configured rate wins over the stub's.
        gateway.forceRefresh = false
    }

    @After
    fun closeAll() {
        sdks.forEach { it.close() }
        gateway.retryAfter = null
        gateway.refusedAppKeys.clear()
    }

    /** A TestSDK set up and connected to the stand-in. */
    private fun connected(appKey: String = "app.core", context: Context? = null, config: (TestSDK) -> Unit = {}) =
        TestSDK(context).also { sdks.add(it) }.apply {
            // config runs after setup and before connect, so any onConfig options are in place for
            // the first connect.
            setup(appKey, "2.0").setEnvironment(dev)
            config(this)
            connect()
            // Later assertions key on sessionId, so the test waits until the stub has recorded
            // this session's connect.
            await("connect") { gateway.connects.any { it.id == sessionId } }
        }

    private fun TestSDK.contents() = gateway.contents(sessionId)

    @Test
    fun setupEnvironmentOnConfigConnect() {
        val sdk = CloudInjectCoreSDK.setup("app.dsl", "2.0").setEnvironment(dev).onConfig { it.refreshRate = 20_000 }.connect()
        sdks.add(sdk)
        // The !! relies on connect assigning sessionId before it returns; the stub sees the
        // connect only later, hence the await.
        val sessionId = sdk.service.config.sessionId!!
        await("connect") { gateway.connects.any { it.id == sessionId } }
        val session = gateway.connects.single { it.id == sessionId }
        assertEquals("ANDROID" to "2.0", session.deviceOs to session.versionName)
        await("first send") { gateway.rawEventRequests(sessionId).isNotEmpty() }
        // Nothing was logged, so the first send is expected to carry a single ping event.
        assertEquals(listOf("ping"), gateway.contents(sessionId))
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedSetupAndConnect() {
        val sdk = CloudInjectCoreSDK.setupAndConnect("app.old", "1.0", dev, attachKoinLogger = false)
        sdks.add(sdk)
        val sessionId = sdk.service.config.sessionId!!
        await("connect and send") { gateway.rawEventRequests(sessionId).isNotEmpty() }
        // The version passed as the second argument of the deprecated call reaches the connect.
        assertEquals("1.0", gateway.connects.single { it.id == sessionId }.versionName)
    }

    @Test
    fun logWithAndWithoutException() {
        val sdk = connected()
        sdk.log("plain message")
        sdk.log("failed", RuntimeException("bad input"))
        // At least two, since pings can also appear among the contents.
        await("logs") { sdk.contents().size >= 2 }
        assertTrue("log:plain message" in sdk.contents())
        // A log with a throwable carries the message, a newline and the stack trace text, whose
        // frame lines begin with a tab and at.
        assertTrue(sdk.contents().any { it.startsWith("log:failed\njava.lang.RuntimeException: bad input\n\tat ") })
    }

    @Test
    fun eventsThatArriveDuringASendGoOutWithTheNext() {
        // A 100 ms rate while 300 logs are made 5 ms apart, about 1.5 s in all, makes many sends
        // overlap with log calls; the sorted list must then equal the 300 expected entries, so
        // none may be lost or sent twice.
        gateway.refreshRate = 100
        val sdk = connected()
        val sent = (1..300).map { "log:burst $it" }
        for (i in 1..300) {
            sdk.log("burst $i")
            Thread.sleep(5)
        }
        await("every event") { sdk.contents().count { it.startsWith("log:burst ") } >= 300 }
        assertEquals(sent, sdk.contents().filter { it.startsWith("log:burst ") }.sortedBy { it.removePrefix("log:burst ").toInt() })
    }

    @Test
    fun traceAndLazyTrace() {
        val sdk = connected()
        // trace returns the block's value unchanged.
        assertEquals(42, sdk.trace("work", stacktrace = true) { 42 })
        var runs = 0
        // lazyTrace defers the block: after 200 ms it has not run, the first value runs it once
        // and the second reuses the result, so runs stays 1.
        val lazy = sdk.lazyTrace("lazy") { ++runs }
        Thread.sleep(200)
        assertEquals(0, runs)
        assertEquals(1, lazy.value)
        assertEquals(1, lazy.value)
        // Exactly two traces: one for work and one for the single lazy evaluation.
        await("traces") { sdk.contents().count { it.startsWith("trace:") } == 2 }
        // Content splits as trace, tag, stack, time; the stack is Base64, whose alphabet has no
        // colon, so the split cannot break inside it.
        val (tag, stack, time) = sdk.contents().single { it.startsWith("trace:work:") }.split(":").drop(1)
        assertEquals("work", tag)
        assertTrue(String(Base64.getDecoder().decode(stack)).contains("traceAndLazyTrace"))
        assertTrue(time, time.toDouble() >= 0.0)
        // Without stacktrace the stack part is dropped entirely, leaving trace:lazy: and a time of
        // digits ending in .0.
        assertTrue(sdk.contents().single { it.startsWith("trace:lazy:") }.matches(Regex("trace:lazy:\\d+\\.0")))
    }

    @Test
    fun setProperties() {
        val sdk = connected()
        // With a duplicate key the later pair wins, giving level=4 in the stored text.
        sdk.setProperties("level" to 3, "premium" to true, "level" to 4)
        await("properties") { "props:{level=4, premium=true}" in sdk.contents() }
    }

    @Test
    fun createIssue() {
        val sdk = connected()
        sdk.createIssue("login fails", "after update")
        // Name and description are joined by a newline after issue:.
        await("issue") { "issue:login fails\nafter update" in sdk.contents() }
    }

    /**
     * Live threads whose names start with Ellarix-SDK, the prefix this test takes as the scheduler
     * threads'.
     */
    private fun schedulerThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Ellarix-SDK") }

    @Test
    fun closeStopsAllRequestsAndThreads() {
        // Baseline taken before the SDK exists; the final await expects the count to fall back to
        // it.
        val threads = schedulerThreads()
        val sdk = connected()
        await("a send") { gateway.rawEventRequests(sdk.sessionId).isNotEmpty() }
        sdk.close()
        // 300 ms lets a request already in flight land; the next 1.5 s, three stub refresh
        // periods, must bring no new raw-event request.
        Thread.sleep(300)
        val sent = gateway.rawEventRequests(sdk.sessionId).size
        Thread.sleep(1_500)
        assertEquals(sent, gateway.rawEventRequests(sdk.sessionId).size)
        await("scheduler threads end") { schedulerThreads() <= threads }
    }

    @Test
    fun attachKoinLoggerTurnsKoinLinesIntoKoinEvents() {
        val sdk = connected()
        sdk.attachKoinLogger()
        val koin = startKoin { modules(module { single { StringBuilder("koin") } }) }.koin
        try {
            // The logger is polled rather than checked at once, since it may be installed on the
            // Koin instance only after startKoin.
            await("logger installed") { koin.logger is io.ellarix.cloudinject.analytics.koin.EllarixKoinLogger }
            koin.get<StringBuilder>()
            await("KOIN events") {
                gateway.received(sdk.sessionId).any { it.type == EventType.KOIN && "StringBuilder" in it.content }
            }
        } finally {
            // stopKoin in finally stops the global Koin context from leaking into the other tests.
            stopKoin()
        }
    }

    @Test
    fun fatalErrorSendsAnAcceptedErrorReportAndCloses() {
        // With retryAfter set, the stub answers raw-event requests with 429 while connects still
        // succeed.
        gateway.retryAfter = "1"
        val sdk = connected("app.fatal")
        await("refresh rate") { sdk.service.config.refreshRate != null }
        // Clearing the rate after connect leaves the scheduler without one when it resumes after
        // the 429 pause; the test expects an IllegalStateException, an error report carrying the
        // logs, and the SDK closing.
        sdk.onConfig { it.refreshRate = null }
        await("error report") { gateway.reports.any { it.appKey == "app.fatal" } }
        val report = gateway.reports.single { it.appKey == "app.fatal" }
        assertTrue(report.error, report.error.startsWith("java.lang.IllegalStateException: Refresh rate is not available"))
        assertTrue(report.logs.isNotEmpty())
        gateway.retryAfter = null
        Thread.sleep(1_000)
        // Even after throttling is lifted, only the first, refused request exists, so nothing was
        // sent after the fatal error.
        assertEquals(listOf("POST /raw-event/${sdk.sessionId} -> 429"), gateway.rawEventRequests(sdk.sessionId))
    }

    @Test
    fun refreshRateRules() {
        // A local rate below 15000 is raised to 15000, while 15001 is kept as given.
        val floor = TestSDK().onConfig { it.refreshRate = 5_000 }
        assertEquals(15_000L, floor.service.config.refreshRate)
        assertEquals(15_001L, TestSDK().onConfig { it.refreshRate = 15_001 }.service.config.refreshRate)

        gateway.refreshRate = 700
        // A local 20000 beats the stub's 700, an SDK without a local rate takes 700, and with
        // forceRefresh the stub's 700 wins over a local 20000; the 15000 floor is not applied to
        // the stub's rate.
        val local = connected { it.onConfig { c -> c.refreshRate = 20_000 } }
        val none = connected()
        await("rates") { local.service.config.refreshRate == 20_000L && none.service.config.refreshRate == 700L }
        gateway.forceRefresh = true
        val forced = connected { it.onConfig { c -> c.refreshRate = 20_000 } }
        await("forced rate") { forced.service.config.refreshRate == 700L }
    }

    @Test
    fun invalidValuesAreDroppedAndLogged() {
        val sdk = connected()
        // 257 characters, one more than the 256 that the kept property shows is accepted.
        val long = "x".repeat(257)
        sdk.setUserId("")
        sdk.setUserId(long)
        sdk.createIssue("")
        sdk.createIssue("name", long)
        sdk.setProperties("empty" to "", "long" to long, "kept" to "x".repeat(256))
        await("properties") { sdk.contents().any { it.startsWith("props:") } }
        Thread.sleep(600)
        // Only kept survives: empty and 257-character values are dropped, and the rejected user
        // ids and issues produce no events.
        assertEquals(listOf("props:{kept=${"x".repeat(256)}}"), sdk.contents().filter { it != "ping" })
        // Each rejected user id and issue name leaves one log line, so two of each.
        assertEquals(2, sdk.logs.count { it.startsWith("userId '") && it.endsWith("' is null or too long") })
        assertEquals(2, sdk.logs.count { it.startsWith("issue name '") && it.endsWith("' is null or too long") })
    }

    @Test
    fun forbiddenConnectStoresA24hBanAndSkipsConnectsUntilItPasses() {
        val app = RuntimeEnvironment.getApplication()
        // The ban is a millisecond deadline under IS_FORBIDDEN in CloudInjectPrefs; -1 here marks
        // that none is stored.
        val prefs = app.getSharedPreferences("CloudInjectPrefs", Context.MODE_PRIVATE)
        gateway.refusedAppKeys.add("app.banned")
        val banned = TestSDK(app).also { sdks.add(it) }
        banned.setup("app.banned", "1").setEnvironment(dev).connect()
        await("ban stored") { prefs.getLong("IS_FORBIDDEN", -1L) != -1L }
        val remaining = prefs.getLong("IS_FORBIDDEN", -1L) - System.currentTimeMillis()
        // The deadline must lie between 24 h less one minute and 24 h from now, that is between
        // 86,340,000 and 86,400,000 ms ahead.
        assertTrue("$remaining", remaining in 24 * 3_600_000L - 60_000L..24 * 3_600_000L)

        gateway.refusedAppKeys.clear()
        // Baseline of connect requests; while the ban holds, the second SDK must add none, even
        // though the key is no longer refused.
        val connects = gateway.requests.count { it.startsWith("POST /connect") }
        val skipped = TestSDK(app).also { sdks.add(it) }
        skipped.setup("app.banned", "1").setEnvironment(dev).connect()
        await("skip") { skipped.logs.any { it.startsWith("[403]: Client needs to wait until") } }
        Thread.sleep(300)
        assertEquals(connects, gateway.requests.count { it.startsWith("POST /connect") })

        // Moving the deadline 1 ms into the past lifts the ban, so connected must succeed again;
        // commit writes before the connect starts.
        prefs.edit().putLong("IS_FORBIDDEN", System.currentTimeMillis() - 1).commit()
        connected("app.banned", app)
    }

    @Test
    fun tooManyRequestsPausesForRetryAfterThenSendsAgain() {
        // A Retry-After of 3 s: the first raw-event request gets 429, and the log event must be
        // held and sent only after the pause.
        gateway.retryAfter = "3"
        val sdk = connected()
        sdk.log("while throttled")
        await("429") { gateway.rawEventRequests(sdk.sessionId).isNotEmpty() }
        val throttledAt = System.currentTimeMillis()
        gateway.retryAfter = null
        await("sent after the pause") { "log:while throttled" in sdk.contents() }
        // throttledAt is taken after the 429 was seen, so it trails the real refusal; 2500 rather
        // than 3000 leaves room for that gap.
        assertTrue(System.currentTimeMillis() - throttledAt >= 2_500)
        // Two or more accepted sends show the scheduler keeps running after the pause.
        await("sends go on") { gateway.rawEventRequests(sdk.sessionId).count { it.endsWith("-> 200") } >= 2 }
    }

    @Test
    fun otherFailedStatusShutsTheScheduler() {
        val sdk = connected()
        await("a send") { gateway.rawEventRequests(sdk.sessionId).isNotEmpty() }
        // With the session's events removed, the stub answers this session's raw events with 404,
        // a failure other than 429.
        gateway.events.remove(sdk.sessionId)
        await("404") { gateway.rawEventRequests(sdk.sessionId).any { it.endsWith("-> 404") } }
        Thread.sleep(1_200)
        // Exactly one 404 over 1.2 s, more than two refresh periods, shows the scheduler stopped
        // after it, and the session is marked inactive.
        assertEquals(1, gateway.rawEventRequests(sdk.sessionId).count { it.endsWith("-> 404") })
        assertFalse(sdk.service.config.isSessionActive!!)
    }
}
