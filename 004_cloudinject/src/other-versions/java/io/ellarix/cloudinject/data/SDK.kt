package io.ellarix.cloudinject.data

/**
 * The [SDK] object
 *
 * @property version the SDK version name
 *
 */
object SDK {
    /**
     * Hard-coded version string, which must be updated by hand on each release.
     */
    val version : String = "0.11.1"
}
