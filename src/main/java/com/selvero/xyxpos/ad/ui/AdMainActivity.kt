/*
 * Runs the digital-signage home screen, and only while the saved device config says this is an ad
 * display; otherwise it jumps to activation or device assignment and stops setup. Playlist loads
 * in this file go through loadAdvertisements, which cancels the previous load so only the newest
 * refreshPlaylist writes uiState. Each refresh that is not cancelled and does not fail restarts a
 * schedule-boundary reload, but only while the page is resumed. Cache changes, pickup-screen
 * changes, startup, resume and shop identity all feed that same path, and an active pickup or
 * dining-queue purpose from screenPurpose holds back the startup load and pickup-driven reloads.
 * USB import runs as at most one job started by startUsbSync, from the UI, a new intent, startup
 * detection or the permission result.
 */
package com.selvero.xyxpos.ad.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.ad.data.AdFileSyncRepository
import com.selvero.xyxpos.ad.data.AdImportProgress
import com.selvero.xyxpos.ad.data.loadPlaylist
import com.selvero.xyxpos.ad.data.AdMediaCacheRepository
import com.selvero.xyxpos.ad.data.AdRepository
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.dialog.CorePermissionPromptDialog
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.coroutine.Trace
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import retrofit2.SyncLocalConfigPrefs
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.diningqueue.CollectionsKt__IterablesKt

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 广告首页
 *
 * 只有当前设备类型就是 `AD_DISPLAY` 时，首页才会继续显示数字标牌内容，
 * 否则跳转到激活页或设备分配页
 */
class AdMainActivity : BaseActivity() {
    override val handlesMasterConnectionPresentation: Boolean = true

    /**
     * Kept as an explicit Lazy rather than `by lazy` so onDestroy can call isInitialized() and
     * avoid building the repository just to close it. NONE skips locking, so first access must not
     * race across threads. The repository's callback feeds the normal reload path with reason
     * "ad_media_cache_updated".
     */
    internal val repositoryDelegate = lazy(LazyThreadSafetyMode.NONE) {
        AdRepository(applicationContext) { requestAdvertisementLoad("ad_media_cache_updated") }
    }
    internal val repository: AdRepository
        get() = repositoryDelegate.value
    internal val fileSyncRepository by lazy(LazyThreadSafetyMode.NONE) {
        AdFileSyncRepository(this)
    }

    /**
     * Starts empty; onCreate may fill it from a cache before super.onCreate, and refreshPlaylist
     * replaces it only when the loaded items differ.
     */
    internal val uiState = mutableStateOf(AdScreenUiState(emptyList()))
    internal var diningQueue by mutableStateOf<DiningQueueBoardView?>(null)
    internal var diningCall by mutableStateOf<DiningQueueBoardCall?>(null)
    private val syncState = mutableStateOf<AdFileSyncUiState?>(null)
    /**
     * Reset to zero in openAppSettingsAfterHiddenClicks.
     */
    private val settingClickCount = mutableIntStateOf(0)
    /**
     * While true, ScreenContent shows the permission dialog and startUsbSync refuses to start.
     */
    internal var showUsbStoragePermissionPrompt by mutableStateOf(false)

    /**
     * Each handle lets one kind of work be replaced or stopped: a new load cancels
     * playlistLoadJob, onPause clears the resume and schedule jobs, and onDestroy cancels the
     * startup, resume, playlist and schedule jobs.
     */
    private var playlistLoadJob: Job? = null
    internal var scheduleJob: Job? = null
    private var usbSyncJob: Job? = null
    internal var usbResultDismissJob: Job? = null
    private var startupLoadJob: Job? = null
    private var resumeWorkJob: Job? = null
    private var shopIdentityJob: Job? = null
    internal var lastDiningCall: String? = null
    internal var diningCallJob: Job? = null
    /**
     * False until the first onResume, so the resume that follows onCreate skips the "resume" load
     * and leaves it to the startup job.
     */
    private var resumedBefore = false
    /**
     * Set only after a USB source is actually detected, so tryStartupUsbSync auto-syncs at most
     * once per activity instance.
     */
    internal var startupUsbSyncTriggered = false
    /**
     * Launches the settings pages tried by openUsbPermissionSettings.
     */
    private val usbPermissionSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
    }
    /**
     * Whatever the grant result, a non-manual sync is retried; startUsbSync's own guards decide
     * whether it runs.
     */
    private val usbRuntimePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        startUsbSync(manualTrigger = false)
    }

    /**
     * Held in a field so the same lambda instance that is added to
     * ADManagerUtil.cacheChangeListeners can be removed in onDestroy.
     */
    private val adCacheChangedListener: () -> Unit = {
        requestAdvertisementLoad("cache_changed")
    }

    companion object {
        /**
         * Process-wide one-shot flag. Whichever wins compareAndSet(false, true) first, the startup
         * refresh in refreshPlaylist or the shop-identity check in onResume, consumes it; after
         * that neither path fires again in this process.
         */
        @JvmField
        val startupBackendRefreshAttempted = AtomicBoolean(false)

        /**
         * Returns null when there is no local screen or it belongs to another shop, e.g. a
         * snapshot for shop A read with a token for shop B gives null.
         */
        fun currentPickupScreen(token: ShopDataScopeToken): PickupScreenConfig? {
            // 取号屏属于店铺级配置，只认当前店铺的本地快照
            return PickupRuntime.localScreen.value
                ?.takeIf { it.shopId == token.shopId }
                ?.config
        }

    }

    /**
     * Null means no queue screen claims the display and ads may load. Example: dining disabled
     * with voice on and pickup enabled gives PICKUP, because both enabled checks run before either
     * voice check.
     */
    internal fun screenPurpose(token: ShopDataScopeToken): CdsScreenPurpose? {
        // 先看开启状态，再看语音播报；同一级别下堂食优先于取号
        val pickup = currentPickupScreen(token)
        val dining = diningQueue?.config
        return when {
            dining?.enabled == true -> CdsScreenPurpose.DINING_QUEUE
            pickup?.enabled == true -> CdsScreenPurpose.PICKUP
            dining?.voice == true -> CdsScreenPurpose.DINING_QUEUE
            pickup?.voice == true -> CdsScreenPurpose.PICKUP
            else -> null
        }
    }

    /**
     * Fallback order is the runtime cache for the current shop, then the list peeked from
     * ADManagerUtil; if both are null, uiState stays empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate 之前先用当前店铺的缓存列表填充首页
        val cachedItems = ShopDataScope.currentShopIdOrNull()?.let { shopId ->
            AdRuntimePlaylistCache.cachedPlaylist
                ?.takeIf { it.shopId == shopId }
                ?.items
        } ?: repository.run {
            // Reaching this branch creates the repository, because `repository.run` reads the lazy
            // value.
            ADManagerUtil.peekCacheList()?.let { AdRepository.buildOnlineItems(it, null, false) }
        }
        cachedItems?.let {
            uiState.value = AdScreenUiState(it)
        }

        super.onCreate(savedInstanceState)

        // When this is false a jump has already been dispatched, so no listeners, collectors or
        // loads are set up.
        if (!ensureAdDeviceOrReturnAssignment()) {
            return
        }

        // 广告机首页直接压成沉浸式
        // 保持亮屏常驻
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setDeviceStatusBarHidden(true)
        // The same flags are applied again in onResume.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )

        Trace.launchIsolated(lifecycleScope) {
            ADManagerUtil.cacheChangeListeners.add(adCacheChangedListener)
        }
        Trace.launchIsolated(lifecycleScope) {
            // Each new local pickup screen reloads ads only when neither queue purpose applies;
            // values emitted without a captured token are skipped.
            PickupRuntime.localScreen.collect {
                val token = ShopDataScope.captureTokenOrNull() ?: return@collect
                if (screenPurpose(token) == null) {
                    requestAdvertisementLoad("pickup_screen_changed")
                }
            }
        }
        Trace.launchIsolated(lifecycleScope) {
            tryStartupUsbSync()
        }
        // Pickup calls are spoken while the page is started and the pickup screen is in use.
        Trace.launchIsolated(lifecycleScope) {
            AdMainActivityStartupTasks(this@AdMainActivity).collectPickupCallsWhenStarted()
        }
        // The dining-queue board and its calls follow the master's queue while the page lives.
        Trace.launchIsolated(lifecycleScope) {
            AdMainDiningQueueCollector(this@AdMainActivity).collect(this, CollectionsKt__IterablesKt.readBoard)
        }
        // Kept so onDestroy can cancel it. If a queue purpose applies at start, no startup load
        // runs, so the startup backend refresh is not attempted here.
        startupLoadJob = Trace.launchIsolated(lifecycleScope) {
            val token = ShopDataScope.captureTokenOrNull()
            // 取号或堂食屏在用时不抢着加载广告
            if (token != null && screenPurpose(token) != null) {
                return@launchIsolated
            }
            loadAdvertisements("startup")
        }
    }

    @Composable
    override fun ScreenContent() {
        val pickupSnapshot = PickupRuntime.snapshot.collectAsStateWithLifecycle().value
        val localPickupScreen = PickupRuntime.localScreen.collectAsStateWithLifecycle().value?.let { screen ->
            screen.takeIf { it.shopId == ShopDataScope.captureTokenOrNull()?.shopId }?.config
        }
        AdMainScreen(
            uiState.value,
            syncState.value,
            { startUsbSync(manualTrigger = true) },
            ::openAppSettingsAfterHiddenClicks,
            ::openSystemSettings,
            { setSyncState(null) },
            pickupSnapshot,
            localPickupScreen,
            diningQueue,
            diningCall,
        )
        if (showUsbStoragePermissionPrompt) {
            CorePermissionPromptDialog(
                stringResource(R.string.ad_file_access),
                stringResource(R.string.ad_usb_storage_permission_message),
                stringResource(R.string.core_common_authorize),
                stringResource(R.string.core_common_not_now),
                ::requestUsbStoragePermission,
                { showUsbStoragePermissionPrompt = false },
            )
        }
    }

    /** 当前设备是广告屏时返回 true，否则跳到激活或设备分配页并结束当前页面 */
    fun ensureAdDeviceOrReturnAssignment(): Boolean {
        // Returns true only when a saved config exists and its deviceType is AD_DISPLAY; a device
        // with no saved config counts as not an ad display.
        val context: Context = applicationContext
        val localConfig = SyncLocalConfigPrefs(context)
        if (localConfig.hasSavedConfig()) {
            val defaultName = getString(R.string.core_common_digital_signage)
            if (localConfig.load(defaultName).deviceType == SyncDeviceType.AD_DISPLAY) {
                return true
            }
        }
        // The ad_fixed_device_purpose resource picks the target: activation when true, device
        // assignment otherwise.
        val uri = if (resources.getBoolean(R.bool.ad_fixed_device_purpose)) {
            Uri.parse("pos://activation:8686/activation")
        } else {
            Uri.parse("pos://device_assignment:8686/device_assignment")
        }
        // The page finishes only when it is still alive and the dispatch reports STARTED;
        // otherwise it stays open but still returns false.
        if (!isFinishing && !isDestroyed &&
            JumpCenter.dispatchWithFlags(this, uri) == JumpDispatchResult.STARTED
        ) {
            finish()
        }
        return false
    }

    /**
     * Jobs not cancelled here also run in lifecycleScope, which is cancelled when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        startupLoadJob?.cancel()
        resumeWorkJob?.cancel()
        playlistLoadJob?.cancel()
        scheduleJob?.cancel()
        ADManagerUtil.cacheChangeListeners.remove(adCacheChangedListener)
        // 仓库只在已创建时才关闭媒体缓存，避免为关闭而新建
        if (repositoryDelegate.isInitialized()) {
            val mediaCacheRepository: AdMediaCacheRepository = repository.mediaCacheRepository
            // compareAndSet lets the shutdown run once even if reached again. It clears the
            // expected scope, cancels the repository scope, then clears in-flight downloads under
            // downloadLock.
            if (mediaCacheRepository.closed.compareAndSet(false, true)) {
                mediaCacheRepository.expectedCacheScope = null
                mediaCacheRepository.repositoryScope.cancel()
                synchronized(mediaCacheRepository.downloadLock) {
                    mediaCacheRepository.inFlightDownloads.clear()
                }
            }
        }
        super.onDestroy()
    }

    /**
     * Schedule-boundary reloads stop while paused; they restart only through a later
     * refreshPlaylist once the activity is resumed again.
     */
    override fun onPause() {
        resumeWorkJob?.cancel()
        resumeWorkJob = null
        scheduleJob?.cancel()
        scheduleJob = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!ensureAdDeviceOrReturnAssignment()) return
        // Read before it is set, so it is false only on the first resume.
        val shouldHandleResume = resumedBefore
        resumedBefore = true

        setDeviceStatusBarHidden(true)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )

        resumeWorkJob?.cancel()
        // On the first resume this job does nothing; later resumes reload with reason "resume".
        resumeWorkJob = Trace.launchIsolated(lifecycleScope) {
            if (shouldHandleResume) {
                loadAdvertisements("resume")
            }
        }

        // A new identity check starts only when none is active and a shop token exists; it asks
        // for a load only when this shop has no pickup screen and the one-shot flag is still
        // unclaimed.
        if (shopIdentityJob?.isActive != true) {
            ShopDataScope.captureTokenOrNull()?.let { token ->
                shopIdentityJob = Trace.launchIsolated(lifecycleScope, Dispatchers.IO) {
                    if (currentPickupScreen(token) == null &&
                        startupBackendRefreshAttempted.compareAndSet(false, true)
                    ) {
                        requestAdvertisementLoad("shop_identity")
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent with this extra set starts a manual USB sync on the already running page.
        if (intent.getBooleanExtra("extra_trigger_usb_sync", false)) {
            startUsbSync(manualTrigger = true)
        }
    }

    /** 依次尝试打开 U 盘权限设置页，全部失败时提示用户 */
    fun openUsbPermissionSettings(intents: List<Intent>) {
        // Stops at the first intent that launches without throwing; the error notice shows only
        // when every intent fails or the list is empty.
        for (intent in intents) {
            try {
                usbPermissionSettings.launch(intent)
                return
            } catch (e: Exception) {
                CoreLogger.e("AdMainActivity", "打开 U 盘权限设置失败 action=" + intent.action, e)
            }
        }
        CoreProminentNoticeManager.showError(getString(R.string.permission_settings_unavailable))
    }

    /**
     * Wraps loadAdvertisements in a coroutine so callers such as the repository callback and the
     * cache listener can request a reload from a plain function.
     */
    fun requestAdvertisementLoad(reason: String) {
        Trace.launchIsolated(lifecycleScope) {
            loadAdvertisements(reason)
        }
    }

    internal fun loadAdvertisements(reason: String) {
        // Cancelling the previous load means only the newest load writes uiState.
        playlistLoadJob?.cancel()
        playlistLoadJob = Trace.launchIsolated(lifecycleScope) {
            refreshPlaylist(reason)
        }
    }

    /**
     * Builds the playlist from the schedule, the USB files and the cached online plans, shows it
     * when it changed, and reloads again at the next schedule boundary.
     */
    private suspend fun refreshPlaylist(reason: String) {
        // Elapsed realtime is used for the cost log.
        val startTime = SystemClock.elapsedRealtime()
        CoreLogger.d("AdMainActivity", "ad_playlist_refresh start source=$reason current=${uiState.value.items.size}")
        // The backend refresh is requested at most once per process: only for the startup reason,
        // only on devices without a fixed ad purpose, and only for the caller that wins the
        // compare-and-set on the shared flag.
        val autoRefresh = !resources.getBoolean(R.bool.ad_fixed_device_purpose) && reason == "startup" &&
            startupBackendRefreshAttempted.compareAndSet(false, true)
        // A CancellationException is rethrown so a load replaced by a newer one stops without
        // logging. Any other failure is logged and returns early, keeping the current list and
        // skipping the reschedule.
        val items = try {
            withContext(Dispatchers.IO) { repository.loadPlaylist(autoRefresh) }
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) {
                throw throwable
            }
            CoreLogger.e("AdMainActivity", "广告列表刷新失败", throwable)
            return
        }
        // List equality, so an identical reload replaces neither uiState nor the runtime cache.
        val changed = items != uiState.value.items
        if (changed) {
            uiState.value = AdScreenUiState(items)
            // The cached playlist is tagged with the shop id.
            ShopDataScope.currentShopIdOrNull()?.let { shopId ->
                AdRuntimePlaylistCache.cachedPlaylist = AdRuntimePlaylistCache.ScopedPlaylist(shopId, items.toList())
            }
        }
        scheduleJob?.cancel()
        // The schedule wait is always cancelled, but it is restarted only while the activity is at
        // least resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            scheduleJob = Trace.launchIsolated(lifecycleScope) {
                AdMainActivityStartupTasks(this@AdMainActivity).scheduleAdvertisementBoundaryLoad()
            }
        }
        val elapsed = SystemClock.elapsedRealtime() - startTime
        CoreLogger.d("AdMainActivity", "ad_playlist_refresh finish source=$reason result=success items=${items.size} cost=${elapsed}ms")
    }

    /** Shows [state] in the sync dialog; null hides it. */
    fun setSyncState(state: AdFileSyncUiState?) {
        syncState.value = state
    }

    /** Shows the progress of a USB import. */
    suspend fun setSyncState(progress: AdImportProgress) {
        // Progress handling is delegated to AdMainActivityFileSyncCollector for this activity.
        AdMainActivityFileSyncCollector(this)(progress)
    }

    /** 通过设备厂商广播控制系统状态栏显示 */
    fun setDeviceStatusBarHidden(hidden: Boolean) {
        // Sends cmd "hide" or "show" as a broadcast and does not wait for any reply.
        sendBroadcast(
            Intent("com.fenravel.action.CONTROL_STATUSBAR").putExtra("cmd", if (hidden) "hide" else "show")
        )
    }

    fun startUsbSync(manualTrigger: Boolean) {
        // Only one sync job may be active, and a visible permission prompt also blocks new syncs.
        if (usbSyncJob?.isActive == true || showUsbStoragePermissionPrompt) {
            return
        }
        // Cancels any pending dismissal job before the new sync starts.
        usbResultDismissJob?.cancel()
        usbSyncJob = Trace.launchIsolated(lifecycleScope) {
            syncUsbAdvertising(this@AdMainActivity, manualTrigger)
        }
    }

    /** 启动时只检测一次 U 盘广告，检测到才自动同步 */
    internal suspend fun tryStartupUsbSync() {
        // Returns early once a startup sync has fired or while a sync is already running.
        if (startupUsbSyncTriggered) return
        if (usbSyncJob?.isActive == true) return
        // A detection failure other than cancellation is logged and treated as "not detected", so
        // the flag stays unset and a later call can try again.
        val detected = runCatching {
            withContext(Dispatchers.IO) { fileSyncRepository.hasUsbAdvertisementSource() }
        }.onFailure {
            if (it is CancellationException) throw it
        }
        detected.exceptionOrNull()?.let {
            CoreLogger.e("AdMainActivity", "启动时检测 U 盘广告失败", it)
        }
        if (detected.getOrDefault(false)) {
            startupUsbSyncTriggered = true
            startUsbSync(manualTrigger = false)
        }
    }

    private fun openAppSettingsAfterHiddenClicks() {
        // Resets the hidden-click counter before opening this app's details page.
        settingClickCount.intValue = 0
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
    }

    private fun openSystemSettings() {
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    private fun requestUsbStoragePermission() {
        // The prompt is hidden first so startUsbSync's prompt guard does not block the retry made
        // by the permission callback.
        showUsbStoragePermissionPrompt = false
        usbRuntimePermissions.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
    }

}
