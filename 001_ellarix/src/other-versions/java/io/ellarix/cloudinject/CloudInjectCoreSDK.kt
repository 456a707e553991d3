/*
 * Provides a logging and tracing facade that sends logs, timed traces, properties, a user id and
 * issues through an EllarixService taken from its own Koin container. setupAndConnect has to run
 * before the other calls: it stores the session, app info and environment in InternalConfig, logs
 * them, and then connects the service. The companion variant builds a fresh instance and registers
 * it with DefaultContext before running that setup. The service, scheduler, logger and config are
 * resolved lazily, on first access.
 */
package io.ellarix.cloudinject

import io.ellarix.cloudinject.config.Environment
import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.core.CoreScheduler
import io.ellarix.cloudinject.core.DefaultContext
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.data.AppInfo
import io.ellarix.cloudinject.di.coreModule
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.cloudinject.multiplatform.KMPTools
import io.ellarix.data.json.NeSs
import org.koin.core.module.Module
import org.koin.core.time.Timer
import org.koin.dsl.koinApplication

open class CloudInjectCoreSDK {

    /**
     * An isolated koinApplication, not the global Koin context, so each instance keeps its own
     * container, which close() shuts down.
     */
    protected val koinSDKInstance = koinApplication { modules(coreModule) }.koin

    /**
     * Lazy injection: nothing is resolved until first use, so modules added through start()
     * beforehand are visible.
     */
    internal val service: EllarixService by koinSDKInstance.inject()
    protected val core: CoreScheduler by koinSDKInstance.inject()
    protected val logger: InternalLogger by koinSDKInstance.inject()
    protected val config: InternalConfig by koinSDKInstance.inject()

    protected val currentService: EllarixService
        get() = service

    protected fun start(module: Module) {
        koinSDKInstance.loadModules(listOf(module))
    }

    fun setupAndConnect(
        sessionInfo: NeSs,
        appInfo: AppInfo,
        environment: Environment = Environment.Prod,
        attachKoinLogger: Boolean
    ) {
        saveAppInfo(sessionInfo, appInfo, environment)
        logger.i("CloudInject version ${appInfo.sdkVersion}")
        logger.d("Environment:$environment")
        logger.d("appId:${appInfo.appKey}")
        if (attachKoinLogger) service.checkForKoinLogger()
        service.connect()
    }

    /**
     * The session id is copied out of newSession.id, so config.sessionId always matches the stored
     * session.
     */
    private fun saveAppInfo(newSession: NeSs, newAppInfo: AppInfo, environment: Environment) {
        config.session = newSession
        config.app = newAppInfo
        config.sessionId = newSession.id
        config.environment = environment
    }

    fun log(message: String) {
        val threadName = KMPTools.getThreadName()
        service.sendLog(message, threadName)
    }

    fun log(message: String, error:Throwable) {
        val threadName = KMPTools.getThreadName()
        val errorStack = error.stackTraceToString().split("\n").joinToString("\n")
        // The message and the stack trace text are joined by a newline and sent as a single log
        // entry.
        val msg = message + "\n" +errorStack
        service.sendLog(msg, threadName)
    }

    /**
     * Only code() is timed. The optional stack trace is captured after it returns. If code() or
     * sendTrace throws, no trace is recorded for the call, the error is logged, and the exception
     * is rethrown to the caller.
     */
    fun <T> trace(tag: String, stacktrace: Boolean = false, code: () -> T): T {
        try {
            val threadName = KMPTools.getThreadName()
            val timer = Timer.start()
            val result = code()
            timer.stop()
            val stackTrace = if (stacktrace) KMPTools.getThreadStackTrace() else null
            service.sendTrace(tag, threadName, stackTrace, timer.getTimeInMillis())
            return result
        } catch (e: Exception) {
            logger.e("Error - couldn't trace '$tag'", e)
            throw e
        }
    }

    fun <T> lazyTrace(tag: String, stacktrace: Boolean = false, code: () -> T): Lazy<T> {
        // code runs and is traced once, when the value is first read, not when lazyTrace is
        // called.
        return lazy { trace(tag, stacktrace, code) }
    }

    fun <V : Any> setProperties(vararg values: Pair<String, V>) {
        if (values.isNotEmpty()) {
            // Values are stringified. Empty ones or ones over 256 characters are dropped without
            // notice. On a duplicate key, toMap keeps the last value, so ("a" to 1, "a" to 2)
            // sends a → "2".
            val maps = values.mapNotNull { (k, v) ->
                val value = v.toString()
                if (value.isNotEmpty() && value.length <= 256) k to value else null
            }.toMap()
            val threadName = KMPTools.getThreadName()
            service.sendProperties(maps, threadName)
        }
    }

    fun setUserId(userId: String) {
        // Lengths 1 to 256 are accepted. A valid id is saved and also sent as the USER_ID
        // property.
        if (userId.isNotEmpty() && userId.length <= 256) {
            service.saveUserId(userId)
            val threadName = KMPTools.getThreadName()
            service.sendProperties(mapOf("USER_ID" to userId), threadName)
        } else {
            logger.e("userId '$userId' is null or too long")
        }
    }

    fun createIssue(issueName: String, description: String = "") {
        // The description may be empty, but if either text is over 256 characters the whole issue
        // is rejected.
        if (issueName.isNotEmpty() && issueName.length <= 256 && description.length <= 256) {
            service.createIssue(issueName, description)
        } else {
            logger.e("issue name '$issueName' is null or too long")
        }
    }

    fun close() {
        koinSDKInstance.close()
    }

    companion object {
        fun setupAndConnect(
            sessionInfo: NeSs,
            appInfo: AppInfo,
            environment: Environment = Environment.Prod,
            attachKoinLogger: Boolean
        ) {
            val newSDKInstance = CloudInjectCoreSDK()
            DefaultContext.setInstance(newSDKInstance)
            newSDKInstance.setupAndConnect(sessionInfo, appInfo, environment, attachKoinLogger)
        }
    }
}
