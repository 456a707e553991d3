/*
 * Builds its own Koin container from the core module and wraps the injected service in a facade
 * for logs, timed traces, properties, user id and issues. The companion setupAndConnect creates an
 * instance, registers it as DefaultContext.instance, then runs the instance setup, which writes
 * session, app and environment into the shared config before the service connects. The scheduler,
 * logger, config and service are all resolved lazily from that container, and close shuts it down.
 */
package io.ellarix.cloudinject

import io.ellarix.cloudinject.config.Environment
import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.core.CoreScheduler
import io.ellarix.cloudinject.core.DefaultContext
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.data.AppSession
import io.ellarix.cloudinject.data.SDK
import io.ellarix.cloudinject.di.coreModule
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.cloudinject.multiplatform.DeviceTools
import io.ellarix.cloudinject.multiplatform.KMPTools
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue

open class CloudInjectCoreSDK {

    /**
     * koinApplication makes a standalone container rather than the global one, so every instance
     * has its own object graph.
     */
    protected val koinSDKInstance: Koin = koinApplication { modules(coreModule()) }.koin

    /**
     * Resolved lazily on first use, so a module loaded through start(module) before any member
     * below is touched can override the core module's definitions.
     */
    internal val service: EllarixService by koinSDKInstance.inject()

    val currentService: EllarixService
        get() {
            return service
        }

    protected val core: CoreScheduler by koinSDKInstance.inject()

    protected val logger: InternalLogger by koinSDKInstance.inject()

    protected val config: InternalConfig by koinSDKInstance.inject()

    protected fun start(module: Module) {
        koinSDKInstance.loadModules(listOf(module))
    }

    fun setupAndConnect(appKey: String, versionName: String, environment: Environment = Environment.Prod, attachKoinLogger : Boolean): CloudInjectCoreSDK {
        val appSession = DeviceTools.getAppSession(appKey, versionName)
        // Runs before service.connect(), so the config already holds session, app and environment
        // when connect is called.
        saveAppInfo(appSession, environment)

        logger.i("CloudInject version ${SDK.version}")
        logger.d("Environment:$environment")
        logger.d("appId:$appKey")
        logger.d("versionName:$versionName")

        if (attachKoinLogger) service.checkForKoinLogger()
        service.connect()
        return this
    }

    private fun saveAppInfo(appInfo: AppSession, environment: Environment) {
        // A fresh id on every setup call; the same id goes into the stored session info.
        val sessionId = KMPTools.uuid
        config.sessionId = sessionId
        config.session = appInfo.toSessionInfo(sessionId)
        config.app = appInfo.toAppInfo()
        config.environment = environment
    }

    fun log(message: String) {
        val threadName = KMPTools.getThreadName()
        service.sendLog(message, threadName)
    }

    fun log(message: String, error: Throwable) {
        val threadName = KMPTools.getThreadName()
        val errorStack = error.stackTraceToString().split("\n").joinToString ("\n")
        // The message comes first, then the full stack trace on the following lines.
        val msg = "$message\n$errorStack"
        service.sendLog(msg, threadName)
    }

    @OptIn(ExperimentalTime::class)
    fun <T : Any> trace(tag: String, stacktrace: Boolean = false, code: () -> T): T {
        try {
            val threadName = KMPTools.getThreadName()
            // Runs code exactly once; if it throws, no trace is sent and the catch below logs and
            // rethrows.
            val result = measureTimedValue(code)
            // The stack trace is captured after code has finished, on the same thread.
            val stackTrace = when (stacktrace) {
                true -> KMPTools.getThreadStackTrace()
                false -> null
            }

            service.sendTrace(tag, threadName, stackTrace, result.duration.inWholeMilliseconds)
            return result.value
        } catch (e: Exception) {
            logger.e("Error - couldn't trace '$tag'", e)
            throw e
        }
    }

    fun <T : Any> lazyTrace(tag: String, stacktrace: Boolean = false, code: () -> T): Lazy<T> {
        // code runs and is traced only on first access to value; later reads return the cached
        // result.
        return lazy { trace(tag, stacktrace, code) }
    }

    fun <V : Any> setProperties(vararg values : Pair<String, V>) {
        if (values.isNotEmpty()) {
            // Values are stringified, e.g. "level" to 5 becomes "level" to "5"; empty or
            // over-256-character values are dropped silently, and for duplicate keys toMap keeps
            // the last.
            val maps = values.mapNotNull { (k, v) ->
                val value = v.toString()
                if (value.isNotEmpty() && value.length <= 256) {
                    k to value
                } else null
            }.toMap()

            val threadName = KMPTools.getThreadName()
            // Sent even if every pair was dropped, in which case the map is empty.
            service.sendProperties(maps, threadName)
        }
    }

    fun setUserId(userId: String) {
        // The user id is stored and also sent as the USER_ID property.
        if (userId.isNotEmpty() && userId.length <= 256) {
            service.saveUserId(userId)
            val threadName = KMPTools.getThreadName()
            service.sendProperties(mapOf("USER_ID" to userId), threadName)
        } else {
            logger.e("userId '$userId' is null or too long")
        }
    }

    fun createIssue(issueName: String, description: String = "") {
        // An empty description is accepted; only the name must be non-empty.
        if (issueName.isNotEmpty() && issueName.length <= 256 && description.length <=256) {
            service.createIssue(issueName, description)
        } else {
            logger.e("issue name '$issueName' is null or too long")
        }
    }

    fun close(){
        koinSDKInstance.close()
    }

    companion object {
        /**
         * One minute in milliseconds, 60000.
         */
        const val DEFAULT_REFRESH_RATE: Long = 1000 * 60
        fun setupAndConnect(appKey: String, versionName: String, environment: Environment = Environment.Prod, attachKoinLogger: Boolean = true): CloudInjectCoreSDK {
            val newSDKInstance = CloudInjectCoreSDK()
            // Registered as the default before setup runs, so it stays registered even if setup
            // throws.
            DefaultContext.instance = newSDKInstance
            newSDKInstance.setupAndConnect(appKey, versionName, environment, attachKoinLogger)
            return newSDKInstance
        }
    }
}
