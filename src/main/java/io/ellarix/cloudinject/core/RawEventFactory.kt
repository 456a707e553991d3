/*
 * Builds RaEv event records for the SDK, each stamped with the current instant from KMPTools and a
 * new order id drawn from the shared OrderIdManager on every call. Koin and error events carry
 * their message unchanged. All other builders pass their parts through buildContent, which
 * prefixes the action's encoding character and joins the non-null parts with
 * EVENT_ACTION_SEPARATOR.
 */
package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.data.event.EVENT_ACTION_SEPARATOR
import io.ellarix.data.event.EventAction
import io.ellarix.data.event.EventLevel
import io.ellarix.data.event.EventType
import io.ellarix.data.event.encodingChar
import io.ellarix.data.json.RaEv
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets

class RawEventFactory(private val orderIdManager: OrderIdManager) {

    fun buildKoinEvent(level: EventLevel, msg: String, threadName: String): RaEv =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.KOIN,
            level,
            threadName,
            msg,
            orderIdManager.getNewOrderId()
        )

    /**
     * The map is rendered with its default toString, for example {a=1, b=2}, as a single content
     * field.
     */
    fun buildProperties(properties: Map<String, String>, threadName: String): RaEv =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.SDK,
            EventLevel.INFO,
            threadName,
            buildContent(EventAction.SDK_PROPERTIES, properties.toString()),
            orderIdManager.getNewOrderId()
        )

    fun buildLog(message: String, threadName: String): RaEv =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.SDK,
            EventLevel.INFO,
            threadName,
            buildContent(EventAction.SDK_LOG, message),
            orderIdManager.getNewOrderId()
        )

    /**
     * Name and description are joined by a newline into one field, and no thread name is recorded.
     */
    fun buildIssue(issueName: String, description: String): RaEv =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.SDK,
            EventLevel.INFO,
            "",
            buildContent(EventAction.SDK_ISSUE, "$issueName\n$description"),
            orderIdManager.getNewOrderId()
        )

    @OptIn(ExperimentalEncodingApi::class)
    fun buildTrace(tag: String, threadName: String, stackTrace: String? = null, timeInMillis: Double): RaEv {
        // Base64 output uses only its own alphabet, so the trace's line breaks never reach the
        // content.
        val encodedStackTrace = stackTrace?.let { Base64.Default.encode(it.toByteArray(Charsets.UTF_8)) }

        return RaEv(
            KMPTools.getInstantDate(),
            EventType.SDK,
            EventLevel.INFO,
            threadName,
            buildContent(EventAction.SDK_TRACE, tag, encodedStackTrace, timeInMillis.toString()),
            orderIdManager.getNewOrderId()
        )
    }

    /**
     * The thread is always recorded as "main", whatever thread calls this.
     */
    fun buildAndroidEvent(action: EventAction, name: String) =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.ANDROID,
            EventLevel.INFO,
            "main",
            buildContent(action, name),
            orderIdManager.getNewOrderId()
        )

    fun buildError(threadName: String, content: String) =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.ERROR,
            EventLevel.ERROR,
            threadName,
            content,
            orderIdManager.getNewOrderId()
        )

    /**
     * Content is only the ping's encoding character, with no separator, and the level is NONE.
     */
    fun buildPingEvent() =
        RaEv(
            KMPTools.getInstantDate(),
            EventType.SDK,
            EventLevel.NONE,
            "",
            EventAction.SDK_PING.encodingChar(),
            orderIdManager.getNewOrderId()
        )

    @Suppress("SameParameterValue")
    internal fun buildContent(action: EventAction, vararg content: String?) =
        listOf(action.encodingChar(), *content)
            .filterNotNull()
            .joinToString(EVENT_ACTION_SEPARATOR)
}
