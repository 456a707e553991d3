package io.ellarix.cloudinject.config

import io.ellarix.cloudinject.data.AppInfo
import io.ellarix.data.json.NeSs
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Internal configuration for the application
 */
internal data class InternalConfig(
    var useDebugLogs: Boolean = false,
    var useSSLVerification: Boolean = true,
    var session: NeSs? = null,
    var app: AppInfo? = null,
    var sessionId: String? = null,
    var environment: Environment? = null,
    var refreshRate: Long? = null,
    var isSessionActive: Boolean? = null
) {

    fun updateConnectionStatus(status: HttpStatusCode) {
        isSessionActive = status.isSuccess()
    }

}
