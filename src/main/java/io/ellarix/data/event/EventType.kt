/*
 * Lists the four categories an event can belong to.
 */
package io.ellarix.data.event

enum class EventType {
    KOIN,
    ANDROID,
    ERROR,
    SDK
}
