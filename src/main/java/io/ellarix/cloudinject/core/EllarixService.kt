/*
 * Connects the client to the Ellarix backend and feeds analytics events into CoreScheduler.
 * connect() runs in a core task: it stops early while a forbidden period stored by
 * LocalDataManager is still running. Otherwise it calls EllarixClient.connect, records the status
 * in InternalConfig, and either starts the scheduler with the chosen refresh rate or closes it.
 * After a successful connect, events written earlier by saveOnError are replayed under their old
 * session. The send, log, trace and issue methods only enqueue events built by RawEventFactory in
 * CoreScheduler rather than sending them directly.
 */
package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.analytics.koin.EllarixKoinLogger
import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.http.EllarixClient
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.data.event.EventAction
import io.ellarix.data.event.EventLevel
import io.ellarix.data.json.ApCo
import io.ellarix.data.json.RaEv
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import org.koin.mp.KoinPlatformTools

class EllarixService(
    private val logger: InternalLogger,
    private val core: CoreScheduler,
    private val client: EllarixClient,
    private val localDataManager: LocalDataManager,
    private val eventFactory: RawEventFactory,
    val config: InternalConfig
) {

    /**
     * Connect to Ellarix backend
     */
    fun connect() {
        core.launchTask {
            if (localDataManager.hasBeenForbidden()) {
                logger.w("[403]: Client needs to wait until ${localDataManager.forbiddenDate()}")
                core.close()
                return@launchTask
            }
            // The status is recorded before branching, so the config also reflects failed
            // connections.
            val (status, appConfig) = client.connect()
            config.updateConnectionStatus(status)
            // A success status that comes with no app config still counts as a failure and shuts
            // the client down.
            if (status.isSuccess() && appConfig != null) {
                onConnected(appConfig)
                return@launchTask
            }
            onConnectionFailed(status)
        }
    }

    fun checkForKoinLogger() {
        core.launchTask {
            logger.d("Checking Koin Logger ...")
            // Polls every 10 ms until a global Koin context has been started, so the task does not
            // finish before then.
            while (KoinPlatformTools.defaultContext().getOrNull() == null) {
                delay(10L)
            }
            val koin = KoinPlatformTools.defaultContext().getOrNull()
            if (koin != null) {
                // Skipped when an EllarixKoinLogger is already installed; otherwise the existing
                // Koin logger and this service are passed to a new EllarixKoinLogger.
                if (koin.logger !is EllarixKoinLogger) {
                    logger.w("Installing Analytics Koin Logger. Use 'analyticsLogger()' in your Koin configuration to avoid this message.")
                    koin.setupLogger(EllarixKoinLogger(koin.logger, this@EllarixService))
                }
            }
        }
    }

    private fun onConnectionFailed(status: HttpStatusCode) {
        // Only a 403 starts the stored forbidden period that connect() checks on later calls; any
        // other failure just closes the scheduler.
        if (status == HttpStatusCode.Forbidden) {
            localDataManager.isNowForbidden()
        }
        logger.w("Couldn't connect - Shutdown client ...")
        core.close()
    }

    private suspend fun onConnected(appConfig: ApCo) {
        val newRefreshTime = getRefreshRate(appConfig)
        logger.d("refresh_rate=${newRefreshTime}")
        config.refreshRate = newRefreshTime
        logger.i("Client[sessionId='${config.sessionId}'] is connected!")
        // The scheduler is started before the replay below, so a slow or failing replay does not
        // delay it.
        core.start(newRefreshTime)

        // try to send last events saved before
        sendLastSavedEvents()
    }

    private suspend fun sendLastSavedEvents() {
        val (lastSession, lastEvents) = (localDataManager.getLastEvents() ?: return)
        logger.w("Send previous data for ${lastSession.id}")
        // Reconnects as the stored previous session so the saved events go out under its id; a
        // failed connect returns and leaves them stored for the next connect.
        val (connectStatus,_) = client.connect(lastSession)
        if (!connectStatus.isSuccess()) {
            return
        }
        val (sendStatus,_) = client.sendEvents(lastEvents, lastSession.id)
        // Saved events are cleared only after a successful send, so a failed send is retried on a
        // later connect.
        if (sendStatus.isSuccess()) {
            localDataManager.clearLastEvents()
        }
    }

    private fun getRefreshRate(appConfig: ApCo) : Long {
        val remoteRefreshRate = appConfig.refreshRate.toLong()
        // With forceRefresh the server value wins; otherwise a value already in config wins.
        // Example: remote 30 and config 60 give 60 without forceRefresh and 30 with it; if config
        // is null, the result is 30.
        return if (appConfig.forceRefresh) {
            remoteRefreshRate
        } else {
            config.refreshRate ?: remoteRefreshRate
        }
    }

    /**
     * send Koin Event to Core. Wait for refresh task to send it to Ellarix
     */
    internal fun sendKoinEvent(level: EventLevel, msg: String, threadName: String) {
        core.enqueueEvent(eventFactory.buildKoinEvent(level, msg, threadName))
    }

    internal fun sendProperties(properties: Map<String,String>, threadName: String) {
        core.enqueueEvent(eventFactory.buildProperties(properties,threadName))
    }

    internal fun saveUserId(userId: String) {
        core.launchTask {
            logger.d("userId: $userId")
            localDataManager.setUserID(userId)
        }
    }

    internal fun sendLog(message: String, threadName: String) {
        logger.d(message)
        core.enqueueEvent(eventFactory.buildLog(message,threadName))
    }

    internal fun createIssue(issueName: String, description: String = "") {
        logger.d("- issue - '$issueName'")
        core.enqueueEvent(eventFactory.buildIssue(issueName,description))
    }

    internal fun sendTrace(tag: String, threadName: String, stackTrace: String? = null, timeInMillis: Double) {
        logger.d("- trace - '$tag' - $timeInMillis ms")
        core.enqueueEvent(eventFactory.buildTrace(tag, threadName, stackTrace, timeInMillis))
    }

    fun sendAndroidEvent(action: EventAction, name: String) {
        core.enqueueEvent(eventFactory.buildAndroidEvent(action, name))
    }

    fun saveOnError(threadName: String, content: String) {
        logger.w("Save error details ...")
        val errorEvent = eventFactory.buildError(threadName,content)
        // Merges the events still pending in the scheduler with the error event and writes them at
        // once, on the caller's thread rather than in a core task.
        val lastEvents: List<RaEv> = core.getLastEvents() + errorEvent
        // Throws IllegalStateException when no session is set, so nothing is saved before a
        // session exists.
        val session = config.session ?: error("No session id for client in saveOnError")
        localDataManager.saveLastEvents(session, lastEvents)
    }
}
