/*
 * Returns an action's encoding string, throwing IllegalStateException for actions without one.
 */
package io.ellarix.data.event

val EVENT_ACTION_SEPARATOR = ":"

fun EventAction.encodingChar(): String {
    return _encodingChar ?: throw IllegalStateException("No encoding for " + this)
}
