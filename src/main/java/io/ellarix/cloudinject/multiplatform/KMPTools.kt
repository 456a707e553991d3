/*
 * Gives JVM helpers for time, UUIDs, thread details and a configured Ktor HTTP client. The client
 * runs on OkHttp, decodes JSON through content negotiation, and sends Ktor's request log lines to
 * InternalLogger.d. Those lines are always kept in its log buffer but are forwarded only when
 * debug logs are on.
 */
package io.ellarix.cloudinject.multiplatform

import io.ellarix.cloudinject.android.security.DefaultTrustManager
import io.ellarix.cloudinject.logger.InternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

object KMPTools {
    fun getTimeInMs() = Date().time

    fun getUUID() = UUID.randomUUID().toString()

    fun getInstantDate(): String {
        return Clock.System.now().toString()
    }

    fun getThreadName(): String = Thread.currentThread().name
    /**
     * The top frames come from the stack-trace call itself and this method.
     */
    fun getThreadStackTrace() = Thread.currentThread().stackTrace.joinToString("\n")

    fun getHttpClient(internalLogger: InternalLogger, useSSLVerification: Boolean) = HttpClient(OkHttp) {
        engine {
            if (useSSLVerification) {
                // Null key managers send no client certificate, and DefaultTrustManager alone
                // decides which servers are trusted.
                val sslContext = SSLContext.getInstance("TLS")
                val managers = arrayOf<TrustManager>(DefaultTrustManager)
                sslContext.init(null, managers, SecureRandom())
                config {
                    sslSocketFactory(sslContext.socketFactory, DefaultTrustManager)
                }
            } else {
                // No socket factory is set here, so OkHttp's own defaults apply.
                internalLogger.d("disabled SSL verification")
            }
        }
        install(ContentNegotiation) {
            json(Json.Default)
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    internalLogger.d(message)
                }
            }
            // INFO logs request lines and response status, without headers or bodies.
            level = LogLevel.INFO
        }
    }
}
