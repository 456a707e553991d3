package io.ellarix.cloudinject.android.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.ellarix.cloudinject.storage.LocalDataProvider

/**
 * App local data provider mechanism
 *
 * @param _context lazily provided Android context
 */
internal class SharedPrefsDataProvider(private val _context: Lazy<Context>) : LocalDataProvider {

    /**
     * Holding the context lazily means no Context is resolved until preferences are first touched.
     */
    private val context: Context by lazy {
        _context.value
    }

    companion object {
        const val SHARED_PREFS_NAME = "CloudInjectPrefs"
    }

    private val sharedPrefs: SharedPreferences
            by lazy {
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            }

    /**
     * Set the forbidden date
     *
     * @param forbiddenDate
     */
    fun setIsForbidden(forbiddenDate: Long) {
        sharedPrefs.edit()?.putLong(LocalDataKey.IS_FORBIDDEN.name, forbiddenDate)?.apply()
    }

    /**
     * Save [eventAsJson] data in prefs
     *
     * @param eventAsJson
     */
    @SuppressLint("ApplySharedPref")
    fun saveEventsImmediate(eventAsJson: String) {
        // The events are written with commit rather than apply, so they are on disk before this
        // returns.
        sharedPrefs.edit()?.putString(LocalDataKey.LAST_EVENTS.name, eventAsJson)?.commit()
    }

    /**
     * Get JSON events data
     *
     * @return stored events JSON, or null if none
     */
    fun getLastEvents(): String? =
        sharedPrefs.getString(LocalDataKey.LAST_EVENTS.name, null)

    /**
     * Clear last Event here
     *
     */
    fun clearLastEvents() {
        sharedPrefs.edit()?.remove(LocalDataKey.LAST_EVENTS.name)?.apply()
    }

    /**
     * Get forbidden state
     *
     * @return stored forbidden date, or null if not set
     */
    fun getIsForbidden(): Long? {
        // -1 marks "not set", so a forbidden date actually stored as -1 also reads back as null.
        return sharedPrefs.getLong(LocalDataKey.IS_FORBIDDEN.name, -1L).let {
            if (it == -1L) null else it
        }
    }

    /**
     * Set User id in Shared Prefs
     *
     * @param userId
     */
    @SuppressLint("ApplySharedPref")
    fun setUserId(userId: String) {
        // The user id is written with commit, so the id is persisted before the call returns.
        sharedPrefs.edit()?.putString(LocalDataKey.USER_ID.name, userId)?.commit()
    }

    /**
     * Get User Id from Local Shared Prefs
     *
     * @return stored user id, or null if none
     */
    fun getUserId(): String? = sharedPrefs.getString(LocalDataKey.USER_ID.name, null)

}
