/*
 * Declares event severity levels from DEBUG to ERROR, plus NONE.
 */
package io.ellarix.data.event

enum class EventLevel {
    DEBUG, INFO, WARN, ERROR, NONE
}
