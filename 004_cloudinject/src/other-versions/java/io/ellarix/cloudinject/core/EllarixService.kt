/*
 * Runs the client's lifecycle against the remote service and passes app events into the
 * CoreScheduler queue. connect runs as a scheduler task. It first checks for a stored 403 lockout,
 * then connects and records the status in InternalConfig. On success it starts the scheduler with
 * a refresh rate and replays events saved by an earlier session; on failure it closes the
 * scheduler. The event methods pass what RawEventFactory builds to core.enqueueEvent. saveOnError
 * instead writes the pending queue plus an error event straight to LocalDataManager, and
 * sendLastSavedEvents reads that data back after the next successful connect.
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

/**
 * Ellarix Client
 */
internal class EllarixService(
    private val logger: InternalLogger,
    private val core: CoreScheduler,
    private val client: EllarixClient,
    private val localDataManager: LocalDataManager,
    private val eventFactory: RawEventFactory,
    val config: InternalConfig,
) {

    // region Client

    fun connect() {
        core.launchTask {

            // If an earlier 403 left a lockout that has not ended yet, the scheduler is closed
            // without any network call.
            if (localDataManager.hasBeenForbidden()) {
                logger.w("[403]: Client needs to wait until ${localDataManager.forbiddenDate()}")
                core.close()
                return@launchTask
            }

            val (status, appConfig) = client.connect()
            // The status is recorded before the branch, so config reflects failures as well as
            // successes.
            config.updateConnectionStatus(status)

            // A success code with a null app config still goes down the failure path.
            if (status.isSuccess() && appConfig != null) {
                onConnected(appConfig)
            } else {
                onConnectionFailed(status)
            }
        }
    }

    fun checkForKoinLogger() {
        core.launchTask {
            logger.d("Checking Koin Logger ...")
            // Polls every 10 ms until a default Koin context exists, because the wrapper needs a
            // started Koin instance.
            while ((KoinPlatformTools.defaultContext().getOrNull()) == null) {
                delay(10)
            }

            KoinPlatformTools.defaultContext().getOrNull()?.let { koin ->
                if (koin.logger !is EllarixKoinLogger) {
                    logger.w("Installing Analytics Koin Logger. Use 'analyticsLogger()' in your Koin configuration to avoid this message.")
                    koin.setupLogger(
                        EllarixKoinLogger(
                            delegate = koin.logger,
                            ellarixClient = this@EllarixService
                        )
                    )
                }
            }
        }
    }

    private fun onConnectionFailed(status: HttpStatusCode) {
        // Only a 403 stores a lockout; any other failure code just closes the scheduler, so a
        // later connect may try again.
        if (status == HttpStatusCode.Forbidden) {
            localDataManager.isNowForbidden()
        }
        logger.w("Couldn't connect - Shutdown client ...")
        core.close()
    }

    private suspend fun onConnected(appConfig: ApCo) {
        val newRefreshTime = getRefreshRate(appConfig)
        logger.d("refresh_rate=$newRefreshTime")
        config.setRefreshRate(newRefreshTime)
        logger.i("Client[sessionId='${config.sessionId}'] is connected!")
        core.start(newRefreshTime)
        // Saved events are replayed only after the scheduler has started with the new rate.
        sendLastSavedEvents()
    }

    private suspend fun sendLastSavedEvents() {
        val ba = localDataManager.getLastEvents() ?: return

        val (lastSession, lastEvents) = ba
        logger.w("Send previous data for ${lastSession.id}")
        // Try to connect to SessionId

        val (status, _) = client.connect(lastSession)
        if (!status.isSuccess())
            return

        val id = lastSession.id
        val (sendStatus, _) = client.sendEvents(lastEvents, id)
        // Saved events are cleared only when the send succeeds, so a failed replay leaves them
        // stored for the next successful connect.
        if (sendStatus.isSuccess()) {
            localDataManager.clearLastEvents()
        }
    }

    /**
     * Example: remote rate 30, forceRefresh false and a stored rate of 60 gives 60; with no stored
     * rate, or with forceRefresh true, it gives 30.
     */
    private fun getRefreshRate(appConfig: ApCo): Long {
        val remoteRefreshRate = appConfig.refreshRate
        return if (appConfig.forceRefresh) {
            remoteRefreshRate
        } else {
            config.getRefreshRate() ?: remoteRefreshRate
        }
    }

    internal fun sendKoinEvent(level: EventLevel, msg: String, threadName: String) {
        core.enqueueEvent(eventFactory.buildKoinEvent(level, msg, threadName))
    }

    internal fun sendProperties(properties: Map<String, String>, threadName: String) {
        core.enqueueEvent(eventFactory.buildProperties(properties, threadName))
    }

    internal fun saveUserId(userId: String) {
        core.launchTask {
            logger.d("userId: $userId")
            localDataManager.setUserID(userId)
        }
    }

    // endregion

    // region Custom Events

    internal fun sendLog(message: String, threadName: String) {
        logger.d(message)
        core.enqueueEvent(eventFactory.buildLog(message, threadName))
    }

    internal fun createIssue(issueName: String, description: String = "") {
        logger.d("- issue - '$issueName'")
        core.enqueueEvent(eventFactory.buildIssue(issueName, description))
    }

    internal fun sendTrace(
        tag: String,
        threadName: String,
        stackTrace: String? = null,
        timeInMillis: Double
    ) {
        logger.d("- trace - '$tag' - $timeInMillis ms")
        core.enqueueEvent(eventFactory.buildTrace(tag, threadName, stackTrace, timeInMillis))
    }

    // endregion

    // region Android Events

    fun sendAndroidEvent(action: EventAction, name: String) {
        core.enqueueEvent(eventFactory.buildAndroidEvent(action, name))
    }

    fun saveOnError(threadName: String, content: String) {
        logger.w("Save error details ...")
        val errorEvent = eventFactory.buildError(threadName, content)
        // The scheduler's pending events and the new error event are saved as one list, with the
        // error last.
        val lastEvents = core.getLastEvents() + errorEvent
        val currentSession = config.session
            ?: throw IllegalStateException("No session id for client in saveOnError")
        localDataManager.saveLastEvents(
            sessionId = currentSession,
            lastEvents = lastEvents
        )
    }

    // endregion
}
