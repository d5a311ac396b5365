package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.coroutine.launchIsolated
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.decode
import com.selvero.xyxpos.sync.diningqueue.DiningQueueOperations
import java.text.DateFormat
import java.text.SimpleDateFormat
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.diningqueue.CollectionsKt__IterablesKt
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.LazyThreadSafetyMode
import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager

/** 员工模式与取号终端共用的独立排队页面。 */
class DiningQueueActivity : BasePosActivity() {
    val queueTerminal by lazy(LazyThreadSafetyMode.NONE) { isQueueTerminal() }
    override val requiresStaffAuthorization: Boolean get() = !queueTerminal
    override val managesPosPeripherals: Boolean get() = !queueTerminal

    internal var token: ShopDataScopeToken? = null
    private var remoteReadAt = 0L
    internal var terminalReceiptShopInfo: DiningQueueReceiptShopInfo? = null
    private val repository = DiningQueueRepository
    internal val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    internal val localChanges = Channel<Unit>(Channel.CONFLATED)

    var page by mutableStateOf(DiningQueuePageState())
    private var terminalBusinessDay by mutableStateOf<Pair<ShopDataScopeToken, String>?>(null)
    internal var input by mutableStateOf(DiningQueueInput())
    var prompt by mutableStateOf<DiningQueuePrompt?>(null)
    var selfSession by mutableStateOf<String?>(null)
        private set
    private var terminalCustomerMode by mutableStateOf(false)
    var returnRequested by mutableStateOf(false)
    var voiceSettings by mutableStateOf(false)
    internal var voice by mutableStateOf(DiningQueueVoice())
    var screenSettings by mutableStateOf<List<PickupScreenConfig>?>(null)

    // 以去掉 requestId 的命令为键，重试同一请求时沿用首次生成的幂等键
    private val retryCommands = linkedMapOf<DiningQueueCommand, DiningQueueCommand>()
    /**
     * This listener is added in onCreate and removed in onDestroy, so the bridge does not keep a
     * destroyed activity.
     */
    private val roleChanged: () -> Unit = { refreshRequests.trySend(Unit) }
    val selfService: Boolean get() = terminalCustomerMode || selfSession != null

    @Composable
    override fun topBarBusinessDayText(): String? {
        if (!queueTerminal) return super.topBarBusinessDayText()
        val generation by ShopDataScope.bindingGenerationState
            .collectAsStateWithLifecycle()
        val published = terminalBusinessDay
        val locale = Locale.getDefault()
        return remember(generation, published, locale) {
            // The business date is shown only when the published token matches both the current
            // generation and the captured token. For a stale binding the top bar shows no date.
            val businessDate = if (
                published != null &&
                published.first.generation == generation &&
                published.first == ShopDataScope.captureTokenOrNull()
            ) published.second else null
            businessDate?.let { formatBusinessDate(it, locale) }
        }
    }

    /** This device serves as a queue terminal (its device purpose is the dining queue). */
    private fun isQueueTerminal(): Boolean =
        CoreDevicePurposeLifecycle.current()?.type == BackendDeviceType.DINING_QUEUE

    /** The business date ("yyyy-MM-dd") in the medium date form of [locale]; the text itself when it does not read as a date. */
    private fun formatBusinessDate(date: String, locale: Locale): String =
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date) }.getOrNull()
            ?.let { DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(it) }
            ?: date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrderSyncBridge.localRolePublishedListeners += roleChanged
        selfSession = savedInstanceState?.getString("diningQueueSelfSession")
        // Customer mode is restored only on a queue terminal.
        terminalCustomerMode = queueTerminal && savedInstanceState?.getBoolean("diningQueueTerminalCustomerMode") == true
        savedInstanceState?.getStringArrayList("diningQueuePendingCommands")
            ?.forEach { encoded ->
                val command = decode(JSONObject(encoded))
                // Restored commands are keyed with an empty id, the same form submit
                // builds, so a resubmit after recreation finds its saved idempotency key instead
                // of making a new one.
                retryCommands[command.copy(id = "")] = command
            }
        lifecycleScope.launchIsolated { configureHardware(savedInstanceState) }
    }

    override fun onDestroy() {
        OrderSyncBridge.localRolePublishedListeners -= roleChanged
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("diningQueueSelfSession", selfSession)
        outState.putBoolean("diningQueueTerminalCustomerMode", terminalCustomerMode)
        // activity 回收前保存所有未完成业务请求，防止重建后重新生成幂等键。
        token?.let {
            outState.putLong("diningQueuePendingShop", it.shopId)
            outState.putLong("diningQueuePendingGeneration", it.generation)
            outState.putStringArrayList(
                "diningQueuePendingCommands",
                ArrayList(retryCommands.values.map { command -> command.encode().toString() })
            )
        }
    }

    private suspend fun configureHardware(savedInstanceState: Bundle?) {
        if (queueTerminal) {
            val current = CoreDevicePurposeLifecycle.current()
            // A terminal whose current purpose is missing or not DINING_QUEUE closes the page
            // before any staff session is bound.
            if (current == null || current.type != BackendDeviceType.DINING_QUEUE) {
                CoreLogger.w("DiningQueue", "排队终端硬件不一致，关闭页面 actual=${current?.type}")
                finish()
                return
            }
        }
        bindOrRecoverStaffSession(
            accounts = { repository.staffAccounts(it) },
            requirement = StaffSessionRequirement.ORDER,
            logTag = "DiningQueue",
            savedInstanceState = savedInstanceState,
        )
    }

    /**
     * On a queue terminal, the device purpose must also be bound to the same token.
     */
    fun isCurrent(token: ShopDataScopeToken): Boolean =
        this.token == token &&
            ShopDataScope.captureTokenOrNull() == token &&
            (!queueTerminal || CoreDevicePurposeLifecycle.capture()?.token == token)

    fun mutate(block: suspend CoroutineScope.() -> Unit) {
        val currentToken = token ?: return
        // busy is set synchronously before the coroutine starts, so a second tap arriving before
        // the block runs is rejected and only one mutation runs at a time.
        if (page.busy || !page.writable || !isCurrent(currentToken)) return
        page = page.copy(busy = true)
        lifecycleScope.launchIsolated {
            try {
                block()
            } finally {
                // busy is cleared only if the same binding is still current; after a shop or
                // generation change the page state belongs to the new binding and is left alone.
                if (isCurrent(currentToken)) page = page.copy(busy = false)
            }
        }
    }

    internal suspend fun load(token: ShopDataScopeToken, force: Boolean) {
        try {
            publish(token, force)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队资料刷新失败 token=$token", e)
            if (isCurrent(token)) {
                // loadFailed is set only when nothing has ever loaded, so existing data stays
                // visible after a later failure. Writing falls back to whether this device is the
                // local authority.
                page = page.copy(
                    loadFailed = !page.loaded,
                    refreshFailed = true,
                    writable = repository.isLocalAuthority(token),
                )
            }
        }
    }

    internal suspend fun refreshRemote(token: ShopDataScopeToken) {
        try {
            // Remote config is refreshed only when this device is the local authority.
            if (!repository.isLocalAuthority(token)) return
            // A read that takes longer than 25 s counts as a failure and sets refreshFailed.
            withTimeoutOrNull(25_000L) { DiningQueueConfigManager.refresh(token) }
                ?: error("排队配置读取超时 token=$token")
            if (isCurrent(token)) {
                page = page.copy(refreshFailed = false)
                // A successful refresh asks for a local reload. Both channels are conflated, so
                // many signals in a row lead to one pending reload.
                localChanges.trySend(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队后台配置刷新失败 token=$token", e)
            if (isCurrent(token)) {
                page = page.copy(refreshFailed = true)
            }
        }
    }

    suspend fun publish(token: ShopDataScopeToken, force: Boolean) {
        if (queueTerminal) {
            // With no current device purpose, nothing is published and the page is not closed.
            val current = CoreDevicePurposeLifecycle.current() ?: return
            if (current.type != BackendDeviceType.DINING_QUEUE) {
                finish()
                return
            }
        }
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        val remote = mode == OrderMutationAuthorityMode.REMOTE_AUTHORITY
        val view: DiningQueueView = if (!remote) {
            remoteReadAt = 0L
            repository.view(token)
        } else {
            val now = SystemClock.elapsedRealtime()
            // 远端读取 2.5 秒内不重复发起，强制刷新除外
            if (!force && remoteReadAt != 0L && now - remoteReadAt < 2_500L) return
            remoteReadAt = now
            requireNotNull(CollectionsKt__IterablesKt.remoteRead)(token)
        }
        val config = view.config
        var snapshot = view.snapshot
        val desks = view.desks
        val deskRows = withContext(Dispatchers.Default) { buildDeskRows(config, desks) }
        // The desk rows are built off the main thread. The binding may change while that runs, so
        // results for a stale token are dropped here.
        if (!isCurrent(token)) return
        if (queueTerminal && remote) {
            terminalBusinessDay = view.businessDate?.let { token to it }
            val receiptShopInfo = view.receiptShopInfo
            terminalReceiptShopInfo = receiptShopInfo
            val terminalShop = receiptShopInfo?.let { DiningQueueTerminalShopSnapshot(token, it) }
            // 在绑定身份锁内发布，保证终端门店信息属于当前绑定
            synchronized(ShopDataScope.bindingCoordinator.publishedIdentityLock) {
                ShopDataScope.requirePublishedBinding(token)
                DiningQueueTerminalShopStore.snapshot.value = terminalShop
            }
        }
        // The selected group is kept only if the new config still contains it; otherwise the
        // selection becomes null.
        val queueId = page.queueId?.takeIf { id ->
            config?.groups?.any { it.id == id } == true
        }
        // A remote terminal takes the name from the receipt shop info. Otherwise the cached shop
        // info is used only if its id matches the token's shop. In all other cases the name is
        // empty.
        val name = if (queueTerminal && remote) {
            view.receiptShopInfo?.name ?: ""
        } else {
            ShopInfoManager.peekShopInfo()?.takeIf { it.id == token.shopId }?.name ?: ""
        }
        // A snapshot without a screen flag keeps the last known value, so the display icon does
        // not fall back to off.
        if (snapshot.screenEnabled == null) {
            snapshot = snapshot.copy(screenEnabled = page.snapshot.screenEnabled)
        }
        page = page.copy(
            loading = false,
            loadFailed = false,
            refreshFailed = if (remote) false else page.refreshFailed,
            writable = mode != OrderMutationAuthorityMode.UNAVAILABLE,
            shopName = name,
            config = config,
            snapshot = snapshot,
            desks = desks,
            deskRows = deskRows,
            queueId = queueId,
        )
    }

    suspend fun submit(
        token: ShopDataScopeToken,
        action: DiningQueueCommandAction,
        ticketId: String = "",
        guests: Int = 0,
        phone: String = "",
        selfService: Boolean = false,
        confirmedQueueClear: Boolean = false,
    ): DiningQueueCommandResult {
        val command = DiningQueueCommand(action, ticketId, guests, phone, selfService, "", confirmedQueueClear)
        // The command without an id is the key, so a retry of the same action reuses the id
        // made on the first attempt. The entry is removed only after a result returns;
        // if the write or remote call throws, the entry stays and the next identical submit sends
        // the same requestId.
        val idempotent = retryCommands.getOrPut(command) {
            command.copy(id = UUID.randomUUID().toString())
        }
        val result = if (repository.isLocalAuthority(token)) {
            // The local sequence number is read before the write and passed into the state
            // execution.
            val localSn = OrderSyncBridge.currentLocalSn()
            repository.write(token, {}) { DiningQueueOperations.execute(this, token, localSn, idempotent) }
        } else {
            requireNotNull(CollectionsKt__IterablesKt.remoteSubmit)(token, idempotent)
        }
        retryCommands.remove(command)
        return result
    }

    override val compactPortraitTopBar: Boolean get() = queueTerminal

    override val topBarAccountAvatarVisible: Boolean get() = !queueTerminal && !selfService

    override fun openTopBarNetworkSettings(): Boolean =
        if (queueTerminal) launchSettings(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                listOf(
                    Settings.Panel.ACTION_WIFI,
                    Settings.ACTION_WIFI_SETTINGS
                )
            else listOf(Settings.ACTION_WIFI_SETTINGS),
            false
        ) else super.openTopBarNetworkSettings()

    @Composable
    override fun provideTopBarState(): PosTopBarState =
        super.provideTopBarState().let { state ->
            if (selfService) state.copy(searchVisible = false, statusItems = emptyList()) else state
        }

    @Composable
    override fun TopBarLeadingContent() {
        val voiceIcon = if (voice.enabled) R.drawable.pickup_voice_on
        else R.drawable.pickup_voice_off
        val screenIcon = if (page.snapshot.screenEnabled == true) R.drawable.pickup_display_on
        else R.drawable.pickup_display_off
        if (queueTerminal && isPortraitWindow()) {
            DiningQueueTerminalTopBar(
                selfService = selfService,
                voiceIcon = voiceIcon,
                screenIcon = screenIcon,
                onVoice = { voiceSettings = true },
                onScreen = ::openScreenSettings,
                onStaffMode = ::requestStaffModeReturn,
                onSettings = ::openTerminalSettings,
            )
        } else {
            CoreAdaptiveFlowRow(
                horizontalArrangement = Arrangement.spacedBy(25.sdp),
            ) {
                if (selfService) {
                    TextButton(onClick = ::requestStaffModeReturn) {
                        Text(stringResource(R.string.dining_queue_exit_self_service))
                    }
                } else {
                    PickupIconButton(voiceIcon, stringResource(R.string.tip_pickup_voice_settings)) {
                        voiceSettings = true
                    }
                    PickupIconButton(screenIcon, stringResource(R.string.tip_pickup_display_settings)) {
                        openScreenSettings()
                    }
                }
            }
        }
    }

    @Composable
    override fun PageContent() {
        BackHandler(enabled = selfService, onBack = ::goHome)
        val currentPage = page
        val currentInput = input
        DiningQueueScreen(
            page = currentPage,
            input = currentInput,
            selfService = selfService,
            onInput = ::updateInput,
            onTake = ::takeNumber,
            onRecall = ::recall,
            onChangeStatus = ::changeStatus,
            onRelease = ::release,
            onSelfService = ::enterSelfService,
            onPrintQueue = ::printQueue,
            queueTerminal = queueTerminal,
            onGroup = { queueId ->
                if (!currentPage.busy) page = page.copy(queueId = queueId)
            },
        )
        DiningQueueDialogs(
            page = page,
            prompt = prompt,
            selfService = selfService,
            managementEnabled = !queueTerminal,
            onDismiss = { prompt = null },
            onConfirm = ::confirm,
            onSeat = ::seat,
            onPrint = ::print,
        )
        if (voiceSettings) {
            DiningQueueVoiceDialog(
                value = voice,
                rules = page.config?.rules,
                onDismiss = { voiceSettings = false },
                onSave = ::saveVoice,
            )
        }
        screenSettings?.let { options ->
            token?.let { token ->
                PickupScreenSettingsDialog(
                    list = options,
                    onSaved = { screenSettings = null },
                    onDismiss = { screenSettings = null },
                    diningQueue = true,
                    save = { requireNotNull(CollectionsKt__IterablesKt.saveScreens)(token, it) },
                )
            }
        }
    }

    internal fun goHome() {
        if (page.busy) return
        when {
            // On a terminal, back only asks for the staff-mode confirmation while in self service.
            // In staff mode it does nothing.
            queueTerminal -> if (selfService) requestStaffModeReturn()

            selfSession != null -> returnRequested = true
            else -> finishToPreviousPage("dining_queue.home")
        }
    }

    fun requestStaffModeReturn(): Unit = if (queueTerminal && selfService && !page.busy) {
        returnRequested = true
    } else Unit

    @Composable
    override fun OverlayContent() {
        if (queueTerminal && selfService && returnRequested) {
            DiningQueueStaffModeConfirmDialog(
                busy = page.busy,
                onDismiss = { returnRequested = false },
                onConfirm = ::confirmStaffModeReturn,
            )
        }
        // This path is for non-terminal self service only. Confirming ends the self session, and
        // dismissing keeps it.
        selfSession?.takeIf { !queueTerminal && returnRequested }?.let { creator ->
            DiningQueueReturnDialog(
                creator,
                {
                    returnRequested = false
                    selfSession = null
                },
                { returnRequested = false },
            )
        }
    }

    internal fun openScreenSettings() {
        val currentToken = token ?: return
        if (page.busy || !page.writable) return
        mutate {
            screenSettings = requireNotNull(CollectionsKt__IterablesKt.listScreens)(currentToken)
        }
    }

    /**
     * Dialogs, input and the desk picker are cleared before the mode flips, so nothing opened in
     * one mode is shown in the other.
     */
    fun switchTerminalMode() {
        if (!queueTerminal || page.busy) return
        returnRequested = false
        prompt = null
        voiceSettings = false
        screenSettings = null
        input = DiningQueueInput()
        page = page.copy(deskPicker = false)
        terminalCustomerMode = !terminalCustomerMode
    }

}

// The queue page's data watch (reloads on refresh requests and on changes of the queue and desk
// tables), which the shrinker had merged into PosApplicationOnCreate22Task.

internal suspend fun observeDiningQueue(scope: CoroutineScope, activity: DiningQueueActivity) {
    val refreshEvents = activity.refreshRequests
    val invalidationTracker = CoreDatabaseManager.database.invalidationTracker
    val dependencies = arrayOf(
        "dining_queue_ticket",
        "dining_queue_counter",
        "desk_info",
        "desk_model",
        "desk_area",
    )
    val observer = object : InvalidationTracker.Observer(dependencies) {
        // This only signals the loop. trySend never suspends, so Room's invalidation callback
        // is never blocked, and its result is ignored.
        override fun onInvalidated(tables: Set<String>) {
            activity.localChanges.trySend(Unit)
        }
    }
    var activeLoadJob: Job? = null
    try {
        // If registration fails, the loop still runs, but only explicit refresh requests
        // trigger loads.
        try {
            withContext(Dispatchers.IO) {
                invalidationTracker.addObserver(observer)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队数据监听登记失败", e)
        }
        scope.launch {
            activity.collectRefreshTriggers()
        }
        // This queues the initial load before the first select.
        refreshEvents.trySend(Unit)
        while (true) {
            // The result is true for a local table change and false for an explicit refresh
            // request.
            val localChanged = select<Boolean> {
                refreshEvents.onReceive { false }
                activity.localChanges.onReceive { true }
            }
            // Events that arrive without a token are dropped, not deferred.
            val token = activity.token ?: continue
            activity.load(token, localChanged)
            // A replay starts only for local changes, and only when no earlier replay is still
            // active.
            if (localChanged && activeLoadJob?.isActive != true) {
                activeLoadJob = scope.launchIsolated {
                    DiningQueueActivity.silentReplayActiveTables(activity, token)
                }
            }
        }
    } finally {
        // The finally block removes the observer on cancellation too, even when addObserver
        // had failed.
        invalidationTracker.removeObserver(observer)
    }
}

// The queue page's ticket print step, which the shrinker had merged into the Compose runtime's
// RecompositionRunnerCoroutine.

/**
 * 打印排队小票并展示结果提示。
 */
internal suspend fun printDiningQueueTicket(
    shopToken: ShopDataScopeToken,
    activity: DiningQueueActivity,
    ticket: DiningQueueTicket,
    receiptConfig: DiningQueueConfig,
    shopInfo: DiningQueueReceiptShopInfo,
    submitTicket: suspend (DiningQueueTicket, ShopDataScopeToken, DiningQueueReceiptShopInfo, DiningQueueConfig) -> Boolean
) {
    try {
        val accepted = withContext(Dispatchers.IO) {
            submitTicket(ticket, shopToken, shopInfo, receiptConfig)
        }
        // false means the ticket was not queued; the notice is shown only while the activity
        // still matches this shop token.
        if (!accepted && activity.isCurrent(shopToken)) {
            CoreProminentNoticeManager.showError(activity.getString(R.string.core_common_print_job_not_queued))
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        CoreLogger.e(
            tag = "DiningQueue",
            message = "排队小票提交失败 token=$shopToken ticket=$ticket",
            throwable = e
        )
        if (activity.isCurrent(shopToken)) {
            CoreProminentNoticeManager.showError(activity.getString(R.string.core_common_print_job_not_queued))
        }
    }
}
