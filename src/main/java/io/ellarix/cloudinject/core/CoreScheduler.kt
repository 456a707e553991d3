package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.http.EllarixClient
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.data.json.RaEv
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.coroutines.CoroutineContext

class CoreScheduler(
    internal val httpClient: EllarixClient,
    private val rawEventFactory: RawEventFactory,
    private val logger: InternalLogger,
    private val internalConfig: InternalConfig
) : CoroutineScope {

    private val bufferCapacity = 1024
    private var eventsTimer: Job? = null
    private val supervisorJob = SupervisorJob()

    private val errorHandler = CoroutineExceptionHandler { _, exception ->
        onFatalError("CoreScheduler Error - $exception", exception)
    }

    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private val dispatcher = newFixedThreadPoolContext(2, "Ellarix-SDK")
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Close still cancels them
     * all.
     */
    override val coroutineContext: CoroutineContext = supervisorJob + dispatcher

    private val events = MutableSharedFlow<RaEv>(extraBufferCapacity = bufferCapacity)
    private var eventsBuffer = ArrayList<RaEv>()

    init {
        // Started undispatched, so the collector subscribes before any event can be emitted: the
        // flow has no replay and drops what is emitted while nothing collects.
        launch(errorHandler, start = CoroutineStart.UNDISPATCHED) {
            events.collect {
                onNewEvent(it)
            }
        }
    }

    internal fun start(refreshInterval: Long) {
        logger.d("core - start scheduler")
        // Cancelling any earlier loop keeps only one timer running.
        eventsTimer?.cancel()
        eventsTimer = launch {
            delay(1_000)
            while (true) {
                // Each send runs in its own coroutine, so the loop keeps its interval while a
                // request is in flight.
                launchTask {
                    sendEvents()
                }
                delay(refreshInterval)
            }
        }
    }

    fun launchTask(block: suspend CoroutineScope.() -> Unit) {
        launch(coroutineContext + errorHandler, block = block)
    }

    internal fun enqueueEvent(e: RaEv) {
        // Emitting inside a task keeps callers from suspending when the 1024-slot buffer is full.
        launchTask {
            events.emit(e)
        }
    }

    /**
     * Hands over the buffered events and empties the buffer, so each event is returned once.
     */
    internal fun getLastEvents(): List<RaEv> = synchronized(eventsBuffer) {
        val events = eventsBuffer.toList()
        eventsBuffer.clear()
        events
    }

    private suspend fun sendEvents() {
        try {
            // With nothing buffered, a ping event is sent instead
            val lastEvents = synchronized(eventsBuffer) {
                if (eventsBuffer.isNotEmpty()) eventsBuffer.toList() else listOf(this.pingEvent())
            }
            val (status, time) = httpClient.sendEvents(lastEvents)

            // Only the sent events leave the buffer, and only after a successful send, so failed
            // batches stay buffered and events that came in during the post go out next time.
            if (status.isSuccess()) {
                synchronized(eventsBuffer) { eventsBuffer.removeAll(lastEvents.toSet()) }
                return
            }

            // Any failure other than a 429 that carries a retry time is final: the status is
            // recorded and the whole scheduler shuts down.
            if (status != HttpStatusCode.TooManyRequests || time == null) {
                internalConfig.updateConnectionStatus(status)
                logger.i("")
                close()
                return
            }

            waitAndRunAgain(time)
        } catch (e: CancellationException) {
            // closing the scheduler cancels a send in flight: that is no fatal error
            throw e
        } catch (e: Exception) {
            onFatalError("sendEvents error - $e", e)
        }
    }

    /**
     * Stops the periodic loop, waits the server's retry time in seconds (30 gives 30_000 ms), then
     * restarts with the configured refresh rate.
     */
    private suspend fun waitAndRunAgain(retryTime: Int) {
        closeEventsTimer()
        val delay = retryTime * 1_000L
        logger.d("[429] - Need to wait for delay: $delay ms")
        delay(delay)
        // A missing refresh rate throws here, which the catch in sendEvents turns into a fatal
        // error and shutdown.
        this.start(internalConfig.refreshRate ?: error("Refresh rate is not available"))
    }

    private fun pingEvent(): RaEv {
        return rawEventFactory.buildPingEvent()
    }

    private fun onNewEvent(event: RaEv) {
        synchronized(eventsBuffer) { eventsBuffer.add(event) }
    }

    internal fun close() {
        logger.d("Shutdown Core Engine ...")
        closeEventsTimer()
        cancel()
        // the pool's two threads end once the cancelled tasks are done
        supervisorJob.invokeOnCompletion { dispatcher.close() }
    }

    /**
     * Every fatal error ends with the scheduler closed; the report is sent outside the scheduler's
     * job and threads, so closing does not cancel it.
     */
    private fun onFatalError(message: String, exception: Throwable) {
        logger.e("Internal Error - $message", exception)
        val logs = logger.logs.toList()
        launch(NonCancellable + Dispatchers.IO) {
            try {
                httpClient.sendErrorReport(logs, exception.stackTraceToString())
            } catch (e: Exception) {
                logger.e("internal error - $message", exception)
            }
        }
        close()
    }

    private fun closeEventsTimer() {
        eventsTimer?.cancel()
        eventsTimer = null
    }
}
