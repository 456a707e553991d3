/*
 * Holds mutable runtime settings such as session, app info and environment, and implements
 * Config's debug, SSL and refresh-rate settings.
 */
package io.ellarix.cloudinject.config

import io.ellarix.cloudinject.data.AppInfo
import io.ellarix.data.json.NeSs
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Internal configuration for the application
 */
data class InternalConfig(
    override var useDebugLogs: Boolean = false,
    override var useSSLVerification: Boolean = true,
    var session: NeSs? = null,
    var app: AppInfo? = null,
    var sessionId: String? = null,
    var environment: Environment? = null,
    override var refreshRate: Long? = null,
    var isSessionActive: Boolean? = null
) : Config {

    /**
     * A 2xx status sets true and any other status, such as 401, sets false; until the first call
     * the value stays null.
     */
    fun updateConnectionStatus(status: HttpStatusCode) {
        isSessionActive = status.isSuccess()
    }

}
