package io.ellarix.cloudinject.multiplatform

/**
 * Version code used when the version name is not a plain number.
 */
const val DEFAULT_VERSION = 1L
