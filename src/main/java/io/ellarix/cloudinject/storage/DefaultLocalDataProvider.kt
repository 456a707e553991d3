/*
 * Implements LocalDataProvider as a no-op: setters discard their input and getters return null, so
 * nothing persists between calls.
 */
package io.ellarix.cloudinject.storage

/**
 * Data provider that stores nothing.
 */
class DefaultLocalDataProvider : LocalDataProvider {
    override fun getIsForbidden(): Long? = null

    override fun setIsForbidden(forbiddenDate: Long) {
    }

    override fun saveEventsImmediate(eventAsJson: String) {
    }

    /**
     * Null even right after saveEventsImmediate.
     */
    override fun getLastEvents(): String? = null

    override fun clearLastEvents() {
    }

    override fun setUserId(userId: String) {
    }

    override fun getUserId(): String? = null
}
