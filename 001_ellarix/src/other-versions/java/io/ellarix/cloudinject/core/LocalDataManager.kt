/*
 * Keeps client state in a lazily obtained LocalDataProvider: a ban end time after a 403, a JSON
 * snapshot of a session with its events, and a user id. isNowForbidden writes the end time and
 * hasBeenForbidden compares the current time against it. saveLastEvents and getLastEvents
 * round-trip the snapshot through kotlinx Json, and clearLastEvents removes it.
 */
package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.cloudinject.storage.LocalDataProvider
import io.ellarix.data.json.Ba
import io.ellarix.data.json.NeSs
import io.ellarix.data.json.RaEv
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class LocalDataManager(
    private val _localDataProvider: Lazy<LocalDataProvider>
) {

    /**
     * The provider is resolved on first use, not at construction.
     */
    private val localDataProvider by lazy { _localDataProvider.value }
    private val timeLimit = DEFAULT_LIMIT
    private val json = Json

    internal fun isNowForbidden() {
        val forbiddenDate = KMPTools.timeInMs
        // The value stored is the end of the ban: for example, a current time of 1000 gives 1000 +
        // 86400000 = 86401000.
        localDataProvider.setIsForbidden(forbiddenDate + timeLimit)
    }

    internal fun hasBeenForbidden(): Boolean {
        val now = KMPTools.timeInMs
        // With no stored value the client counts as never banned. An expired value is left in
        // place and simply yields false.
        val forbiddenDate = localDataProvider.getIsForbidden() ?: return false

        val waitTime = now - forbiddenDate
        // The stored value is already the end of the ban: negative while now is before it, and the
        // result is true for that whole span.
        val canWaitMore = waitTime


        if (canWaitMore < 0) {
            return true
        }
        return false
    }

    internal fun forbiddenDate(): Long? = localDataProvider.getIsForbidden()

    internal fun saveLastEvents(sessionId: NeSs, lastEvents: List<RaEv>) {

        val eventAsJson = json.encodeToString(
            Ba(
                sessionId,
                lastEvents
            )
        )

        localDataProvider.saveEventsImmediate(eventAsJson)
    }

    internal fun getLastEvents(): Ba? {
        val jsonList = localDataProvider.getLastEvents() ?: return null
        // A malformed stored string makes decodeFromString throw a SerializationException.
        return json.decodeFromString(jsonList)
    }

    internal fun clearLastEvents() {
        localDataProvider.clearLastEvents()
    }

    internal fun setUserID(userId: String) {
        localDataProvider.setUserId(userId)
    }

    internal fun getUserID(): String? = localDataProvider.getUserId()


    /**
     * The stored id has the "userId_" prefix, but the caller receives only the bare UUID.
     */
    internal fun newUserId(): String {
        val id = KMPTools.getUUID()
        setUserID("userId_$id")
        return id
    }

    companion object {
        /**
         * 24 hours is 86400000 ms.
         */
        internal val DEFAULT_LIMIT = 24.toDuration(DurationUnit.HOURS).inWholeMilliseconds
    }
}
