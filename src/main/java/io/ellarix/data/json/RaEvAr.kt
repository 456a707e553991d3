/*
 * Serializable batch of events with a session id, compared and hashed by the array's contents.
 */
package io.ellarix.data.json

import kotlinx.serialization.Serializable

@Serializable
data class RaEvAr(
    val array: Array<RaEv>,
    var sessionId: String = ""
) {
    // Only the event count is shown, not the events themselves
    override fun toString(): String {
        return "RawEventJsonArray(array=${array.size}, sessionId='$sessionId')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as RaEvAr

        // Arrays compare by identity with ==, so contentEquals lets separate arrays holding equal
        // events match.
        if (!array.contentEquals(other.array)) return false
        return sessionId == other.sessionId
    }

    override fun hashCode(): Int {
        // contentHashCode keeps hashing consistent with the content-based equals.
        var result = array.contentHashCode()
        result = 31 * result + sessionId.hashCode()
        return result
    }
}
