/*
 * Builds RaEv event records for each kind of event the SDK reports, stamping each with the current
 * instant from KMPTools and a fresh id from the shared OrderIdManager. Most builders use type SDK
 * at level INFO and pack their payload through buildContent, which puts the encoded action code
 * first and joins the non-null parts with EVENT_ACTION_SEPARATOR. Koin and error events store
 * their text unchanged. Each build call uses up one order id, so ids follow call order.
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

class RawEventFactory(private val orderIdManager: OrderIdManager) {

    fun buildKoinEvent(level: EventLevel, msg: String, threadName: String) = RaEv(
        date = KMPTools.getInstantDate(),
        type = EventType.KOIN,
        level = level,
        threadName = threadName,
        content = msg,
        orderId = orderIdManager.getNewOrderId()
    )

    fun buildProperties(properties: Map<String, String>, threadName: String) = RaEv(
        date = KMPTools.getInstantDate(),
        type = EventType.SDK,
        level = EventLevel.INFO,
        threadName = threadName,
        content = buildContent(EventAction.SDK_PROPERTIES, properties.toString()),
        orderId = orderIdManager.getNewOrderId()
    )

    fun buildLog(message: String, threadName: String) = RaEv(
        date = KMPTools.getInstantDate(),
        type = EventType.SDK,
        level = EventLevel.INFO,
        threadName = threadName,
        content = buildContent(EventAction.SDK_LOG, message),
        orderId = orderIdManager.getNewOrderId()
    )

    /**
     * Name and description share one content part, split by a newline, and the thread name is left
     * empty.
     */
    fun buildIssue(issueName: String, description: String) = RaEv(
        date = KMPTools.getInstantDate(),
        type = EventType.SDK,
        level = EventLevel.INFO,
        threadName = "",
        content = buildContent(EventAction.SDK_ISSUE, "$issueName\n$description"),
        orderId = orderIdManager.getNewOrderId()
    )

    /**
     * A null stackTrace is dropped from the content rather than left as an empty slot, so the time
     * directly follows the tag; a present trace is Base64-encoded from its UTF-8 bytes, so its
     * line breaks never reach the joined content.
     */
    fun buildTrace(tag: String, threadName: String, stackTrace: String? = null, timeInMillis: Double) =
        RaEv(
            date = KMPTools.getInstantDate(),
            type = EventType.SDK,
            level = EventLevel.INFO,
            threadName = threadName,
            content = buildContent(
                EventAction.SDK_TRACE,
                tag,
                stackTrace?.encodeToByteArray()?.let { Base64.encode(it) },
                timeInMillis.toString()
            ),
            orderId = orderIdManager.getNewOrderId()
        )

    fun buildAndroidEvent(action: EventAction, name: String) = RaEv(
        date = KMPTools.getInstantDate(),
        type = EventType.ANDROID,
        level = EventLevel.INFO,
        threadName = "main",
        content = buildContent(action, name),
        orderId = orderIdManager.getNewOrderId()
    )

    fun buildError(threadName: String, content: String) = RaEv(
        date = KMPTools.getInstantDate(),
        type = EventType.ERROR,
        level = EventLevel.ERROR,
        threadName = threadName,
        content = content,
        orderId = orderIdManager.getNewOrderId()
    )

    /**
     * Arguments are positional in RaEv order, and the content is only the encoded action code.
     */
    fun buildPingEvent() = RaEv(
        date = KMPTools.getInstantDate(),
        EventType.SDK,
        EventLevel.NONE,
        "",
        encodingChar(EventAction.SDK_PING),
        orderIdManager.getNewOrderId()
    )

    // Action code first, then the non-null parts, joined by the action separator
    private fun buildContent(action: EventAction, vararg content: String?): String {
        val args = mutableListOf<String?>(encodingChar(action)).apply { addAll(content) }
        // For example, SDK_LOG with message "hi" gives the action code, the separator, then "hi".
        return args.filterNotNull().joinToString(EVENT_ACTION_SEPARATOR)
    }

}
