/*
 * Acts as the Android entry point of the SDK. A setup overload first runs a configuration block on
 * the caller's thread, which sets the refresh rate, environment, logging and SSL flags. It then
 * hands the Context registration, config update and connection to a task launched through
 * core.launchTask. _refreshRate and _environment carry the block's choices to that task, so the
 * block must finish before the task reads them.
 */
package io.ellarix.cloudinject

import android.app.Application
import android.content.Context
import io.ellarix.cloudinject.android.analytics.ActivityAnalytics
import io.ellarix.cloudinject.android.analytics.CrashReporter
import io.ellarix.cloudinject.android.di.androidModule
import io.ellarix.cloudinject.config.DevArgs
import io.ellarix.cloudinject.config.Environment
import io.ellarix.cloudinject.core.DefaultContext
import kotlin.reflect.KClass

object CloudInjectSDK : CloudInjectCoreSDK() {

    private const val seeSDK = "See CloudInjectSDK.setup()"

    internal var _refreshRate: Long? = null
    internal var _environment: Environment? = null

    init {
        // Runs on first access to the object, so the context and Android module exist before any
        // setup call.
        DefaultContext.instance = this
        start(androidModule)
    }

    fun setup(context: Context) {
        setup(context) {
            androidAnalytics(context)
        }
    }

    // Short argument keys: r = refresh rate, p/s/l = prod/staging/dev environment,
    // ls = debug logs, dsv = disable SSL verification
    fun setup(context: Context, args: Map<String, String>) {
        setup(context) {
            // Keys not named in DevArgs are ignored. Later environment keys replace earlier ones,
            // and a non-numeric r value makes toLong throw.
            args.forEach { (k, v) ->
                when (k) {
                    DevArgs.r.name -> refreshRate(v.toLong())
                    DevArgs.p.name -> environment(Environment.Prod)
                    DevArgs.s.name -> environment(Environment.Staging)
                    DevArgs.l.name -> environment(Environment.Dev(v))
                    DevArgs.ls.name -> debugLogs()
                    DevArgs.dsv.name -> disableSSLVerification()
                }
            }
            androidAnalytics(context)
        }
    }

    // Accepts 5s to 5min; anything else falls back to 60s
    internal fun refreshRate(timeInMs: Long) {
        // Both bounds are inclusive: 300000 is kept, while 4999 becomes DEFAULT_REFRESH_RATE.
        _refreshRate = if (timeInMs in 5000..300000) {
            timeInMs
        } else {
            DEFAULT_REFRESH_RATE
        }
    }

    internal fun environment(e: Environment) {
        _environment = e
    }

    internal fun debugLogs() {
        config.useDebugLogs = true
    }

    internal fun disableSSLVerification() {
        config.useSSLVerification = false
    }

    fun androidAnalytics(application: Context) {
        // Activity callbacks need an Application, so a plain Context gets only the crash reporter.
        if(application is Application) {
            activityAnalytics(application)
        }
        crashReporter()
    }

    fun activityAnalytics(application: Application, useFragmentAnalytics: Boolean = true) {
        application.registerActivityLifecycleCallbacks(
            ActivityAnalytics(useFragmentAnalytics, getCurrentService())
        )
    }

    fun crashReporter() {
        // The current handler is passed to CrashReporter, so each call wraps the previous one.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), getCurrentService(), logger)
        )
    }
    
    fun setup(appContext: Context, configuration: CloudInjectSDK.() -> Unit) {
        // The configuration block has already run here, and the environment has been defaulted,
        // before the task below starts.
        val (appId, version) = prepareAppSession(appContext, configuration)

        core.launchTask {
            declareAndroidContext(appContext)
            config.refreshRate = _refreshRate ?: DEFAULT_REFRESH_RATE

            // prepareAppSession has already set this to Prod when the block chose none.
            val environment = _environment ?: error("SDK Environment data not found")
            setupAndConnect(appId, version, environment, true)
        }
    }

    internal fun declareAndroidContext(appContext: Context) {
        with(koinSDKInstance) {
            val secondaryTypes: List<KClass<*>> =
                if (appContext is Application) listOf(Application::class) else emptyList()
            // allowOverride lets a repeated setup replace the Context that was registered earlier.
            declare<Context>(appContext, secondaryTypes = secondaryTypes, allowOverride = true)
        }
    }

    private fun prepareAppSession(
        context: Context,
        configuration: CloudInjectSDK.() -> Unit
    ): Pair<String, String> {
        val appId = context.packageName
        val version = extractVersionName(context)

        configuration()

        if (_environment == null) {
            _environment = Environment.Prod
        }

        return Pair(appId, version)
    }

    private fun extractVersionName(context: Context): String {
        val manager = context.packageManager
        val info = manager.getPackageInfo(context.packageName, 0)

        // A missing versionName yields an empty string.
        return info.versionName ?: ""
    }
}
