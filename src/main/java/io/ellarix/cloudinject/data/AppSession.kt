/*
 * Holds app and device identity and maps it to the NeSs session record and to AppInfo. Both
 * mappings attach the SDK version.
 */
package io.ellarix.cloudinject.data

import io.ellarix.cloudinject.CloudInjectCoreSDK
import io.ellarix.data.json.NeSs

open class AppSession(
    val appKey: String,
    val versionName: String,
    val versionCode: Long,
    val deviceOs: String,
    val deviceOsVersion: String,
    val deviceName: String,
    val deviceMan: String
) {

    fun toSessionInfo(sessionId: String): NeSs = NeSs(
        sessionId,
        deviceOs,
        deviceOsVersion,
        deviceName,
        deviceMan,
        versionName,
        versionCode,
        (this as? AppRefreshSession)?.refreshInterval ?: CloudInjectCoreSDK.DEFAULT_REFRESH_RATE,
        SDK.version
    )

    public fun toAppInfo() = AppInfo(appKey = appKey, sdkVersion = SDK.version)
}
