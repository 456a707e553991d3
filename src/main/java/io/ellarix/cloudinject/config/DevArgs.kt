package io.ellarix.cloudinject.config

/**
 * Development Arguments for the application
 */
enum class DevArgs {
    /**
     * Enum valueOf is case-sensitive, so name lookups must use these exact lowercase spellings.
     */
    l,
    s,
    p,
    r,
    ls,
    dsv
}
