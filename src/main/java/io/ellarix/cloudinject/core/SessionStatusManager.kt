/*
 * Keeps a three-way session state derived from the last recorded HTTP status, which the query
 * methods read, plus the latest refresh rate.
 */
package io.ellarix.cloudinject.core

import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class SessionStatusManager {

    /** Returns the last refresh rate set via [updateRefreshRate] */
    internal var refreshRate: Long? = null
        private set

    /**
     * Null means waiting, true means active, false means closed.
     */
    private var isSessionActive: Boolean? = null

    fun updateRefreshRate(currentRefreshRate: Long) {
        refreshRate = currentRefreshRate
    }

    fun updateConnectionStatus(sessionStatus: HttpStatusCode) {
        // Only 2xx codes count as success, so a 404 or 500 marks the session closed.
        isSessionActive = sessionStatus.isSuccess()
    }

    fun isSessionActive(): Boolean = isSessionActive ?: false

    fun isSessionWaiting(): Boolean = isSessionActive == null

    fun isSessionActiveOrWaiting(): Boolean = isSessionWaiting() || isSessionActive()

    fun isSessionClosed(): Boolean = isSessionActive == false

}
