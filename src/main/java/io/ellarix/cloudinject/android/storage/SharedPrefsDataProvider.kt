/*
 * Persists SDK state in a private SharedPreferences file: a forbidden timestamp, the last events
 * as a JSON string, and a user id, each stored under a LocalDataKey name. Neither the Context nor
 * the preferences are touched until the first read or write. That first access opens the file
 * once, and it is reused after that.
 */
package io.ellarix.cloudinject.android.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.ellarix.cloudinject.storage.LocalDataProvider

class SharedPrefsDataProvider(
    private val _context: Lazy<Context>
) : LocalDataProvider {
    private val context by lazy { _context.value }

    companion object {
        const val SHARED_PREFS_NAME = "CloudInjectPrefs"
    }

    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun setIsForbidden(forbiddenDate: Long) {
        sharedPrefs.edit().putLong(LocalDataKey.IS_FORBIDDEN.name, forbiddenDate).apply()
    }

    // use commit() here because apply() is asynchronous, and therefore can result in loss of data if the app is shut down before the flush is made.
    @SuppressLint("ApplySharedPref")
    override fun saveEventsImmediate(eventAsJson: String) {
        sharedPrefs.edit().putString(LocalDataKey.LAST_EVENTS.name, eventAsJson).commit()
    }

    override fun getLastEvents(): String? {
        return sharedPrefs.getString(LocalDataKey.LAST_EVENTS.name, null)
    }

    override fun clearLastEvents() {
        sharedPrefs.edit().remove(LocalDataKey.LAST_EVENTS.name).apply()
    }

    override fun getIsForbidden(): Long? {
        // A value of -1 marks an absent key, so a stored forbidden date of exactly -1 also reads
        // back as null.
        val value = sharedPrefs.getLong(LocalDataKey.IS_FORBIDDEN.name, -1L)
        if (value == -1L) {
            return null
        } else {
            return value
        }
    }

    /**
     * commit writes synchronously, so the user id is on disk before this returns, unlike
     * setIsForbidden and clearLastEvents, which use apply.
     */
    @SuppressLint("ApplySharedPref")
    override fun setUserId(userId: String) {
        sharedPrefs.edit().putString(LocalDataKey.USER_ID.name, userId).commit()
    }

    override fun getUserId(): String? {
        return sharedPrefs.getString(LocalDataKey.USER_ID.name, null)
    }
}
