/*
 * Posts JSON requests to paths under the configured environment's base URL: a connect call
 * carrying a session, an error report carrying logs and an error string, and a batch of events for
 * one session. Each request sets the API key header and JSON content type, is timed with a Timer,
 * and has its path, status and duration logged. Connect and event calls return the HTTP status
 * paired with a parsed body or a retry delay, while the error report returns nothing. Config
 * fields are read with !!, so the environment and any needed session, session id or app must be
 * set beforehand or a NullPointerException is thrown.
 */
package io.ellarix.cloudinject.http

import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.data.json.ApCo
import io.ellarix.data.json.NeSs
import io.ellarix.data.json.RaEv
import io.ellarix.data.json.RaEvAr
import io.ellarix.data.json.Rep
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.core.time.Timer

class EllarixClient(
    private val _logger: InternalLogger,
    internalConfig: InternalConfig
) : AbstractHttpClient(_logger, internalConfig) {

    /**
     * The default session is read from config only when the caller passes none.
     */
    internal suspend fun connect(targetSession: NeSs = internalConfig.session!!): Pair<HttpStatusCode, ApCo?> {
        val url = "/connect"
        logger.d("$clientTag -> $url")

        val requestTimer = Timer.start()
        val response = client.post("${internalConfig.environment!!.url}${url}") {
            setApiKeyHeader()
            contentType(ContentType.Application.Json)
            setBody(targetSession)
        }
        requestTimer.stop()
        logger.d("$clientTag <- $url - [${response.status}] in ${requestTimer.timeInMillis} ms")

        // Only a 2xx status has its body parsed; for example, a 401 returns (401 Unauthorized,
        // null) without reading the body.
        val data = if (response.status.isSuccess()) {
            response.body<ApCo?>()
        } else {
            null
        }

        return response.status to data
    }

    /**
     * The response status is logged but not returned to the caller.
     */
    internal suspend fun sendErrorReport(logs: List<String>, error: String) {
        val url = "/sdk-error"
        logger.d("$clientTag -> $url")

        val requestTimer = Timer.start()
        val response = client.post("${internalConfig.environment!!.url}${url}") {
            setApiKeyHeader()
            // Only this request adds the error key header alongside the API key.
            setApiErrorKeyHeader()
            contentType(ContentType.Application.Json)
            // The app key comes from config, so the app must already be set.
            setBody(Rep(internalConfig.app!!.appKey, logs, error))
        }
        requestTimer.stop()
        logger.d("$clientTag <- $url - [${response.status}] in ${requestTimer.timeInMillis} ms")

    }

    internal suspend fun sendEvents(
        list: List<RaEv>,
        targetSessionId: String = internalConfig.sessionId!!
    ): Pair<HttpStatusCode, Int?> {
        logger.d("sendEvents(${list.size})")
        val url = "/raw-event/$targetSessionId"
        logger.d("$clientTag -> $url")

        val requestTimer = Timer.start()
        val response = client.post("${internalConfig.environment!!.url}${url}") {
            setApiKeyHeader()
            contentType(ContentType.Application.Json)
            // An empty list still sends a request with an empty array.
            setBody(RaEvAr(list.toTypedArray()))
        }
        requestTimer.stop()
        logger.d("$clientTag <- $url - [${response.status}] in ${requestTimer.timeInMillis} ms")

        // The retry delay is only read when the server throttles the request
        val retryTime = if(response.status == HttpStatusCode.TooManyRequests) {
            // Retry-After is read only as whole seconds; an HTTP-date value or a missing header
            // yields null.
            response.headers["Retry-After"]?.toIntOrNull()
        } else {
            null
        }

        // For example, a 429 with Retry-After: 30 returns (429, 30), while any other status
        // returns (status, null).
        return response.status to retryTime
    }

}
