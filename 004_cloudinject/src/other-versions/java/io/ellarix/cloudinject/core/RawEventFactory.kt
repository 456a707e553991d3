/*
 * Builds raw event records (RaEv). Every builder stamps the current instant and draws a fresh
 * order id from the shared OrderIdManager, one id per call. SDK and Android events pass their
 * payload through buildContent, which puts the action's encoding char in front; Koin and error
 * events keep the message as given.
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

/**
 * This core class provides utils to create Raw Event objects (=RaEv)
 */
class RawEventFactory(private val orderIdManager: OrderIdManager) {

  /**
   * Content is the message as given, with no action prefix. The level comes from the caller,
   * unlike the fixed INFO of the SDK builders.
   */
  fun buildKoinEvent(level: EventLevel, msg: String, threadName: String): RaEv {
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.KOIN,
      level = level,
      threadName = threadName,
      content = msg,
      orderId = orderIdManager.getNewOrderId()
    )
  }

  /**
   * The map is flattened with Map.toString, so {a=1, b=2} becomes the single part "{a=1, b=2}"
   * after the SDK_PROPERTIES char.
   */
  fun buildProperties(properties: Map<String, String>, threadName: String): RaEv {
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.SDK,
      level = EventLevel.INFO,
      threadName = threadName,
      content = buildContent(EventAction.SDK_PROPERTIES, properties.toString()),
      orderId = orderIdManager.getNewOrderId()
    )
  }

  /**
   * @param message is added in the [buildContent]
   */
  fun buildLog(message : String, threadName : String): RaEv {

    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.SDK,
      level = EventLevel.INFO,
      threadName = threadName,
      content = buildContent(EventAction.SDK_LOG, message),
      orderId = orderIdManager.getNewOrderId()
    )
  }

  fun buildIssue(
    issueName : String,
    description: String
  ): RaEv {
    // Name and description form one content part, split by a newline rather than by the event
    // separator. The thread name is left empty.
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.SDK,
      level = EventLevel.INFO,
      threadName = "",
      content = buildContent(EventAction.SDK_ISSUE, "$issueName\n$description"),
      orderId = orderIdManager.getNewOrderId()
    )
  }

  /**
   * Set the [buildContent] String as 'tag base64Stacktrace time'
   */
  @OptIn(ExperimentalEncodingApi::class)
  fun buildTrace(
    tag : String,
    threadName: String,
    stackTrace: String? = null,
    timeInMillis: Double
  ): RaEv {
    // A null stack trace is dropped by buildContent, leaving three parts (char, tag, time) instead
    // of four. A present one is Base64-encoded from its UTF-8 bytes. The time uses
    // Double.toString, so 12.0 ms is written as "12.0".
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.SDK,
      level = EventLevel.INFO,
      threadName = threadName,
      content = buildContent(
        EventAction.SDK_TRACE,
        tag,
        stackTrace?.let { Base64.encode(it.encodeToByteArray()) },
        timeInMillis.toString()
      ),
      orderId = orderIdManager.getNewOrderId()
    )
  }

  /**
   * @param name is added to [buildContent]
   */
  fun buildAndroidEvent(action: EventAction, name: String): RaEv {
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.ANDROID,
      level = EventLevel.INFO,
      threadName = "main",
      content = buildContent(action, name),
      orderId = orderIdManager.getNewOrderId()
    )
  }

  fun buildError(threadName: String, content: String): RaEv {
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.ERROR,
      level = EventLevel.ERROR,
      threadName = threadName,
      content = content,
      orderId = orderIdManager.getNewOrderId()
    )
  }

  fun buildPingEvent(): RaEv {
    return RaEv(
      date = KMPTools.getInstantDate(),
      type = EventType.SDK,
      level = EventLevel.NONE,
      threadName = "",
      content = EventAction.SDK_PING.encodingChar(),
      orderId = orderIdManager.getNewOrderId()
    )
  }

  /**
   * Nulls are removed after the action char is put in front, so empty strings still yield a part.
   * With no content, the result is the bare char.
   */
  internal fun buildContent(action: EventAction, vararg content: String?): String {
    return listOf(action.encodingChar()).plus(content).filterNotNull()
      .joinToString(EVENT_ACTION_SEPARATOR)
  }

}
