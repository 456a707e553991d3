/*
 * Stores client state through a lazily resolved LocalDataProvider: a 403 lockout kept as its end
 * time, the last session's events as JSON, and the user id. isNowForbidden sets the end time to
 * now plus DEFAULT_LIMIT, and hasBeenForbidden compares the current time against it.
 * saveLastEvents and getLastEvents round-trip a Ba of session and events through
 * kotlinx.serialization Json.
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
     * Defers resolving the provider until the first storage call.
     */
    private val localDataProvider by lazy { _localDataProvider.value }
    private val timeLimit = DEFAULT_LIMIT
    private val json = Json

    internal fun isNowForbidden() {
        val forbiddenDate = KMPTools.getTimeInMs()
        // Stores the end of the lockout, not its start: at 1,000 ms it stores 86,401,000.
        localDataProvider.setIsForbidden(forbiddenDate + timeLimit)
    }

    internal fun hasBeenForbidden(): Boolean {
        // Example: with 86,401,000 stored and now at 5,000, the difference is negative, so this
        // returns true; once now reaches 86,401,000 it returns false.
        val from = KMPTools.getTimeInMs()
        // No stored value means not forbidden; a stored value is already the end of the lockout.
        return localDataProvider.getIsForbidden()?.let { forbiddenDate ->
            from - forbiddenDate < 0
        } ?: false
    }

    internal fun forbiddenDate(): Long? {
        return localDataProvider.getIsForbidden()
    }

    internal fun saveLastEvents(sessionId: NeSs, lastEvents: List<RaEv>) {
        val value = Ba(sessionId, lastEvents)
        val eventAsJson: String = json.encodeToString(value)
        localDataProvider.saveEventsImmediate(eventAsJson)
    }

    internal fun getLastEvents(): Ba? {
        // Returns null when nothing is stored; text that is not valid JSON for Ba makes
        // decodeFromString throw.
        return localDataProvider.getLastEvents()?.let { json.decodeFromString<Ba?>(it) }
    }

    internal fun clearLastEvents() {
        localDataProvider.clearLastEvents()
    }

    internal fun setUserID(userId: String) {
        localDataProvider.setUserId(userId)
    }

    internal fun getUserID(): String? {
        return localDataProvider.getUserId()
    }

    internal fun newUserId(): String {
        val id = KMPTools.getUUID()
        setUserID("userId_$id")
        return id
    }

    companion object {
        /**
         * 24 hours is 86,400,000 ms.
         */
        internal val DEFAULT_LIMIT = 24.toDuration(DurationUnit.HOURS).inWholeMilliseconds
    }
}
