/*
 * Declares local storage for a forbidden timestamp, a JSON string of recent events and a tracked
 * user id.
 */
package io.ellarix.cloudinject.storage

interface LocalDataProvider {

    // Session - Forbidden
    fun getIsForbidden(): Long?
    fun setIsForbidden(forbiddenDate: Long)

    // Events
    fun saveEventsImmediate(eventAsJson: String)
    fun getLastEvents(): String?
    fun clearLastEvents()

    // Track user id
    fun setUserId(userId: String);
    fun getUserId(): String?
}
