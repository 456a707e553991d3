/*
 * Builds the app session description from the running Android device's build info.
 */
package io.ellarix.cloudinject.multiplatform

import android.os.Build
import io.ellarix.cloudinject.data.AppSession

const val DEFAULT_VERSION = 1L

object DeviceTools {

  fun getAppSession(appKey: String, versionName: String): AppSession {
    val osVersion: String = Build.VERSION.RELEASE
    val deviceName: String = Build.MODEL
    val deviceMan: String = Build.MANUFACTURER

    // The version code is not taken from the caller but fixed to DEFAULT_VERSION. The OS name is
    // always "ANDROID".
    return AppSession(
      appKey = appKey,
      versionName = versionName,
      versionCode = DEFAULT_VERSION,
      deviceOs = "ANDROID",
      deviceOsVersion = osVersion,
      deviceName = deviceName,
      deviceMan = deviceMan
    )
  }
}
