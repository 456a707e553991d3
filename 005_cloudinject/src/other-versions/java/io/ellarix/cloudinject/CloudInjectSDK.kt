package io.ellarix.cloudinject

import android.app.Application
import android.content.Context
import android.os.Build
import io.ellarix.cloudinject.android.analytics.ActivityAnalytics
import io.ellarix.cloudinject.android.analytics.CrashReporter
import io.ellarix.cloudinject.android.di.androidModule
import io.ellarix.cloudinject.config.Environment
import io.ellarix.cloudinject.data.AppInfo
import io.ellarix.cloudinject.data.SDK
import io.ellarix.cloudinject.di.setupSDKInfo
import io.ellarix.data.json.NeSs
import org.koin.mp.KoinPlatformTools

/**
 *  CloudInjectSDK is the single entry point to the CloudInject SDK.
 *
 * If CloudInjectSDK is not setup properly, an exception is thrown and SDK can't be used
 *
 */
object CloudInjectSDK : CloudInjectCoreSDK() {

    private const val DEFAULT_REFRESH_RATE = 60000L
    private var _refreshRate: Long? = null
    private var _environment: Environment? = null
    private var _context: Application? = null

    init {
        start(androidModule)
    }

    private fun requireContext(): Application {
        return _context ?: error("No Context. See CloudInjectSDK.setup()")
    }

    private const val seeSDK = "See CloudInjectSDK.setup()"

    fun setup(context: Application) {
        setup(context) {
            androidAnalytics()
        }
    }

    /**
     * Setup the SDK with Application context and args
     *
     * @param context Application
     * @param args Map of String:String - arguments : use p, s, l (with its value) for prod, staging or dev environment,
     * r for the refresh rate and ls for debug logs
     */
    fun setup(context: Application, args: Map<String, String>) {
        setup(context) {
            // Map iteration order decides the outcome when several environment keys are present:
            // the last one applied wins.
            for (pair in args) {
                when (pair.key) {
                    "r" -> refreshRate(pair.value.toLong())
                    "p" -> environment(Environment.Prod)
                    "s" -> environment(Environment.Staging)
                    "l" -> environment(Environment.Dev(pair.value))
                    "ls" -> debugLogs()
                }
            }
            // Called inside the configuration lambda, after _context was assigned in setup, so
            // requireContext() succeeds here.
            androidAnalytics()
        }
    }

    /**
     * Set the refresh rate of Insights to the server - must be within 5000 and 300000 (in ms)
     *
     * @param timeInMs Long - refresh time in millis
     */
    internal fun refreshRate(timeInMs: Long) {
        // Values outside 5000..300000 ms fall back to the 60000 ms default rather than being
        // clamped, e.g. 400000 becomes 60000, not 300000.
        _refreshRate = timeInMs.takeIf { (5000..300000).contains(it) } ?: DEFAULT_REFRESH_RATE
    }

    /**
     * Set environment - Prod, Staging or Dev
     *
     * @param e Environment
     */
    internal fun environment(e: Environment) {
        _environment = e
    }

    internal fun debugLogs() {
        useDebugLogs = true
    }

    /**
     * Starts android analytics - activity & fragment & crash reporting
     */
    fun androidAnalytics() {
        activityAnalytics()
        crashReporter()
    }

    /**
     * Starts the activity analytics - If useFragmentAnalytics then it also creates a fragment analytics for Fragment
     * details
     *
     * @param useFragmentAnalytics Boolean - create the Fragment analytics
     */
    fun activityAnalytics(useFragmentAnalytics: Boolean = true) {
        // Each call registers a new callback, so calling this twice sends every activity event
        // twice.
        requireContext().registerActivityLifecycleCallbacks(
            ActivityAnalytics(useFragmentAnalytics, koinSDKInstance)
        )
    }

    /**
     * Starts the crash reporter - Uncaught exceptions handlers that sends crash data to server
     */
    fun crashReporter() {
        // Keeps the previous handler so CrashReporter can forward to it after recording the crash.
        val existing = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(existing, koinSDKInstance))
    }

    /**
     * Setup the SDK with Application context and configuration
     *
     * @param appContext Application context
     * @param configuration Lambda
     */
    fun setup(
        appContext: Application,
        configuration: CloudInjectSDK.() -> Unit,
    ) {
        // Must be set before the configuration lambda runs, since activityAnalytics() calls
        // requireContext().
        _context = appContext
        val (sessionInfo, appInfo) = setupAppInfo(appContext, configuration)

        val koin = koinSDKInstance
        // Registered under both Context and Application so either type resolves to the same
        // instance.
        koin.declare<Context>(appContext, secondaryTypes = listOf(Application::class))

        // validate ready & start

        val environment = _environment ?: error("No environment setup")

        setupSDKInfo(
            koin,
            environment,
            sessionInfo,
            appInfo
        )

        logger.i("CloudInject version ${appInfo.sdkVersion}")
        logger.d("Environment:$_environment")
        logger.d("appId:${appInfo.appKey}")
        // Connects only after setupSDKInfo has registered the environment and session data.
        service.checkForKoinLogger()
        service.connect()
        initUserId()
    }

    private fun setupAppInfo(
        context: Application,
        configuration: CloudInjectSDK.() -> Unit,
    ): Pair<NeSs, AppInfo> {
        val appId = context.packageName
        val pm = context.packageManager
        val appPackage = pm.getPackageInfo(context.packageName, 0)
        val os = Build.VERSION.RELEASE
        val deviceName = Build.MODEL
        val deviceMan = Build.MANUFACTURER
        val versionName = appPackage.versionName ?: ""

        // longVersionCode exists only from API 28; older devices use the int versionCode widened
        // to Long.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appPackage.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            appPackage.versionCode.toLong()
        }
        // Runs the caller's configuration before the environment fallback, so an environment set
        // in the lambda wins and Prod is used only when none was set.
        configuration(this)
        if (_environment == null) {
            _environment = Environment.Prod
        }

        val version = SDK.version
        val sessionInfo = NeSs(
            KoinPlatformTools.generateId(),
            "ANDROID",
            os,
            deviceName,
            deviceMan,
            versionName,
            versionCode,
            _refreshRate ?: DEFAULT_REFRESH_RATE,
            version
        )

        val appInfo = AppInfo(appId, version)
        return Pair(sessionInfo, appInfo)
    }


}
