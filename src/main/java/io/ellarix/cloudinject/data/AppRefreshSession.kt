/*
 * Extends an app session with a refresh interval. The companion copies every field of an existing
 * AppSession into the new instance, and AppSession.toSessionInfo reads the interval back when it
 * sees this type.
 */
package io.ellarix.cloudinject.data

class AppRefreshSession(
    appKey: String,
    versionName: String,
    versionCode: Long,
    deviceOs: String,
    deviceOsVersion: String,
    deviceName: String,
    deviceMan: String,
    val refreshInterval: Long,
) : AppSession(appKey, versionName, versionCode, deviceOs, deviceOsVersion, deviceName, deviceMan) {


    companion object {
        /**
         * Takes only the base fields, so any refresh interval on an AppRefreshSession argument is
         * replaced.
         */
        fun appRefreshSession(
            appSession: AppSession,
            refreshInterval: Long,
        ): AppRefreshSession =
            AppRefreshSession(
                appSession.appKey,
                appSession.versionName,
                appSession.versionCode,
                appSession.deviceOs,
                appSession.deviceOsVersion,
                appSession.deviceName,
                appSession.deviceMan,
                refreshInterval
            )
    }
}
