/*
 * Builds an AppSession for the JVM from the given key and version, the OS name and version system
 * properties and the local host name, with an empty device id.
 */
package io.ellarix.cloudinject.multiplatform

import io.ellarix.cloudinject.data.AppSession
import java.net.InetAddress

internal object DeviceTools {

    fun getAppSession(appKey: String, versionName: String): AppSession {
        return AppSession(
            apiKey = appKey,
            version = versionName,
            versionCode = versionName.toLongOrNull() ?: DEFAULT_VERSION,
            platform = System.getProperty("os.name"),
            osVersion = System.getProperty("os.version"),
            hostname = InetAddress.getLocalHost().hostName,
            deviceId = ""
        )
    }
}
