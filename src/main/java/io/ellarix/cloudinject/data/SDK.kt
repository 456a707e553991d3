/*
 * Provides the SDK version string used in session and app info.
 */
package io.ellarix.cloudinject.data

public object SDK {
    val version: String = "0.12.0"
}
