/*
 * Holds the USER_ID key constant, whose value equals its name.
 */
package io.ellarix.cloudinject.data

object Properties {
    const val USER_ID = "USER_ID"
}
