package io.ellarix.cloudinject

import android.app.Application
import android.content.Context
import android.os.Build
import io.ellarix.cloudinject.android.analytics.ActivityAnalytics
import io.ellarix.cloudinject.android.analytics.CrashReporter
import io.ellarix.cloudinject.android.di.getAndroidModule
import io.ellarix.cloudinject.config.Environment
import io.ellarix.cloudinject.core.DefaultContext
import io.ellarix.cloudinject.data.AppInfo
import io.ellarix.data.json.NeSs
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

/**
 *  Cloud Inject - CloudInjectSDK Android Bootstrap class
 *  Setup your Koin Application with CloudInjectSDK.setup() method
 **/
object CloudInjectSDK : CloudInjectCoreSDK() {

    private const val seeSDK = "See CloudInjectSDK.setup()"

    // App Context
    private var _context: Application? = null
    /**
     * Only setup assigns the context, so the analytics methods fail until setup has run.
     */
    private fun requireContext(): Application {
        return _context ?: error("No Context. $seeSDK")
    }

    // SDK configuration
    private var _refreshRate: Long? = null
    private const val DEFAULT_REFRESH_RATE = 60_000L
    internal var _environment: Environment? = null

    init {
        // The instance is registered and the core started as soon as the object is first accessed,
        // before any setup call.
        DefaultContext.setInstance(this)
        start(getAndroidModule())
    }

    /**
     * Short setup
     * Needs an Application Context
     */
    fun setup(context: Application) {
        setup(context, { cloudSDK ->
            // start analytics with default config
            cloudSDK.androidAnalytics()
        })
    }

    /**
     * Setup driven by key/value arguments, then starts the default analytics
     */
    fun setup(context: Application, args: Map<String, String>) {
        // Arguments are applied in map order, so when several environment keys are present, the
        // last one seen wins. Unknown keys are ignored.
        setup(context, { cloudSDK ->
            args.forEach { (k, v) ->
                when (k) {
                    "l" -> cloudSDK.environment(Environment.Dev(v))
                    "p" -> cloudSDK.environment(Environment.Prod)
                    "r" -> cloudSDK.refreshRate(v.toLong())
                    "s" -> cloudSDK.environment(Environment.Staging)
                    "ls" -> cloudSDK.debugLogs()
                    "dsv" -> cloudSDK.disableSSlVerification()
                }
            }
            cloudSDK.androidAnalytics()
        })
    }

    internal fun refreshRate(timeInMs: Long) {
        // Values outside 5000..300000 ms fall back to the default rather than being clamped, so
        // 2000 becomes 60000, not 5000.
        _refreshRate = if (timeInMs in 5000L..300000L) {
            timeInMs
        } else {
            DEFAULT_REFRESH_RATE
        }
    }
    internal fun environment(e: Environment) { _environment = e }
    internal fun debugLogs() { getConfig().useDebugLogs = true }
    internal fun disableSSlVerification() { getConfig().useSSLVerification = false }

    /**
     * Analytics
     */
    /**
    * Add all Android analytics bindings
    */
    fun androidAnalytics() {
        // start activity analytics with fragment loading
        activityAnalytics()
        // start crash reporter
        crashReporter()
    }

    fun activityAnalytics(useFragmentAnalytics: Boolean = true) {
        // Each call registers another callback, so repeated calls produce duplicate activity
        // events.
        requireContext().registerActivityLifecycleCallbacks(
            ActivityAnalytics(useFragmentAnalytics, getCurrentService())
        )
    }

    fun crashReporter() {
        // start crash reporter
        val defaultDescriptor = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is captured before the replacement is installed and is
        // passed to the reporter. Calling this twice chains a second reporter in front of the
        // first.
        CrashReporter(
            defaultDescriptor,
            getCurrentService(),
            getLogger()
        ).also { Thread.setDefaultUncaughtExceptionHandler(it) }
    }

    /**
     * Setup the CloudInjectSDK and control analytics with a configuration block
     *  @param appContext a context of the current application
     *  @param configuration lambda block to set up SDK configuration options
     */
    fun setup(appContext: Application, configuration: (CloudInjectSDK) -> Unit) {
        // Prepare Application Info
        _context = appContext
        // The configuration block runs inside prepareAppInfo, so every environment, refresh rate
        // and log option it sets is already in place before the session data and the environment
        // are read below.
        val (sessionInfo: NeSs, appInfo: AppInfo) = prepareAppInfo(appContext, configuration)
        // The context is stored synchronously, but declaring it in Koin and connecting happen in a
        // launched task, so they may finish after setup returns.
        getCore().launchTask {
            // Allow Context injection
            declareAndroidContext(appContext)
            // start the SDK Setup
            setupAndConnect(
                sessionInfo,
                appInfo,
                _environment ?: error("SDK Environment data not found"),
                withConfig = true
            )
        }
    }

    /**
     * Binding the application context as Context in the module dependency instance.
     */
    internal fun declareAndroidContext(appContext: Application) {
        with(getKoinSDKInstance()){
            val instance: Context = appContext
            val secondaryTypes = listOf(Application::class)
            val qualifier: Qualifier? = null
            val allowOverride = true

            // Overriding is allowed, so a later setup replaces any earlier Context binding. The
            // instance is also bound as Application.
            declare(instance, qualifier, secondaryTypes, allowOverride)
        }

    }

    /**
     * Prepare the NeSs and App Info data
     */
    private fun prepareAppInfo(
        context: Application,
        configuration: (CloudInjectSDK) -> Unit
    ): Pair<NeSs, AppInfo> {
        // get package info
        val appInfo = context.packageName
        val appId = appInfo
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val platform = "ANDROID"
        val os = Build.VERSION.RELEASE
        val device = Build.MODEL
        val deviceMan = Build.MANUFACTURER
        val appVersion = pInfo.versionName ?: ""
        // longVersionCode exists only from API 28. Older devices use the int versionCode widened
        // to Long.
        val appBuild = if (Build.VERSION.SDK_INT >= 28) {
            pInfo.longVersionCode
        } else {
            pInfo.versionCode.toLong()
        }

        // assign SDK configuration values
        configuration(this)

        // set up default environment if null
        _environment = _environment ?: Environment.Prod

        val sdkLibVersion = "0.10.0-Beta3"

        // create the NeSs object
        val sessionInfo = NeSs(
            KoinPlatformTools.generateId(),
            platform,
            os,
            device,
            deviceMan,
            appVersion,
            appBuild,
            _refreshRate ?: DEFAULT_REFRESH_RATE,
            sdkLibVersion
        )
        val config = AppInfo(appId, sdkLibVersion)

        return sessionInfo to config
    }
}
