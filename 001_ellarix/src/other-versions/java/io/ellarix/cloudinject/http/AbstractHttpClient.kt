/*
 * Base for HTTP clients that call the configured environment: a lazily built Ktor client, header
 * helpers that read the app and session from InternalConfig, and inline wrappers that log each
 * call with its duration. Subclasses pass a path. The wrappers prefix it with the environment URL,
 * hand the client and full URL to their lambda, and return the status, optionally together with
 * the response.
 */
package io.ellarix.cloudinject.http

import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.data.json.Rep
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.util.encodeBase64
import org.koin.core.time.Timer

abstract class AbstractHttpClient(
    protected val logger: InternalLogger,
    protected val internalConfig: InternalConfig,
) {

    var clientTag: String? = "HttpClient[${internalConfig.sessionId}]"

    /**
     * Published so the inline wrappers can reach it when inlined into subclasses; it is built on
     * first use with the SSL flag read at that moment.
     */
    @PublishedApi
    internal val client by lazy {
        KMPTools.getHttpClient(logger, internalConfig.useSSLVerification)
    }

    protected fun HttpRequestBuilder.setApiKeyHeader() {
        // Throws IllegalStateException unless both app and session are set; the session id is then
        // asserted non-null.
        if (internalConfig.app != null && internalConfig.session != null) {
            val app = internalConfig.app!!
            header("X-API-KEY", app.appKey.encodeBase64())
            val sessionId = internalConfig.sessionId!!
            header("X-API-SESSION", sessionId)
        } else error("no session setup")
    }

    protected fun HttpRequestBuilder.setApiErrorKeyHeader() {
        val app = internalConfig.app
        checkNotNull(app) { "no app setup" }
        header("X-API-ERROR-KEY", Rep.buildKey(app.appKey, app.sdkVersion))
    }

    protected inline fun createRequestForResult(
        wsUrl: String,
        onClient: (client: HttpClient, callUrl: String) -> HttpResponse
    ): Pair<HttpStatusCode, HttpResponse> {
        logger.d("$clientTag -> $wsUrl")
        val timer = Timer.start()
        // Throws if no environment is set, after the outgoing log line is already written.
        val callUrl = "${internalConfig.environment!!.url}$wsUrl"
        val response = onClient(client, callUrl)
        timer.stop()
        logger.d("$clientTag <- $wsUrl - [${response.status}] in ${timer.timeInMillis} ms")
        return response.status to response
    }

    protected inline fun createRequest(
        wsUrl: String,
        onClient: (client: HttpClient, callUrl: String) -> HttpResponse
    ): HttpStatusCode {
        logger.d("$clientTag -> $wsUrl")
        val timer = Timer.start()
        val callUrl = "${internalConfig.environment!!.url}$wsUrl"
        val response = onClient(client, callUrl)
        timer.stop()
        logger.d("$clientTag <- $wsUrl - [${response.status}] in ${timer.timeInMillis} ms")
        return response.status
    }

}
