/*
 * Base for HTTP clients that share one lazily built Ktor client and the session state in
 * InternalConfig. Subclasses add auth headers through the builder extensions and send calls
 * through createRequest or createRequestForResult, which prefix the environment URL, log the call
 * and time it. InternalConfig must hold app, session, sessionId and environment before these are
 * used, or they throw.
 */
package io.ellarix.cloudinject.http

import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.data.json.Rep
import io.ellarix.data.web.Headers
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.util.encodeBase64
import kotlin.time.measureTimedValue

abstract class AbstractHttpClient(
    protected val logger: InternalLogger,
    protected val internalConfig: InternalConfig
) {

    val clientTag: String by lazy { "HttpClient[${internalConfig.sessionId}]" }

    @PublishedApi
    internal val client: HttpClient by lazy { KMPTools.getHttpClient(logger, internalConfig.useSSLVerification) }

    protected fun HttpRequestBuilder.setApiKeyHeader() {
        val app = internalConfig.app
        val session = internalConfig.session
        // Throws IllegalStateException if either is missing; a null sessionId still fails below
        // with a NullPointerException.
        check(app != null && session != null) { "no session setup" }

        header(Headers.API_KEY, app.appKey.encodeBase64())
        header(Headers.SESSION_KEY, internalConfig.sessionId!!)
    }

    protected fun HttpRequestBuilder.setApiErrorKeyHeader() {
        val app = internalConfig.app
        check(app != null) { "no app setup" }

        header(Headers.API_ERROR_KEY, Rep.buildKey(app.appKey, app.sdkVersion))
    }

    protected inline fun createRequestForResult(
        wsUrl: String,
        onClient: HttpClient.(url: String) -> HttpResponse,
    ): Pair<HttpStatusCode, HttpResponse> {
        logger.d("$clientTag -> $wsUrl")
        val url = "${internalConfig.environment!!.url}$wsUrl"
        // Only the client call is timed, so the logged milliseconds leave out building the URL.
        val timeValue = measureTimedValue {
            onClient(client, url)
        }
        logger.d("$clientTag <- $wsUrl - [${timeValue.value.status}] in ${timeValue.duration.inWholeMilliseconds} ms")
        return Pair(timeValue.value.status, timeValue.value)
    }

    protected inline fun createRequest(
        wsUrl: String,
        onClient: HttpClient.(url: String) -> HttpResponse,
    ): HttpStatusCode {
        logger.d("$clientTag -> $wsUrl")
        val url = "${internalConfig.environment!!.url}$wsUrl"
        val timeValue = measureTimedValue {
            onClient(client, url)
        }
        logger.d("$clientTag <- $wsUrl - [${timeValue.value.status}] in ${timeValue.duration.inWholeMilliseconds} ms")
        return timeValue.value.status
    }
}
