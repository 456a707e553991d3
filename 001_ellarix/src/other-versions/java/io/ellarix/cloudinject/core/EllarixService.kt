/*
 * Runs a client's connection lifecycle and turns SDK calls into queued events. connect runs as a
 * scheduler task: while a stored ban is still active it closes the scheduler, otherwise it
 * connects and records the status. On success with a config it sets the refresh rate, starts the
 * scheduler and resends any events left from a previous session. On failure a 403 starts a ban
 * window and the scheduler is closed. The event methods build events through eventFactory and
 * enqueue them on core, and saveOnError writes core's recent events plus an error event to local
 * storage.
 */
package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.analytics.koin.EllarixKoinLogger
import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.http.EllarixClient
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.data.event.EventAction
import io.ellarix.data.event.EventLevel
import io.ellarix.data.json.ApCo
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import org.koin.mp.KoinPlatformTools

internal class EllarixService(
    private val logger: InternalLogger,
    private val core: CoreScheduler,
    private val client: EllarixClient,
    private val localDataManager: LocalDataManager,
    private val eventFactory: RawEventFactory,
    private val config: InternalConfig
) {

    /**
     * When the ban is still in effect the scheduler is closed without contacting the server, so
     * nothing is sent until the stored end time passes.
     */
    fun connect() = core.launchTask {
        if (localDataManager.hasBeenForbidden()) {
            logger.w("[403]: Client needs to wait until ${localDataManager.forbiddenDate()}")
            core.close()
            return@launchTask
        }

        // The config can be null, so the success path needs both a success status and a non-null
        // config, and any other pair goes to the failure path.
        val (status, config) = client.connect()
        // The status is stored before the branch, so failed attempts are recorded as well.
        this.config.updateConnectionStatus(status)

        if (status.isSuccess() && config != null) {
            onConnected(config)
        } else {
            onConnectionFailed(status)
        }
    }

    fun checkForKoinLogger() = core.launchTask {
        logger.d("Checking Koin Logger ...")
        // wait until Koin has been started
        while (KoinPlatformTools.defaultContext().getOrNull() == null) {
            // This polls every 10 ms with no upper bound, so the task stays suspended for as long
            // as no default Koin context exists.
            delay(10)
        }

        KoinPlatformTools.defaultContext().getOrNull()?.let { koin ->
            if (koin.logger !is EllarixKoinLogger) {
                logger.w("Installing Analytics Koin Logger. Use 'analyticsLogger()' in your Koin configuration to avoid this message.")
                koin.setupLogger(EllarixKoinLogger(koin.logger, this@EllarixService))
            }
        }
    }

    /**
     * Only 403 stores a ban, so after any other failure a later connect call will try again.
     */
    private fun onConnectionFailed(status: HttpStatusCode) {
        if (status == HttpStatusCode.Forbidden) {
            localDataManager.isNowForbidden()
        }
        logger.w("Couldn't connect - Shutdown client ...")
        core.close()
    }

    private suspend fun onConnected(config: ApCo) {
        // The rate is stored in config before core.start receives it.
        val newRefreshTime = getRefreshRate(config)
        logger.d("refresh_rate=$newRefreshTime")
        this.config.refreshRate = newRefreshTime

        logger.i("Client[sessionId='${this.config.sessionId}'] is connected!")
        core.start(newRefreshTime)
        sendLastSavedEvents()
    }

    private suspend fun sendLastSavedEvents() {
        // Events from a previous session are sent only if that session reconnects, and storage is
        // cleared only after the send succeeds, so any failure keeps them for the next connect.
        val (lastSession, lastEvents) = localDataManager.getLastEvents() ?: return
        logger.w("Send previous data for ${lastSession.id}")
        val (status, _) = client.connect(lastSession)
        if (!status.isSuccess()) return
        val (sendStatus, _) = client.sendEvents(lastEvents, lastSession.id)
        if (sendStatus.isSuccess()) {
            localDataManager.clearLastEvents()
        }
    }

    /**
     * For example, with a remote rate of 60000 and a session interval of 30000, forceRefresh true
     * gives 60000 and false gives 30000. With false and no session or interval it gives 60000.
     */
    private fun getRefreshRate(appConfig: ApCo): Long {
        val remoteRefreshRate = appConfig.refreshRate
        return if (appConfig.forceRefresh) {
            remoteRefreshRate
        } else {
            config.session?.refreshInterval ?: remoteRefreshRate
        }
    }

    internal fun sendKoinEvent(
        level: EventLevel,
        msg: String, threadName: String
    ) {
        core.enqueueEvent(
            eventFactory.buildKoinEvent(level, msg, threadName)
        )
    }

    internal fun sendProperties(properties: Map<String, String>, threadName: String) {
        core.enqueueEvent(
            eventFactory.buildProperties(properties, threadName)
        )
    }

    internal fun saveUserId(userId: String) = core.launchTask {
        logger.d("userId: $userId")
        localDataManager.setUserID(userId)
    }

    internal fun sendLog(message: String, threadName: String) {
        logger.d(message)
        core.enqueueEvent(
            eventFactory.buildLog(message, threadName)
        )
    }

    internal fun createIssue(issueName: String, description: String = "") {
        logger.d("- issue - '$issueName'")
        core.enqueueEvent(
            eventFactory.buildIssue(
                issueName = issueName,
                description = description
            )
        )
    }

    internal fun sendTrace(
        tag: String,
        threadName: String,
        stackTrace: String? = null,
        timeInMillis: Double
    ) {
        logger.d("- trace - '$tag' - $timeInMillis ms")
        core.enqueueEvent(
            eventFactory.buildTrace(tag, threadName, stackTrace, timeInMillis)
        )
    }

    fun sendAndroidEvent(action: EventAction, name: String) {
        core.enqueueEvent(
            eventFactory.buildAndroidEvent(action, name)
        )
    }

    /**
     * This runs on the calling thread rather than as a scheduler task, and the error event is
     * appended after core's recent events.
     */
    fun saveOnError(threadName: String, content: String) {
        logger.w("Save error details ...")
        val errorEvent = eventFactory.buildError(threadName, content)
        val lastEvents = core.getLastEvents() + errorEvent
        // Without a session, error throws IllegalStateException and nothing is saved.
        val session = config.session ?: error("No session id for client in saveOnError")
        localDataManager.saveLastEvents(session, lastEvents)
    }
}
