/*
 * Pairs an app key with an SDK version string; equality compares both.
 */
package io.ellarix.cloudinject.data

data class AppInfo(val appKey: String, val sdkVersion: String)
