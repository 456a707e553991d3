/*
 * Builds a private Koin container per SDK instance and resolves the service, scheduler, logger and
 * shared InternalConfig from its root scope on first use. Callers are expected to run setup to
 * write session and app info into that config, optionally adjust environment, config or the Koin
 * logger, then call connect, which hands off to EllarixService. Logging, tracing, property,
 * user-id and issue calls validate their input and forward it to the service with the caller's
 * thread name. The companion creates an instance, registers it as DefaultContext.instance and
 * starts setup, and close shuts the container down.
 */
package io.ellarix.cloudinject

import io.ellarix.cloudinject.config.Config
import io.ellarix.cloudinject.config.Environment
import io.ellarix.cloudinject.config.InternalConfig
import io.ellarix.cloudinject.core.CoreScheduler
import io.ellarix.cloudinject.core.DefaultContext
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.cloudinject.data.AppSession
import io.ellarix.cloudinject.data.Properties
import io.ellarix.cloudinject.data.SDK
import io.ellarix.cloudinject.di.coreModule
import io.ellarix.cloudinject.logger.InternalLogger
import io.ellarix.cloudinject.multiplatform.DeviceTools
import io.ellarix.cloudinject.multiplatform.KMPTools
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import kotlin.time.measureTimedValue

open class CloudInjectCoreSDK() {


    /**
     * Each instance gets its own Koin application rather than a global one, so definitions are not
     * shared between SDK instances and close releases only this container.
     */
    protected val koinSDKInstance: Koin = koinApplication {
        modules(coreModule())
    }.koin

    /**
     * Resolved lazily, so the definition is looked up only on first access and that same instance
     * is reused afterwards; the other lazy properties below behave the same way.
     */
    internal val service: EllarixService by lazy {
        koinSDKInstance.scopeRegistry.rootScope.get<EllarixService>()
    }

    protected val core: CoreScheduler by lazy {
        koinSDKInstance.scopeRegistry.rootScope.get<CoreScheduler>()
    }

    protected val logger: InternalLogger by lazy {
        koinSDKInstance.scopeRegistry.rootScope.get<InternalLogger>()
    }
    protected val config: InternalConfig by lazy {
        koinSDKInstance.scopeRegistry.rootScope.get<InternalConfig>()
    }

    fun getCurrentService(): EllarixService {
        return service
    }


    /**
     * Lets subclasses add definitions to this instance's container.
     */
    protected fun start(module: Module) {
        koinSDKInstance.loadModules(listOf(module))
    }

    fun setup(
        appKey: String,
        versionName: String,
    ): CloudInjectCoreSDK {
        val appSession = DeviceTools.getAppSession(appKey, versionName)
        // A new session id is made on every setup call, and the same id goes into both
        // config.sessionId and the session info so the two match.
        val sessionId = KMPTools.getUUID();

        config.let {
            it.sessionId = sessionId
            it.session = appSession.toSessionInfo(sessionId)
            it.app = appSession.toAppInfo()
        }

        return this
    }

    fun setEnvironment(environment: Environment): CloudInjectCoreSDK {
        config.environment = environment
        return this
    }

    /**
     * Set configuration
     */
    fun onConfig(
        onConfig: (Config) -> Unit
    ): CloudInjectCoreSDK {
        // The lambda receives the InternalConfig object itself, typed as Config, so its changes
        // apply directly to the shared config.
        onConfig(config)

        // fix the refresh rate
        config.refreshRate?.also {
            // Values at or below 15000 are raised to 15000; for example 5000 becomes 15000 while
            // 20000 stays as is, and a null rate stays null.
            if (it <= 15000) {
                config.refreshRate = 15000L
            }
        }
        return this
    }

    /**
     * Replace Koin Logger by CloudInject logger
     */
    fun attachKoinLogger(): CloudInjectCoreSDK {
        service.checkForKoinLogger()
        return this
    }

    fun connect(): CloudInjectCoreSDK {
        // Falls back to Prod only when neither setEnvironment nor onConfig has set an environment.
        if (config.environment == null) config.environment = Environment.Prod

        logger.i("CloudInject version ${SDK.version}")
        logger.d("Environment: ${config.environment}")
        logger.d("appId: ${config.app?.appKey}")
        logger.d("versionName: ${config.session?.versionName}")
        logger.d("rate: ${config.refreshRate}")
        service.connect()
        return this
    }

    @Deprecated("use setup().connect() DSL")
    fun setupAndConnect(
        appKey: String,
        versionName: String,
        environment: Environment = Environment.Prod,
        attachKoinLogger: Boolean,
    ): CloudInjectCoreSDK {
        // Unlike connect, this path writes the given environment straight into config and logs the
        // arguments rather than the stored config values.
        val appSession = DeviceTools.getAppSession(appKey, versionName)
        saveAppInfo(appSession, environment)

        logger.i("CloudInject version ${SDK.version}")
        logger.d("Environment:${environment}")
        logger.d("appId:${appKey}")
        logger.d("versionName:${versionName}")

        if (attachKoinLogger) {
            service.checkForKoinLogger()
        }
        service.connect()
        return this
    }

    private fun saveAppInfo(
        appInfo: AppSession,
        environment: Environment
    ) {
        // Does the same writes as setup, plus the environment.
        val sessionId = KMPTools.getUUID();
        config.let {
            it.sessionId = sessionId
            it.session = appInfo.toSessionInfo(sessionId)
            it.app = appInfo.toAppInfo()
            it.environment = environment
        }
    }

    fun log(message: String) {
        val thread = KMPTools.getThreadName()
        service.sendLog(message, thread)
    }

    fun log(message: String, error: Throwable) {
        val thread = KMPTools.getThreadName()
        // The stack trace follows the message after a newline and goes out as a single log entry.
        val stackTrace = error.stackTraceToString()
        val msg = "$message\n${stackTrace}"
        service.sendLog(msg, thread)
    }

    fun <T> trace(tag: String, stacktrace: Boolean = false, code: () -> T): T {
        try {
            val thread = KMPTools.getThreadName()
            // Only the block itself is timed; the optional stack trace is taken afterwards on the
            // same thread, and the duration is sent in whole milliseconds converted to Double.
            val timedValue = measureTimedValue {
                code()
            }
            val stackTrace = if (stacktrace) {
                KMPTools.getThreadStackTrace()
            } else null

            service.sendTrace(tag, thread, stackTrace, timedValue.duration.inWholeMilliseconds.toDouble())
            return timedValue.value
        } catch (e: Exception) {
            // An exception from the block or from sendTrace is logged and rethrown unchanged; if
            // the block throws, no trace is sent.
            logger.e("Error - couldn't trace '$tag'", e)
            throw e
        }
    }


    fun <T> lazyTrace(tag: String, stacktrace: Boolean= false, code: () -> T): Lazy<T> {
        return lazy {
            // The block runs and is traced only on the first read of the returned Lazy; later
            // reads return the cached value and send no trace.
            trace(tag, stacktrace, code)
        }
    }



    /**
     * Set property values
     */
    fun <V> setProperties(vararg values: Pair<String, V>) {
        if (values.isNotEmpty()) {
            // Each value is turned into a string; empty ones or ones longer than 256 characters
            // are dropped without a log. For example ("a" to 1, "b" to "") yields {a=1}, and with
            // duplicate keys toMap keeps the last one.
            val valueMapString = values.mapNotNull {
                val value = it.second.toString()
                if (value.isNotEmpty() && value.length <= 256) {
                    it.first to value
                } else null
            }.toMap()

            val thread = KMPTools.getThreadName()
            // This is still sent when every value was dropped, as an empty map.
            service.sendProperties(valueMapString, thread)
        }
    }

    fun setUserId(userId: String) {
        // A valid id is both saved on the service and sent as the USER_ID property; an empty id or
        // one over 256 characters is only logged.
        if (userId.isNotEmpty() && userId.length <= 256) {
            service.saveUserId(userId)
            val userIdPair = Pair(Properties.USER_ID, userId)
            val thread = KMPTools.getThreadName()
            service.sendProperties(mapOf(userIdPair), thread)
        } else {
            logger.e("userId '$userId' is null or too long")
        }
    }

    fun createIssue(issueName: String, description: String = "") {
        // The description may be empty but may not exceed 256 characters; a rejected call logs
        // only the issue name.
        if (issueName.isNotEmpty() && issueName.length <= 256 && description.length <= 256) {
            service.createIssue(issueName, description)
        } else {
            logger.e("issue name '$issueName' is null or too long")
        }
    }

    /**
     * Close API
     */
    fun close() {
        koinSDKInstance.close()
    }


    companion object {
        const val DEFAULT_REFRESH_RATE = 60_000L

        fun setup(
            appKey: String,
            versionName: String,
        ): CloudInjectCoreSDK {
            val sdk = CloudInjectCoreSDK()
            // The new instance replaces DefaultContext.instance before setup runs.
            DefaultContext.instance = sdk
            return sdk.setup(appKey, versionName)
        }

        @Deprecated("use setup() DSL")
        fun setupAndConnect(
            appKey: String,
            versionName: String,
            environment: Environment = Environment.Prod,
            attachKoinLogger: Boolean = true,
        ): CloudInjectCoreSDK {
            val sdk = CloudInjectCoreSDK()
            DefaultContext.instance = sdk
            // Here attachKoinLogger defaults to true, while the instance method requires it
            // explicitly.
            return sdk.setupAndConnect(appKey, versionName, environment, attachKoinLogger)
        }
    }
}
