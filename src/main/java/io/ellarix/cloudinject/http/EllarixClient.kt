/*
 * Posts JSON to three endpoints under the configured environment URL: a session connect, an error
 * report and a batch of raw events. Each call appends its path to internalConfig.environment's
 * url, sets the API key header and JSON content type, and times the post with measureTimedValue so
 * the status and elapsed milliseconds can be logged. The !! reads mean environment, and for the
 * defaults session, sessionId and app, must be set before a call, or a NullPointerException is
 * thrown.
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
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue

class EllarixClient(
    private val _logger: InternalLogger,
    internalConfig: InternalConfig
) : AbstractHttpClient(_logger, internalConfig) {

    /**
     * Returns the status with the decoded body only on a 2xx reply; any other status is paired
     * with null and its body is never read. The default argument is read at each call, so the
     * session currently held in the config is the one sent.
     */
    @OptIn(ExperimentalTime::class)
    internal suspend fun connect(targetSession: NeSs = internalConfig.session!!): Pair<HttpStatusCode, ApCo?> {
        val wsUrl = "/connect"

        logger.d("$clientTag -> $wsUrl")

        val callUrl = "${internalConfig.environment!!.url}$wsUrl"
        val timedResponse = measureTimedValue {
            client.post(callUrl)
            {
                setApiKeyHeader()

                contentType(ContentType.Application.Json)
                setBody(targetSession)
            }
        }
        val response = timedResponse.value

        logger.d("$clientTag <- $wsUrl - [${response.status}] in ${timedResponse.duration.inWholeMilliseconds} ms")
        if (response.status.isSuccess()) {
            return Pair(response.status, response.body<ApCo?>())
        } else {
            return Pair(response.status, null)
        }
    }

    /**
     * Sends the app key, logs and error text, adding the error key header as well; the reply
     * status is only logged, so a failed report is neither returned to the caller nor retried
     * here.
     */
    @OptIn(ExperimentalTime::class)
    internal suspend fun sendErrorReport(logs: List<String>, error: String) {
        val wsUrl = "/sdk-error"

        logger.d("$clientTag -> $wsUrl")

        val callUrl = "${internalConfig.environment!!.url}$wsUrl"
        val timedResponse = measureTimedValue {
            client.post(callUrl)
            {
                setApiKeyHeader()
                setApiErrorKeyHeader()

                contentType(ContentType.Application.Json)
                setBody(Rep(internalConfig.app!!.appKey, logs, error))
            }
        }
        val response = timedResponse.value

        logger.d("$clientTag <- $wsUrl - [${response.status}] in ${timedResponse.duration.inWholeMilliseconds} ms")
    }

    /**
     * For example, a 429 reply carrying Retry-After: 30 returns (429, 30), while a 200 reply
     * returns (200, null).
     */
    @OptIn(ExperimentalTime::class)
    internal suspend fun sendEvents(
        list: List<RaEv>,
        targetSessionId: String = internalConfig.sessionId!!
    ): Pair<HttpStatusCode, Int?> {
        logger.d("sendEvents(${list.size})")

        val wsUrl = "/raw-event/$targetSessionId"

        logger.d("$clientTag -> $wsUrl")

        val callUrl = "${internalConfig.environment!!.url}$wsUrl"
        val timedResponse = measureTimedValue {
            client.post(callUrl)
            {
                setApiKeyHeader()

                contentType(ContentType.Application.Json)
                // The list is copied into an array for the wrapper, and an empty list is still
                // posted.
                setBody(RaEvAr(list.toTypedArray()))
            }
        }
        val response = timedResponse.value

        logger.d("$clientTag <- $wsUrl - [${response.status}] in ${timedResponse.duration.inWholeMilliseconds} ms")

        // Only a 429 reply carries a retry delay; any other status gives null. The header is read
        // as whole seconds, so a date-form Retry-After gives null too.
        return Pair(response.status, if (response.status == HttpStatusCode.TooManyRequests) {
                response.headers["Retry-After"]?.toIntOrNull()
            } else null)
    }
}
