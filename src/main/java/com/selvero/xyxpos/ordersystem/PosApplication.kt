/*
 * Bootstraps the point-of-sale process. attachBaseContext wraps the base context with the saved
 * language. onCreate then sets up logging, the crash handler, speech, the device-binding path and
 * the shop and network scopes. After that it runs a list of named startup steps through
 * runStartupStep, which times each one and lets only low-storage failures pass. The step methods
 * each delegate to PosApplicationLambda0 with a numeric id, and the master-data helpers queue
 * refreshes through ManualStoreConfigurationSync. When a device is found blocked,
 * leaveAuthoritativelyBlockedDevice runs stopping the push channel, clearing local data and
 * routing to activation as separate recovery steps, and the stop step can replace the binding
 * generation that the later ones use.
 */
package com.selvero.xyxpos.ordersystem

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.selvero.xyxpos.core.coroutine.WindowCompat
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.PrinterSet
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.selvero.xyxpos.core.app.CoreApplicationInitializer
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogRedactor
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.ui.background.AppBackgroundSelection
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.device.screen
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.OrderUtilDispatchAction
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.hjq.language.MultiLanguages
import com.hjq.toast.ToastLogInterceptor
import com.hjq.toast.Toaster
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.ordersystem.stop
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationCleanup
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext

/**
 * applicationScope pairs a SupervisorJob with Dispatchers.Default, so one failing child coroutine
 * does not cancel its siblings. foregroundActivityRef is volatile, so a write on one thread is
 * seen by readers on others, and the weak reference lets a finished Activity be collected. The
 * three broadcast strings together form one status-bar control message: the action, the extra name
 * cmd and the value hide.
 */
class PosApplication : Application() {
    /** 当前前台 Activity 的弱引用。 */
    @Volatile
    var foregroundActivityRef: WeakReference<Activity>? = null

    /** Started Activity 数量。 */
    var startedActivityCount = 0

    /** 应用级协程作用域。 */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("PosApplication"))

    /** 控制状态栏/导航栏时使用的广播 Action。 */
    val judgeNavigation = "com.fenravel.action.CONTROL_STATUSBAR"

    /** 广播中携带指令的字段名。 */
    val showExtraName = "cmd"

    /** 广播中携带“隐藏”指令的字段值。 */
    val hideExtra = "hide"

    /**
     * 设备被确认停用后依次执行互不依赖的恢复步骤，单个步骤失败不影响其余步骤。
     */
    internal suspend fun leaveAuthoritativelyBlockedDevice(authoritative: Boolean, blockedGeneration: Long) {
        // A local copy is needed because the stopPush step overwrites it with the generation that
        // stopPushChannel returns. The cleanup and activation lambdas read it only when they run,
        // so they see the new value if stopPush finished first, and blockedGeneration otherwise.
        var generation = blockedGeneration
        // Each step is a name paired with a suspend lambda. The trailing callback logs a failing
        // step with only its name, the authoritative flag and the exception's simple class name,
        // so the exception message never reaches the log.
        WindowCompat.runIndependentRecoverySteps(
            listOf(
                "stopPush" to suspend { generation = stopPushChannel(generation) },
                "deactivationCleanup" to suspend { runDeactivationCleanup(authoritative, blockedGeneration, generation) },
                "activationRoute" to suspend { routeToActivation(generation) }
            )
        ) { stepName, throwable ->
            CoreLogger.w(
                "AppStartupTrace",
                "leaveBlockedDevice step=$stepName authoritative=$authoritative failed cause=${throwable.javaClass.simpleName}"
            )
        }
    }

    override fun attachBaseContext(base: Context) {
        // Both settings must be made before MultiLanguages.attach, which reads the stored language
        // choice from this preference file.
        MultiLanguages.setSharedPreferencesName("order_system_language")
        MultiLanguages.setDefaultLanguage(Locale.ENGLISH)
        // The wrapped context is handed to super, so resource lookups made after this point
        // already use the chosen locale.
        super.attachBaseContext(MultiLanguages.attach(base))
    }

    override fun onCreate() {
        // Start mark for the total onCreate cost logged at the end; elapsedRealtime is monotonic,
        // so wall-clock changes cannot skew the figure.
        val onCreateStartAt = SystemClock.elapsedRealtime()
        super.onCreate()
        // Assigned before any startup step runs, so a step that reaches the database manager finds
        // a context already set.
        CoreDatabaseManager.applicationContext = applicationContext
        // Resets the background selection to a default AppBackgroundSelection before
        // loadCardBackground runs later in the step list.
        AppBackgroundStore.mutableSelection.value = AppBackgroundSelection()
        runStartupStep("track foreground activity") { initForegroundActivityTracker() }

        val stepStartAt = SystemClock.elapsedRealtime()
        val context = applicationContext
        // Routes WindowCompat's error reports to CoreLogger.e.
        WindowCompat.reporter = { tag, message, throwable -> CoreLogger.e(tag, message, throwable) }
        CoreLogRedactor.redactionEnabled = true
        // Double-checked locking: the outer test skips the lock once logging is up, and the inner
        // test stops a thread that waited on the lock from initializing XLog a second time.
        if (!CoreLogger.initialized) {
            synchronized(CoreLogger) {
                if (!CoreLogger.initialized) {
                    runCatching {
                        val configuration = LogConfiguration.Builder()
                            .logLevel(LogLevel.ALL)
                            .tag("OrderSystem")
                            .build()
                        val logDir = File(context.filesDir, "xlog")
                        // Files are named by date. A file is backed up once it reaches 2 × 1024 ×
                        // 1024 = 2,097,152 bytes, with up to 3 backups kept. Files not modified
                        // for 3 days (259,200,000 ms) are deleted.
                        val filePrinter = FilePrinter.Builder(logDir.absolutePath)
                            .fileNameGenerator(DateFileNameGenerator())
                            .backupStrategy(FileSizeBackupStrategy2(2L * 1024 * 1024, 3))
                            .cleanStrategy(FileLastModifiedCleanStrategy(3L * 24 * 60 * 60 * 1000))
                            .flattener(ClassicFlattener())
                            .build()
                        // The network Android printer discards every entry, so network logs go
                        // only to the file printer.
                        CoreLogger.networkAndroidPrinter = Printer { _, _, _ -> }
                        CoreLogger.networkFilePrinter = filePrinter
                        val androidPrinter = AndroidPrinter()
                        XLog.init(configuration, PrinterSet(androidPrinter, filePrinter))
                        // Set only after XLog.init returns, so a failure anywhere above leaves
                        // initialized false and the handler below logs through android.util.Log
                        // instead.
                        CoreLogger.initialized = true
                        // Expired files are removed on the maintenance scope, so this cleanup does
                        // not delay startup.
                        CoreLogger.maintenanceScope.launch { CoreLogger.cleanExpiredLogs(logDir) }
                    }.exceptionOrNull()?.let {
                        // Only a redacted summary of the throwable is written, not the raw stack
                        // or message.
                        Log.e("OrderSystem", "XLog init failed, fallback to Android Log\n" + CoreLogRedactor.throwableSummary(it))
                    }
                }
            }
        }
        if (!CoreErrorLogStore.initialized) {
            synchronized(CoreErrorLogStore) {
                if (!CoreErrorLogStore.initialized) {
                    CoreErrorLogStore.appContext = context.applicationContext
                    CoreErrorLogStore.sourceName = "app"
                    // The handler in place before this one is saved in previousHandler before it
                    // is replaced.
                    CoreErrorLogStore.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                        CoreErrorLogStore.onUncaughtException(thread, throwable)
                    }
                    CoreErrorLogStore.initialized = true
                }
            }
        }
        // Speech setup is launched on the startup IO scope and is not awaited.
        CoreApplicationInitializer.startupIoScope.launch { AruzeSpeechManager.init(context) }
        // 已确认设备 SN 时加载运行时快照，否则先以未绑定状态绑定系统服务。
        if (DeviceIdentifierUtils.restoreConfirmedDeviceSn(context).isNotBlank()) {
            // The snapshot loads on the startup main scope without blocking the rest of onCreate.
            CoreApplicationInitializer.startupMainScope.launch { OrderSyncTaskService.loadRuntimeSnapshot(context) }
        } else {
            SysApiManager.getInstance(context).bind(-1L, null)
        }

        Toaster.init(this)
        Toaster.setInterceptor(ToastLogInterceptor()::intercept)
        MultiLanguages.init(this)
        // Covers the work since stepStartAt: logger, crash handler, speech launch, binding check,
        // and toast and language setup.
        CoreLogger.d("AppStartupTrace", "application_step name=init shared basics cost=${SystemClock.elapsedRealtime() - stepStartAt}ms")
        // The steps run one after another on this thread. A failure that runStartupStep does not
        // class as low storage is rethrown, which ends onCreate before the remaining steps run.
        runStartupStep("register language listener") { LanguageManager.registerLanguageChangedListener() }
        runStartupStep("init bound shop snapshot") {
            CoreApplicationInitializer.initShopScope(applicationContext)
        }
        // The cast is checked only against the function type; the Long? return type is not checked
        // at runtime, so a wrong return type would fail only where the provider's result is used.
        @Suppress("UNCHECKED_CAST")
        ShopInfoManager.boundShopIdProvider = OrderUtilDispatchAction(27) as () -> Long?
        ShopInfoManager.shopContextChangedListener = ::onShopContextChanged
        // A function reference, so the network layer reads the current shop id each time it calls
        // it, not the value at startup.
        val currentShopIdProvider = ShopDataScope::currentShopIdOrNull
        // Every request for this screen builds a MandatoryUpdateScreen, and both arguments are
        // ignored.
        screen = { _, _ -> MandatoryUpdateScreen() }
        runStartupStep("init network") {
            CoreApplicationInitializer.initNetworkOnly(applicationContext, currentShopIdProvider)
        }
        runStartupStep("init device control") { DeviceMasterSwitchCoordinator.initialize(applicationContext) }
        runStartupStep("start background device token renewal") { startDeviceTokenMaintenance() }
        runStartupStep("schedule connectivity monitor") { scheduleNetworkConnectivityMonitor() }
        runStartupStep("schedule database") { scheduleBackgroundDatabaseWarmup() }
        runStartupStep("start data channel after device binding") { scheduleDeviceBoundDataChannelStart() }
        runStartupStep("schedule speech") { scheduleSpeechInit() }
        runStartupStep("init font scale") { initFontScale() }
        runStartupStep("init card background") { loadCardBackground() }
        runStartupStep("init permission helper") { initPermissionHelper() }
        runStartupStep("register order sync bridge") { registerOrderSyncBridge() }
        runStartupStep("init order sync task service") { initOrderSyncTaskService() }
        runStartupStep("register business message handlers") { registerBusinessMessageHandlers() }
        runStartupStep("hide navigation bar") { hideNavigationBar() }
        // Reached only when no step rethrew, so this total is missing from the log after a fatal
        // step failure.
        CoreLogger.d("AppStartupTrace", "application_on_create_end cost=${SystemClock.elapsedRealtime() - onCreateStartAt}ms")
    }

    /* Startup steps; their bodies are the ids of PosApplicationLambda0. */

    /** Tracks the foreground activity and the started-activity count. */
    fun initForegroundActivityTracker() {
        // Each step method builds a PosApplicationLambda0 for this instance and invokes it at once
        // on the calling thread.
        PosApplicationLambda0(this, 0).invoke()
    }

    /** Keeps the device access token renewed in the background. */
    fun startDeviceTokenMaintenance() {
        PosApplicationLambda0(this, 2).invoke()
    }

    /** Starts the update monitor and the network receiver/callback after the first frame. */
    fun scheduleNetworkConnectivityMonitor() {
        PosApplicationLambda0(this, 3).invoke()
    }

    fun scheduleBackgroundDatabaseWarmup() {
        PosApplicationLambda0(this, 4).invoke()
    }

    /** Re-checks the activation after the first frame and starts the data channel. */
    fun scheduleDeviceBoundDataChannelStart() {
        PosApplicationLambda0(this, 5).invoke()
    }

    fun scheduleSpeechInit() {
        PosApplicationLambda0(this, 7).invoke()
    }

    fun initFontScale() {
        PosApplicationLambda0(this, 9).invoke()
    }

    fun loadCardBackground() {
        PosApplicationLambda0(this, 12).invoke()
    }

    fun initPermissionHelper() {
        PosApplicationLambda0(this, 13).invoke()
    }

    fun registerOrderSyncBridge() {
        PosApplicationLambda0(this, 14).invoke()
    }

    fun initOrderSyncTaskService() {
        PosApplicationLambda0(this, 15).invoke()
    }

    fun registerBusinessMessageHandlers() {
        PosApplicationLambda0(this, 16).invoke()
    }

    /** Asks the device to hide its status and navigation bars. */
    fun hideNavigationBar() {
        PosApplicationLambda0(this, 17).invoke()
    }

    /** Uploads this device's pending local info to the backend. */
    suspend fun uploadDeviceInfo() {
        PosApplicationOnCreate29Sync(this, 1).invoke()
    }

    /** Reports to the backend whether this device is the shop's host, after a network change. */
    suspend fun reportHostStatus() {
        PosApplicationOnCreate29Sync(this, 2).invoke()
    }

    /**
     * Queues a master-data refresh of every task after the network came up: the first connect and
     * later reconnects are separate triggers.
     */
    suspend fun syncMasterData(networkType: String) {
        // Example: "connected" gives initial_network_connected; any other value, such as "wifi",
        // gives network_reconnected.
        val trigger = if (networkType == "connected") "initial_network_connected" else "network_reconnected"
        // The origin is captured here, at the time of the network event, with
        // EmptyCoroutineContext.
        val origin = ManualStoreConfigurationSync.capture(EmptyCoroutineContext)
        // A fresh random UUID per call gives each request its own id, so two network events
        // produce two distinct requests.
        val accepted = ManualStoreConfigurationSync.enqueueCaptured(
            this,
            emptyList(),
            trigger,
            origin,
            UUID.randomUUID().toString(),
        )
        // A rejected request throws IllegalStateException, so the caller sees the refresh as
        // failed rather than silently dropped.
        check(accepted) { "主数据任务未被系统接收 trigger=$trigger" }
    }

    /**
     * Queues the startup master-data refresh of every task under the role that was published when
     * the startup data channel read it.
     */
    internal suspend fun recoverStartupMasterData(origin: MasterDataRefreshOrigin) {
        // Unlike syncMasterData, the origin comes from the caller instead of being captured here.
        val accepted = ManualStoreConfigurationSync.enqueueCaptured(
            this,
            emptyList(),
            "app_start",
            origin,
            UUID.randomUUID().toString(),
        )
        // Same rejection rule as syncMasterData, here with the fixed trigger app_start.
        check(accepted) { "主数据任务未被系统接收 trigger=app_start" }
    }

    /**
     * The bound shop reported a new context: the stored binding takes the new shop name when the
     * shop is the bound one. A failure is only logged.
     */
    fun onShopContextChanged(shopId: Long?, shopName: String?) {
        // A null shop id returns at once, with nothing stored or logged.
        val deptId = shopId ?: return
        try {
            // A null shop name is passed on as an empty string.
            PosApplicationLambda22(deptId, this, shopName.orEmpty(), 0).invoke()
        } catch (e: Exception) {
            // Only Exception is caught; an Error still propagates to whoever invoked the listener.
            PosApplicationLongLambda(0, deptId).invoke("binding", e)
        }
    }

    /**
     * Stops the server push channel (MQTT service and push account) of a device that left its
     * binding, and returns the binding generation current after that.
     */
    private suspend fun stopPushChannel(@Suppress("UNUSED_PARAMETER") generation: Long): Long {
        // stop is called on the main thread, and the binding generation is read only after it
        // returns.
        withContext(Dispatchers.Main) { stop(this@PosApplication) }
        return ShopDataScope.bindingGenerationState.value
    }

    /**
     * Clears the local state of a device the backend unbound, under the binding generation left
     * after the push channel stopped. A device blocked for another reason keeps its local data.
     */
    private suspend fun runDeactivationCleanup(authoritative: Boolean, blockedGeneration: Long, generation: Long) {
        // A non-authoritative block returns here, so the step counts as done without touching
        // local data.
        if (!authoritative) return
        // Cleanup runs on the IO dispatcher, using the generation left after the stop step.
        val result = withContext(Dispatchers.IO) { DeviceDeactivationCleanup.cleanup(this@PosApplication, generation) }
        // An incomplete result throws IllegalStateException naming both the blocked generation and
        // the one the cleanup ended with, which makes this recovery step fail.
        check(result.completed) {
            "deactivation cleanup incomplete blockedGeneration=$blockedGeneration generation=${result.generation}"
        }
    }

    /** Stops the startup flow: the activation screen opens as the only screen of the task. */
    fun blockStartup() {
        // Runs on the calling thread; routeToActivation runs the same action after switching to
        // Main.
        PosApplicationLambda0(this, 18).invoke()
    }

    /** Sends the app to the activation screen as the only screen of its task. */
    private suspend fun routeToActivation(@Suppress("UNUSED_PARAMETER") generation: Long) {
        // Switches to Main because this suspend path may be resumed on any dispatcher, then runs
        // the same action as blockStartup.
        withContext(Dispatchers.Main) { PosApplicationLambda0(this@PosApplication, 18).invoke() }
    }

    /**
     * 执行启动期初始化步骤。
     *
     * **参数**
     * - `stepName`：步骤名，写入启动耗时日志。
     * - `block`：初始化逻辑。
     *
     * 步骤失败时先记录错误；只有存储空间不足导致的失败会被跳过，其他失败继续抛出。无论成败都会记录步骤耗时。
     */
    fun runStartupStep(stepName: String, block: () -> Unit) {
        val startAt = SystemClock.elapsedRealtime()
        try {
            block()
        } catch (throwable: Throwable) {
            CoreLogger.e("AppStartupTrace", "$stepName failed", throwable)
            // When notifyLowSpace returns true, the step is skipped at once. Otherwise the amount
            // of free space decides whether it is skipped.
            if (!CoreStorageSpaceMonitor.notifyLowSpace(this, "startup_step_$stepName", throwable)) {
                val availableDataBytes = CoreStorageSpaceMonitor.availableDataBytes(this)
                // 可用空间低于 50MB 视为存储不足，否则按普通失败抛出。
                if (availableDataBytes < 0L || availableDataBytes >= 50L * 1024 * 1024) {
                    // Example: 30 MiB free (31,457,280 bytes) is below 52,428,800, so the step is
                    // skipped. 60 MiB free, or a negative value for an unknown amount, rethrows
                    // the original throwable.
                    throw throwable
                }
            }
            CoreLogger.w("AppStartupTrace", "$stepName skipped after low storage failure")
        } finally {
            // Runs in finally, so the cost is logged for steps that succeeded, were skipped or
            // rethrew alike.
            CoreLogger.d("AppStartupTrace", "application_step name=$stepName cost=${SystemClock.elapsedRealtime() - startAt}ms")
        }
    }
}
