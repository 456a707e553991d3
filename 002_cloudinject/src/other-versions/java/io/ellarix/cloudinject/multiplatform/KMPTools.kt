/*
 * Gathers platform helpers for the clock, random UUIDs and the current thread, and builds a Ktor
 * HttpClient on the CIO engine. In one setup pass, the client passes the verification flag to its
 * HTTPS trust manager, takes a proxy from JVM system properties, installs JSON content negotiation
 * and forwards Ktor's HTTP logs to the given InternalLogger.
 */
package io.ellarix.cloudinject.multiplatform

import io.ellarix.cloudinject.android.security.DefaultTrustManager
import io.ellarix.cloudinject.logger.InternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.util.Date
import java.util.UUID

/**
 * Platform helpers for time, ids, threads and the HTTP client.
 */
object KMPTools {

    /**
     * Milliseconds since the Unix epoch, read from a new Date.
     */
    fun getTimeInMs(): Long = Date().time

    fun getUUID(): String = UUID.randomUUID().toString()

    /**
     * get current instant of Datetime as a string.
     */
    fun getInstantDate(): String = Clock.System.now().toString()

    /**
     *  Get current thread name
     */
    fun getThreadName(): String = Thread.currentThread().name

    /**
     * Each stack frame of the calling thread goes on its own line.
     */
    fun getThreadStackTrace(): String = Thread.currentThread().stackTrace.joinToString("\n")


    fun getHttpClient(internalLogger: InternalLogger, useSSLVerification: Boolean) = HttpClient(CIO) {
        engine {
            https {
                // apply changes the DefaultTrustManager instance itself and returns it, so that
                // instance keeps the flag from the latest call.
                this.trustManager = DefaultTrustManager.apply {
                    this.useSSLVerification = useSSLVerification
                }
            }
            System.getProperty("http.proxyHost")?.let { proxyHost ->
                System.getProperty("http.proxyPort")?.let { proxyPort ->
                    internalLogger.d("Proxy detected: $proxyHost:$proxyPort")
                    proxy = ProxyBuilder.http("http://$proxyHost:$proxyPort/")
                }
            } ?: run {
                internalLogger.d("No proxy detected")
            }
        }
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                // Lenient parsing accepts relaxed JSON such as unquoted keys or strings.
                isLenient = true
            })
        }
        install(Logging) {
            // Forwards Ktor's HTTP logs to the internal logger
            logger = object : Logger {
                override fun log(message: String) {
                    internalLogger.d(message)
                }
            }
            level = LogLevel.INFO
        }
    }
}
