/*
 * Serializable record of one event; if thread or order is absent, decoding uses empty text or
 * zero.
 */
package io.ellarix.data.json

import io.ellarix.data.event.EventLevel
import io.ellarix.data.event.EventType
import kotlinx.serialization.Serializable

@Serializable
data class RaEv(
    val date: String,
    val type: EventType,
    val level: EventLevel,
    val thread: String = "",
    val content: String,
    val order: Long = 0L,
)
