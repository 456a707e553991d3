/*
 * Keeps client state that must survive restarts in a LocalDataProvider: the end time of a
 * forbidden period, events saved for a later session as JSON, and the user id. The provider is
 * resolved only on first use, through the Lazy passed in. isNowForbidden writes the current time
 * plus DEFAULT_LIMIT, and hasBeenForbidden compares the current time against that stored end.
 */
package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.cloudinject.storage.LocalDataProvider
import io.ellarix.data.json.Ba
import io.ellarix.data.json.NeSs
import io.ellarix.data.json.RaEv
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class LocalDataManager(
    private val _localDataProvider: Lazy<LocalDataProvider>,
) {
    private val localDataProvider: LocalDataProvider by lazy { _localDataProvider.value }

    private val timeLimit = DEFAULT_LIMIT
    private val json = Json

    internal fun isNowForbidden() {
        val forbiddenDate = KMPTools.getTimeInMs()
        // Example: at a current time of 1,000 ms this stores 86,401,000, because DEFAULT_LIMIT is
        // 24 hours, or 86,400,000 ms.
        localDataProvider.setIsForbidden(forbiddenDate + timeLimit)
    }

    internal fun hasBeenForbidden(): Boolean {
        val from = KMPTools.getTimeInMs()
        val forbiddenUntil = localDataProvider.getIsForbidden()
        // the stored value is already the end of the forbidden period
        return forbiddenUntil?.let { timeStamp ->
            val delta = from - timeStamp
            // A negative delta means the end is still ahead: an end of 5,000 and a current time of
            // 4,000 give -1,000, so the result is true. With no stored value the result is false.
            delta < 0
        } ?: false
    }

    internal fun forbiddenDate(): Long? {
        return localDataProvider.getIsForbidden()
    }

    internal fun saveLastEvents(session: NeSs, lastEvents: List<RaEv>) {
        val eventAsJson = json.encodeToString(
            Ba.serializer(),
            Ba(session, lastEvents)
        )
        // The session and its events are encoded together as one Ba value, so getLastEvents can
        // restore both.
        localDataProvider.saveEventsImmediate(eventAsJson)
    }

    companion object {
        internal val DEFAULT_LIMIT = 24.hours.inWholeMilliseconds
    }

    internal fun getLastEvents(): Ba? {
        val jsonList = localDataProvider.getLastEvents() ?: return null
        // The nullable serializer makes stored JSON null decode to null instead of failing;
        // malformed JSON still throws from decodeFromString.
        return json.decodeFromString(
            Ba.serializer().nullable,
            jsonList
        )
    }

    internal fun clearLastEvents() {
        localDataProvider.clearLastEvents()
    }

    internal fun setUserID(userId: String) {
        localDataProvider.setUserId(userId)
    }

    internal fun getUserID(): String? = localDataProvider.getUserId()

    internal fun newUserId(): String {
        val id = KMPTools.getUUID()
        setUserID("userId_$id")
        return id
    }
}
