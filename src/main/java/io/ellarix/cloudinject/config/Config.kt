package io.ellarix.cloudinject.config

/**
 * Options an app may set in CloudInjectCoreSDK.onConfig.
 */
interface Config {
    var useDebugLogs: Boolean
    var useSSLVerification: Boolean
    /**
     * Null means no local rate was set; the server's rate is then used.
     */
    var refreshRate: Long?
}
