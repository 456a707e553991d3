/*
 * Prints each level to standard output, prefixed with a fixed tag and the level name; errors print
 * only the message, never the exception.
 */
package io.ellarix.cloudinject.logger

/**
 * Display log on console
 *
 */
class DefaultLogger : Logger {

    private val tag = "[Cloud-Inject]"

    override fun d(msg: String) {
        println("${tag} - debug - $msg")
    }

    override fun i(msg: String) {
        println("${tag} - info - $msg")
    }

    override fun w(msg: String) {
        println("${tag} - warning - $msg")
    }

    override fun e(msg: String, exception: Throwable?) {
        println("${tag} - error - $msg")
    }
}
