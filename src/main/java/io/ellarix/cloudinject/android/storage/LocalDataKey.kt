package io.ellarix.cloudinject.android.storage

/**
 * Keys for finding data inside Local Shared Prefs
 *
 */
internal enum class LocalDataKey {
    /**
     * Each key's name is the preference key, so renaming an entry hides previously stored values.
     */
    IS_FORBIDDEN, LAST_EVENTS, USER_ID
}
