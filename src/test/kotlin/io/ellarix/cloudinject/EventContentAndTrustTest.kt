/*
 * Checks, on the plain JVM, the pieces under the SDK: RawEventFactory's content strings and order
 * numbers, that a CoreScheduler keeps an event enqueued right after construction, that
 * InternalLogger's bounded record survives concurrent writers, and DefaultTrustManager's chain
 * rules. The trust test points the JVM default trust store, through system properties, at a
 * temporary PKCS12 file holding two certificates.
 */
package io.ellarix.cloudinject

import io.ellarix.cloudinject.android.security.DefaultTrustManager
import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.core.CoreScheduler
import io.ellarix.cloudinject.core.OrderIdManager
import io.ellarix.cloudinject.core.RawEventFactory
import io.ellarix.cloudinject.http.EllarixClient
import io.ellarix.cloudinject.logger.DefaultLogger
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.data.event.EventAction
import io.ellarix.data.event.EventLevel
import io.ellarix.data.event.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import kotlin.concurrent.thread

/**
 * The event content format, a new scheduler's first events, the internal logger's record and the
 * trust manager's rules, on the plain JVM.
 */
class EventContentAndTrustTest {

    /**
     * JUnit creates a new test instance per test, so each test starts from a fresh factory and
     * order numbering.
     */
    private val factory = RawEventFactory(OrderIdManager())

    @Test
    fun eventContentFormat() {
        val trace = factory.buildTrace("load", "worker", "frame a\nframe b:1", 12.0)
        // The stack holds a newline and a colon, yet the content splits into exactly four parts
        // because the stack is Base64-encoded.
        val (code, tag, stack, time) = trace.content.split(":")
        assertEquals(listOf("trace", "load", "12.0"), listOf(code, tag, time))
        assertEquals("frame a\nframe b:1", String(Base64.getDecoder().decode(stack)))
        // With a null stack the stack part is dropped, not left empty.
        assertEquals("trace:load:3.5", factory.buildTrace("load", "worker", null, 3.5).content)
        assertEquals("aa_res:a.B", factory.buildAndroidEvent(EventAction.ANDROID_ACTIVITY_RESUMED, "a.B").content)
        val ping = factory.buildPingEvent()
        assertEquals(listOf("ping", EventType.SDK, EventLevel.NONE), listOf(ping.content, ping.type, ping.level))
        // Order ids rise by one per built event: after this trace come another trace and an
        // Android event, so the ping gets trace.order + 3.
        assertEquals(trace.order + 3, ping.order)
        // KOIN_GET has no content form in buildContent, which rejects it with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { factory.buildContent(EventAction.KOIN_GET, "x") }
    }

    @Test
    fun newSchedulersKeepTheEventsEnqueuedRightAway() {
        val config = InternalConfig()
        val logger = InternalLogger(lazy { DefaultLogger() }, config)
        // 300 schedulers each enqueue a ping right after construction; each must show it through
        // getLastEvents within 3 s, so an event enqueued before its background work starts must
        // not be lost.
        val schedulers = List(300) {
            CoreScheduler(EllarixClient(logger, config), factory, logger, config).apply { enqueueEvent(factory.buildPingEvent()) }
        }
        val waiting = schedulers.toMutableList()
        try {
            // removeAll drops schedulers once they show their event, so each one needs to pass
            // only once.
            await("every scheduler's event", 3_000) { waiting.removeAll { it.getLastEvents().isNotEmpty() }; waiting.isEmpty() }
        } finally {
            // close in finally ends all 300 schedulers even if the await fails.
            schedulers.forEach { it.close() }
        }
    }

    @Test
    fun loggerKeepsTheLastMessagesOfThreadsThatLogAtOnce() {
        val logger = InternalLogger(lazy { DefaultLogger() }, InternalConfig())
        (1..4).map { t -> thread { repeat(5_000) { logger.d("$t:$it") } } }.forEach { it.join() }
        logger.d("last")
        assertEquals(InternalLogger.MAX_LOGS, logger.logs.size)
        assertEquals("last", logger.logs.last())
    }

    /**
     * trimIndent strips the blank first and last lines of the PEM constants before
     * CertificateFactory parses them.
     */
    private fun certificate(pem: String) =
        CertificateFactory.getInstance("X.509").generateCertificate(pem.trimIndent().byteInputStream()) as X509Certificate

    /** The system's trusted CAs are set, before the first check, to the KNOWN and UNKNOWN certificates. */
    @Test
    fun trustManagerTrustsOnlyVerifiedChainsOfKnownDomains() {
        // load with nulls initialises an empty store without reading any file.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("known", certificate(KNOWN))
        store.setCertificateEntry("unknown", certificate(UNKNOWN))
        val file = File.createTempFile("trusted", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "trusted".toCharArray()) }
        // These three properties make the JVM's default trust managers read the temporary file, so
        // the trusted CAs are exactly these two certificates.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        // KNOWN passes: it is in the trusted store and of a known domain.
        DefaultTrustManager.checkServerTrusted(arrayOf(certificate(KNOWN)), "ECDHE_ECDSA")
        // UNKNOWN is in the trusted store yet must fail, so trust alone is not enough;
        // SELF_SIGNED_KNOWN, of a known domain but outside the store, must fail as well.
        for (untrusted in listOf(UNKNOWN, SELF_SIGNED_KNOWN)) {
            assertThrows(CertificateException::class.java) {
                DefaultTrustManager.checkServerTrusted(arrayOf(certificate(untrusted)), "ECDHE_ECDSA")
            }
        }
    }
}

/**
 * Stored as a trusted CA and expected to pass the check.
 */
private const val KNOWN = """
-----BEGIN CERTIFICATE-----
MIIBoDCCAUWgAwIBAgIUF8rtmsYaBMjSRuscOG+bLPe1gzIwCgYIKoZIzj0EAwIw
JTEjMCEGA1UEAwwaZ2F0ZXdheS52ZW5kb3Itc2RrLmV4YW1wbGUwHhcNMjYxMjEy
MTUxODExWhcNMzYxMjA5MTUxODExWjAlMSMwIQYDVQQDDBpnYXRld2F5LnZlbmRv
ci1zZGsuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABOBeLobX0BkH
G/emik+atsVCLurRlMtQtfQMr7u/N+0Bspkj1puwXg3PIRCq8VkiS+xIu2L2eKAT
qUFXjy9/G2mjUzBRMB0GA1UdDgQWBBQOq4t8nvldtNurAYHNc0jlbFqP5DAfBgNV
HSMEGDAWgBQOq4t8nvldtNurAYHNc0jlbFqP5DAPBgNVHRMBAf8EBTADAQH/MAoG
CCqGSM49BAMCA0kAMEYCIQCtfoUfpqOnv/W6NNh9hwF12yd3Ivdnt1HPAomL5CSg
SAIhAL4izw27ibQTkKb+kIuZQyRsR0VeP3laoM0GZ5z8UioR
-----END CERTIFICATE-----
"""

/**
 * Also stored as a trusted CA, yet expected to fail the check.
 */
private const val UNKNOWN = """
-----BEGIN CERTIFICATE-----
MIIBhTCCASugAwIBAgIUJz4gB/Bhc7/xF/OEVGD6kcm7DPUwCgYIKoZIzj0EAwIw
GDEWMBQGA1UEAwwNb3RoZXIuZXhhbXBsZTAeFw0yNjEyMTIxNTE4MTFaFw0zNjEy
MDkxNTE4MTFaMBgxFjAUBgNVBAMMDW90aGVyLmV4YW1wbGUwWTATBgcqhkjOPQIB
BggqhkjOPQMBBwNCAARZwCGBaf2i91+aYtauowiMUeMJdncT1TpuDXdYO/mtTMOD
Pr3kyQTjqXLBr+EYdC30cjphlwILmULzhVAB7AWgo1MwUTAdBgNVHQ4EFgQUS2aR
aUvAmQd2qkTwm8WHjvHmvuEwHwYDVR0jBBgwFoAUS2aRaUvAmQd2qkTwm8WHjvHm
vuEwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiArYmePC3EfXLgL
EN/sUOY3x5vTf7mK/yldHrQh1EKkzwIhAPkBu3vKN/ISM8vq6PEvoTf/v9o2zxui
+2/4vjaizRdJ
-----END CERTIFICATE-----
"""

/** Self-signed, of a known domain, and not among the trusted CAs. */
private const val SELF_SIGNED_KNOWN = """
-----BEGIN CERTIFICATE-----
MIIBljCCAT2gAwIBAgIUFLDQUvC5gZ/gpjvW891ChagNUx0wCgYIKoZIzj0EAwIw
ITEfMB0GA1UEAwwWYXBpLnZlbmRvci1zZGsuZXhhbXBsZTAeFw0yNjEyMTMwODA4
MjBaFw0zNjEyMTAwODA4MjBaMCExHzAdBgNVBAMMFmFwaS52ZW5kb3Itc2RrLmV4
YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAT7bWBtc8uL4vAkprKwYbSS
rs08iNAuc9HBTV6To+CsBxNNYIDZkFjM602QtmVmkHoPQfPKQjsLJ84hyBDYSo/l
o1MwUTAdBgNVHQ4EFgQUta0r+8hE8C2R0C5TqHTSDvWSiYQwHwYDVR0jBBgwFoAU
ta0r+8hE8C2R0C5TqHTSDvWSiYQwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQD
AgNHADBEAiBD/TqgwY5I7t8/b072r/w97ecdCi7TF3NSPM2+A6+X2wIgVCTurZoK
klmTE+UVmyvVuH+IR8ZEJxxQXWj94JEJD4o=
-----END CERTIFICATE-----
"""
