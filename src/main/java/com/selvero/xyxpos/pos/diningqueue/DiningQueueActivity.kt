/*
 * Runs the dining queue page, used either by staff on a POS or as a dedicated queue terminal that
 * switches between staff mode and customer self service. Ticket taking, opening, stopping and
 * resetting the queue, calling, missing, requeuing and seating tickets, printing, call voice and
 * display screen settings are all handled here. After the hardware and binding checks,
 * bindOrRecoverStaffSession stores the shop token and starts observeDiningQueue. That loop waits
 * on the refreshRequests and localChanges channels and calls load, then publish, which rebuilds
 * the Compose-backed page state. User actions pass through mutate, which holds page.busy while
 * they run, and business commands pass through submit, which keeps one idempotency key per command
 * in retryCommands, saved across activity recreation. Every asynchronous result is dropped unless
 * isCurrent still holds for the token it started with.
 */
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
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.diningqueue.CollectionsKt__IterablesKt
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import com.selvero.xyxpos.core.ui.time.formatBusinessDate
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
import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupNumberFont
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.core.ui.image.CoreGlideDrawableImage

/** 员工模式与取号终端共用的独立排队页面。 */
class DiningQueueActivity : BasePosActivity() {
    /**
     * Evaluated once, on first read, without synchronization, so the page keeps the device purpose
     * it saw then; configureHardware and publish check the purpose again and close the page when
     * it is no longer the dining queue.
     */
    val queueTerminal by lazy(LazyThreadSafetyMode.NONE) { isQueueTerminal() }
    /**
     * On a queue terminal the base activity neither requires a staff login nor manages POS
     * peripherals; on a staff device both stay on.
     */
    override val requiresStaffAuthorization: Boolean get() = !queueTerminal
    override val managesPosPeripherals: Boolean get() = !queueTerminal

    /**
     * Null until bindOrRecoverStaffSession binds the page; every action returns early while it is
     * null, and isCurrent compares each finished task's token against it.
     */
    internal var token: ShopDataScopeToken? = null
    /**
     * Elapsed-realtime millisecond mark of the last remote read, used by publish to throttle
     * reads; 0 means no remote read yet or the last load was local.
     */
    private var remoteReadAt = 0L
    /**
     * Set only by publish on a terminal under remote authority; print hands it to printReceipt,
     * which loads the bound shop's info when it is null.
     */
    internal var terminalReceiptShopInfo: DiningQueueReceiptShopInfo? = null
    private val repository = DiningQueueRepository
    /**
     * Conflated, so any number of trySend calls before the loop receives collapse into one reload,
     * and trySend never suspends the sender.
     */
    internal val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Same conflated signal, but the loop treats a value from here as a local change: the load is
     * forced past the remote throttle and a silent replay of pending messages may start.
     */
    internal val localChanges = Channel<Unit>(Channel.CONFLATED)

    /**
     * Compose state; it is always replaced by a copy so every change triggers recomposition.
     */
    var page by mutableStateOf(DiningQueuePageState())
    /**
     * Paired with the token it was read under, so the top bar can refuse a business date published
     * for an older binding.
     */
    private var terminalBusinessDay by mutableStateOf<Pair<ShopDataScopeToken, String>?>(null)
    internal var input by mutableStateOf(DiningQueueInput())
    var prompt by mutableStateOf<DiningQueuePrompt?>(null)
    /**
     * Name of the staff member who started self service on a staff device; any non-null value,
     * including an empty string, means self service is on, and it is saved in the instance state.
     */
    var selfSession by mutableStateOf<String?>(null)
        internal set
    /**
     * The terminal's own self-service flag; it is flipped only by switchTerminalMode.
     */
    private var terminalCustomerMode by mutableStateOf(false)
    /**
     * Opens the return-to-staff confirmation in OverlayContent; it is cleared when that dialog is
     * dismissed or confirmed.
     */
    var returnRequested by mutableStateOf(false)
    var voiceSettings by mutableStateOf(false)
    internal var voice by mutableStateOf(DiningQueueVoice())
    /**
     * A non-null list opens the screen settings dialog with those options; null closes it.
     */
    var screenSettings by mutableStateOf<List<PickupScreenConfig>?>(null)

    // 以去掉 requestId 的命令为键，重试同一请求时沿用首次生成的幂等键
    private val retryCommands = linkedMapOf<DiningQueueCommand, DiningQueueCommand>()
    /**
     * Kept as one lambda instance so onDestroy removes exactly the listener onCreate added; a role
     * change only asks the queue loop for a reload.
     */
    private val roleChanged: () -> Unit = { refreshRequests.trySend(Unit) }
    /**
     * True in either form of self service: a terminal in customer mode, or a staff device with a
     * self session.
     */
    val selfService: Boolean get() = terminalCustomerMode || selfSession != null

    @Composable
    override fun topBarBusinessDayText(): String? {
        // Off a terminal the base activity's business day is used.
        if (!queueTerminal) return super.topBarBusinessDayText()
        // Collected so the text recomposes when the shop binding moves to a new generation.
        val generation by ShopDataScope.bindingGenerationState
            .collectAsStateWithLifecycle()
        val published = terminalBusinessDay
        val locale = Locale.getDefault()
        return remember(generation, published, locale) {
            // The date is shown only when the published token matches both the current generation
            // and the captured token; e.g. a date published under generation 7 is hidden once the
            // binding reaches generation 8, until publish stores a new pair.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before binding starts so a host role change at any point queues a reload.
        OrderSyncBridge.localRolePublishedListeners += roleChanged
        selfSession = savedInstanceState?.getString("diningQueueSelfSession")
        // Customer mode is restored only on a terminal; a saved true on a staff device is ignored.
        terminalCustomerMode = queueTerminal && savedInstanceState?.getBoolean("diningQueueTerminalCustomerMode") == true
        // Each saved entry is a JSON-encoded command that still carries the requestId it was first
        // sent with.
        savedInstanceState?.getStringArrayList("diningQueuePendingCommands")
            ?.forEach { encoded ->
                val command = decode(JSONObject(encoded))
                // Restored commands are keyed with an empty id, the same form submit
                // builds, so a resubmit after recreation finds its saved idempotency key instead
                // of making a new one.
                retryCommands[command.copy(id = "")] = command
            }
        // The purpose check and the shop and staff binding run in a coroutine; restored commands
        // are dropped there when the binding changed.
        lifecycleScope.launchIsolated { configureHardware(savedInstanceState) }
    }

    override fun onDestroy() {
        // Unregistered so the bridge no longer calls into a destroyed page.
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
        // A terminal whose purpose is gone or changed closes the page instead of binding.
        if (queueTerminal) {
            val current = CoreDevicePurposeLifecycle.current()
            if (current == null || current.type != BackendDeviceType.DINING_QUEUE) {
                CoreLogger.w("DiningQueue", "排队终端硬件不一致，关闭页面 actual=${current?.type}")
                finish()
                return
            }
        }
        // The shop's staff accounts come from the queue repository; the ORDER requirement makes
        // the current login check apply on staff devices.
        bindOrRecoverStaffSession(
            accounts = { repository.staffAccounts(it) },
            requirement = StaffSessionRequirement.ORDER,
            logTag = "DiningQueue",
            savedInstanceState = savedInstanceState,
        )
    }

    /**
     * Three checks: the page is still bound to this token, the shop scope still captures it, and
     * on a terminal the device purpose was captured under the same token.
     */
    fun isCurrent(token: ShopDataScopeToken): Boolean =
        this.token == token &&
            ShopDataScope.captureTokenOrNull() == token &&
            (!queueTerminal || CoreDevicePurposeLifecycle.capture()?.token == token)

    /**
     * Runs one write action at a time; it does nothing while unbound, busy, read-only or stale.
     */
    fun mutate(block: suspend CoroutineScope.() -> Unit) {
        val currentToken = token ?: return
        if (page.busy || !page.writable || !isCurrent(currentToken)) return
        // busy is set before launching, so a second tap in the same frame returns at the check
        // above.
        page = page.copy(busy = true)
        lifecycleScope.launchIsolated {
            try {
                block()
            } finally {
                // busy is cleared only if the binding is unchanged; if the binding changed, the
                // page copy is left as it is.
                if (isCurrent(currentToken)) page = page.copy(busy = false)
            }
        }
    }

    /**
     * Wraps publish so one failed load only marks the page instead of ending the queue loop.
     */
    internal suspend fun load(token: ShopDataScopeToken, force: Boolean) {
        try {
            publish(token, force)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so stopping the loop is never treated as a load failure.
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队资料刷新失败 token=$token", e)
            if (isCurrent(token)) {
                // loadFailed is set only before the first successful load, so a later failure
                // keeps the shown data; writability falls back to whether this device is the local
                // authority.
                page = page.copy(
                    loadFailed = !page.loaded,
                    refreshFailed = true,
                    writable = repository.isLocalAuthority(token),
                )
            }
        }
    }

    /**
     * Refreshes the queue config from the backend; it runs only when this device is the local
     * authority.
     */
    internal suspend fun refreshRemote(token: ShopDataScopeToken) {
        try {
            if (!repository.isLocalAuthority(token)) return
            // A 25-second limit; a timeout, or a null result from refresh, raises the error below
            // and is handled as a failure.
            withTimeoutOrNull(25_000L) { DiningQueueConfigManager.refresh(token) }
                ?: error("排队配置读取超时 token=$token")
            if (isCurrent(token)) {
                page = page.copy(refreshFailed = false)
                // A successful refresh is pushed through localChanges, so the loop reloads with
                // force and may replay pending messages.
                localChanges.trySend(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队后台配置刷新失败 token=$token", e)
            if (isCurrent(token)) {
                // Only the flag is set; the data already shown stays.
                page = page.copy(refreshFailed = true)
            }
        }
    }

    suspend fun publish(token: ShopDataScopeToken, force: Boolean) {
        if (queueTerminal) {
            // With no device purpose the load quietly stops; a purpose of another type closes the
            // page.
            val current = CoreDevicePurposeLifecycle.current() ?: return
            if (current.type != BackendDeviceType.DINING_QUEUE) {
                finish()
                return
            }
        }
        // The authority mode picks the source: local repository tables, or the remote read through
        // CollectionsKt__IterablesKt.
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        val remote = mode == OrderMutationAuthorityMode.REMOTE_AUTHORITY
        val view: DiningQueueView = if (!remote) {
            // Resetting the mark lets the first remote read after a switch from local authority
            // run at once.
            remoteReadAt = 0L
            repository.view(token)
        } else {
            val now = SystemClock.elapsedRealtime()
            // 远端读取 2.5 秒内不重复发起，强制刷新除外
            if (!force && remoteReadAt != 0L && now - remoteReadAt < 2_500L) return
            remoteReadAt = now
            // requireNotNull throws when no remote reader is set; load catches it and marks the
            // refresh failed.
            requireNotNull(CollectionsKt__IterablesKt.remoteRead)(token)
        }
        val config = view.config
        var snapshot = view.snapshot
        val desks = view.desks
        // Desk rows are built on the default dispatcher so large desk lists do not block the main
        // thread.
        val deskRows = withContext(Dispatchers.Default) { buildDeskRows(config, desks) }
        // The binding may have changed while reading or building rows; a stale result is dropped
        // before any state is written.
        if (!isCurrent(token)) return
        // Only a terminal under remote authority publishes the business date and the receipt shop
        // info; other devices use their own shop data.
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
        // The selected queue is kept only while the new config still has a group with that id;
        // e.g. a selection of group A with groups B and C left becomes null.
        val queueId = page.queueId?.takeIf { id ->
            config?.groups?.any { it.id == id } == true
        }
        val name = if (queueTerminal && remote) {
            // A terminal under remote authority takes the name from the receipt shop info;
            // otherwise the cached shop info is used only when its id is the bound shop, else the
            // name is empty.
            view.receiptShopInfo?.name ?: ""
        } else {
            ShopInfoManager.peekShopInfo()?.takeIf { it.id == token.shopId }?.name ?: ""
        }
        // A view that does not report the screen flag keeps the last known value, so the display
        // icon does not flip to off.
        if (snapshot.screenEnabled == null) {
            snapshot = snapshot.copy(screenEnabled = page.snapshot.screenEnabled)
        }
        // writable is false only when the authority is UNAVAILABLE; refreshFailed is cleared by a
        // successful remote read but kept for local loads, where refreshRemote owns it.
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
        // Every field except the id is part of the key; e.g. a retry with a different guest count
        // or phone is a new command and gets a new id.
        val command = DiningQueueCommand(action, ticketId, guests, phone, selfService, "", confirmedQueueClear)
        // The command without an id is the key, so a retry of the same action reuses the id
        // made on the first attempt. The entry is removed only after a result returns;
        // if the write or remote call throws, the entry stays and the next identical submit sends
        // the same requestId.
        val idempotent = retryCommands.getOrPut(command) {
            command.copy(id = UUID.randomUUID().toString())
        }
        // Under local authority the command runs inside a repository write with the local serial
        // number taken just before; otherwise it goes to the remote submit handler, which must be
        // set.
        val result = if (repository.isLocalAuthority(token)) {
            val localSn = OrderSyncBridge.currentLocalSn()
            repository.write(token, {}) { DiningQueueOperations.execute(this, token, localSn, idempotent) }
        } else {
            requireNotNull(CollectionsKt__IterablesKt.remoteSubmit)(token, idempotent)
        }
        retryCommands.remove(command)
        return result
    }

    /**
     * Terminals use the compact portrait top bar.
     */
    override val compactPortraitTopBar: Boolean get() = queueTerminal

    /**
     * The account avatar is hidden on terminals and in any self service.
     */
    override val topBarAccountAvatarVisible: Boolean get() = !queueTerminal && !selfService

    /**
     * On a terminal the network action opens Wi-Fi settings, listing the quick panel first on
     * Android 10 and later and the full settings screen after it; staff devices keep the base
     * behaviour.
     */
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

    /**
     * Self service hides search and the status items so customers only see the queue page.
     */
    @Composable
    override fun provideTopBarState(): PosTopBarState =
        super.provideTopBarState().let { state ->
            if (selfService) state.copy(searchVisible = false, statusItems = emptyList()) else state
        }

    @Composable
    override fun TopBarLeadingContent() {
        // Icons follow the current voice flag and the screen flag; an unknown screen flag (null)
        // shows the off icon.
        val voiceIcon = if (voice.enabled) R.drawable.pickup_voice_on
        else R.drawable.pickup_voice_off
        val screenIcon = if (page.snapshot.screenEnabled == true) R.drawable.pickup_display_on
        else R.drawable.pickup_display_off
        // A terminal in a portrait window gets its own compact bar, with callbacks for voice,
        // screen, staff mode and settings.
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
                // Home, the queue / history tabs, voice and screen settings; on a terminal the
                // settings action, or in its self service the staff-mode hold area.
                DiningQueueActivityLambda18(this@DiningQueueActivity, voiceIcon, screenIcon)(this)
            }
        }
    }

    @Composable
    override fun PageContent() {
        // In self service the system back goes through goHome, which asks for confirmation instead
        // of leaving.
        BackHandler(enabled = selfService, onBack = ::goHome)
        val currentPage = page
        val currentInput = input
        DiningQueueScreen(
            state = currentPage,
            input = currentInput,
            // Staff mode shows the queue status beside the entry form; self service shows the
            // welcome panel and, when the queue is not open, the full-page status.
            compact = !selfService,
            onInput = ::updateInput,
            onTake = ::takeNumber,
            onQueue = { index ->
                if (!currentPage.busy) page = page.copy(queueId = currentPage.config?.groups?.getOrNull(index)?.id)
            },
            onStart = ::start,
            onPrompt = ::openTicket,
            onSelfService = ::enterSelfService,
            onRetry = { refreshRequests.trySend(Unit) },
            adaptive = queueTerminal,
            onBack = { goHome() },
            onManage = DiningQueueActivityLambda6(this, 2),
        )
        // Ticket management is turned off in the dialogs on a terminal.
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
            // The dialog gets the queue rules so it can show the call texts; saving goes through
            // saveVoice.
            DiningQueueVoiceDialog(
                value = voice,
                rules = page.config?.rules,
                onDismiss = { voiceSettings = false },
                onSave = ::saveVoice,
            )
        }
        // The screen dialog is shown only while bound; saving uses the token captured here and
        // must have a save handler set.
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

    /**
     * Ignored while busy; a terminal in self service asks to return to staff mode and in staff
     * mode does nothing, a staff device in self service asks for confirmation, and otherwise the
     * page closes.
     */
    internal fun goHome() {
        if (page.busy) return
        when {
            queueTerminal -> if (selfService) requestStaffModeReturn()

            selfSession != null -> returnRequested = true
            else -> finishToPreviousPage("dining_queue.home")
        }
    }

    /**
     * Only a terminal in self service that is not busy raises the confirmation.
     */
    fun requestStaffModeReturn(): Unit = if (queueTerminal && selfService && !page.busy) {
        returnRequested = true
    } else Unit

    @Composable
    override fun OverlayContent() {
        // Terminal case: confirming switches the terminal back to staff mode.
        if (queueTerminal && selfService && returnRequested) {
            DiningQueueStaffModeConfirmDialog(
                busy = page.busy,
                onDismiss = { returnRequested = false },
                onConfirm = ::confirmStaffModeReturn,
            )
        }
        // Staff-device case: the dialog shows the name of the staff member who started self
        // service.
        selfSession?.takeIf { !queueTerminal && returnRequested }?.let { creator ->
            DiningQueueReturnDialog(
                creator,
                {
                    // As DiningQueueActivityLambda0 kind 12: the session ends with a fresh form.
                    returnRequested = false
                    selfSession = null
                    // The form restarts at revision 0 with printing off.
                    input = DiningQueueInput(formRevision = 0, print = false)
                },
                { returnRequested = false },
            )
        }
    }

    /**
     * Checked here as well as in mutate; the list is fetched inside mutate so the page stays busy
     * until the dialog has data.
     */
    internal fun openScreenSettings() {
        val currentToken = token ?: return
        if (page.busy || !page.writable) return
        mutate {
            screenSettings = requireNotNull(CollectionsKt__IterablesKt.listScreens)(currentToken)
        }
    }

    /**
     * Closes every dialog, clears the form and hides the desk picker before toggling, so neither
     * mode starts with the other's state.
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


    /**
     * Binds the page to the current shop scope and, off a queue terminal, to the staff member
     * logged in on this device ([requirement]: the staff list of the shop must hold the current
     * login). Commands saved before a recreation are kept only when they were saved under the same
     * binding. Then the data watch, the remote config refresh and the voice load start.
     */
    private suspend fun bindOrRecoverStaffSession(
        accounts: suspend (ShopDataScopeToken) -> List<PosStaffAccount>,
        requirement: StaffSessionRequirement,
        logTag: String,
        savedInstanceState: Bundle?,
    ) {
        // Without a shop binding the page cannot load and closes.
        val current = ShopDataScope.captureTokenOrNull()
        if (current == null) {
            CoreLogger.w(logTag, "排队页面无门店绑定，关闭页面")
            finish()
            return
        }
        // Without saved state both values are -1 and the comparison below clears the map; e.g.
        // commands saved under shop 42, generation 3 are dropped when the page returns under
        // generation 4.
        val savedShop = savedInstanceState?.getLong("diningQueuePendingShop", -1L) ?: -1L
        val savedGeneration = savedInstanceState?.getLong("diningQueuePendingGeneration", -1L) ?: -1L
        if (savedShop != current.shopId || savedGeneration != current.generation) retryCommands.clear()
        // requiresStaffAuthorization is false on a terminal, so only staff devices check the login
        // against the shop's staff list.
        if (requirement == StaffSessionRequirement.ORDER && requiresStaffAuthorization) {
            val staff = accounts(current)
            val session = PosStaffSession.loadCurrentLoginSession()
            if (session == null || staff.none { it.id == session.staffId }) {
                CoreLogger.w(logTag, "排队页面无有效员工登录，关闭页面 token=$current")
                finish()
                return
            }
        }
        // Checked again after the suspending staff lookups: if the binding changed or the page is
        // finishing, nothing is bound or started.
        if (ShopDataScope.captureTokenOrNull() != current || isFinishing) return
        token = current
        // Each started task runs in its own isolated coroutine on the lifecycle scope with the
        // token captured here.
        lifecycleScope.launchIsolated { observeDiningQueue(this, this@DiningQueueActivity) }
        lifecycleScope.launchIsolated { DiningQueueActivityOnCreateSuspend(this@DiningQueueActivity, current, 0)(null) }
        lifecycleScope.launchIsolated { DiningQueueActivityOnCreateSuspend(this@DiningQueueActivity, current, 1)(null) }
    }

    /** Further reasons to reload: a new shop binding generation and a change of the host role. */
    internal suspend fun collectRefreshTriggers() {
        // Pairs the binding generation with the host state; distinctUntilChanged skips repeats and
        // drop(1) skips the first pair, since observeDiningQueue already asks for the first load
        // itself.
        combine(ShopDataScope.bindingGenerationState, OrderSyncBridge.localHostState) { generation, host ->
            generation to host
        }.distinctUntilChanged().drop(1).collect { refreshRequests.trySend(Unit) }
    }

    internal fun updateInput(next: DiningQueueInput) {
        val guests = next.guests
        val previous = input
        input = next
        // Only self service checks for a group match, and only when the guest text changed.
        if (selfService && previous.guests != guests) {
            val config = page.config
            // No warning while the queue is not accepting tickets or has no groups.
            if (config != null && (page.snapshot.accepting && !config.groups.isEmpty())) {
                val count = guests.toIntOrNull()
                // A positive count with no group to issue from is a mismatch; non-numeric text or
                // zero gives no warning.
                if (count != null && count > 0 && config.groupForIssue(count, true) == null) {
                    // E.g. going from "2" (matched) to "20" (no group) warns once; then "201"
                    // after "20" does not warn again, because the earlier count already had no
                    // group.
                    val previousCount = previous.guests.toIntOrNull() ?: 0
                    // Warn only when the guest count newly stops matching a queue group
                    if (previousCount <= 0 || config.groupForIssue(previousCount, true) != null) {
                        CoreProminentNoticeManager.showWarning(getString(R.string.queue_no_match))
                    }
                }
            }
        }
    }

    /** Issues a ticket for the guests and phone of the form (self service when in self service). */
    internal fun takeNumber() {
        val currentToken = token ?: return
        val form = input
        // Guest text that is not a number makes the tap do nothing.
        val guests = form.guests.toIntOrNull() ?: return
        // The mode is captured at tap time, so a mode change while the issue runs does not alter
        // the ticket.
        val self = selfService
        mutate { takeNumberIssue(this@DiningQueueActivity, currentToken, guests, form, self) }
    }

    /** Opens the queue for new tickets. */
    internal fun start() {
        val currentToken = token ?: return
        // Nothing is shown after the command; the queue loop reloads the page from the data
        // change.
        mutate { submit(currentToken, DiningQueueCommandAction.START) }
    }

    /** Shows the details of the ticket with [ticketId] (waiting or closed today). */
    internal fun openTicket(ticketId: String) {
        val snapshot = page.snapshot
        // Waiting tickets are searched before history; an unknown id opens nothing.
        val ticket = (snapshot.waiting + snapshot.history).firstOrNull { it.id == ticketId } ?: return
        prompt = DiningQueuePrompt.Details(ticket)
    }

    /** Self service: the staff member who opened it is kept so the page can return to them. */
    internal fun enterSelfService() {
        if (page.busy) return
        // On a terminal this only enters customer mode; a second call while already in customer
        // mode changes nothing.
        if (queueTerminal) {
            if (!terminalCustomerMode) switchTerminalMode()
            return
        }
        // The form revision is bumped to start a fresh form while keeping the print choice.
        input = DiningQueueInput(formRevision = input.formRevision + 1, print = input.print)
        prompt = null
        // With no login session the name is empty, yet the non-null value still turns self service
        // on.
        selfSession = PosStaffSession.peekCurrentLoginSession()?.staffName.orEmpty()
    }

    /** Runs the confirmed prompt: reset, stop, or a call / miss / requeue of a ticket. */
    internal fun confirm(value: DiningQueuePrompt) {
        // A seat or details choice only opens that prompt.
        if (value is DiningQueuePrompt.Seat || value is DiningQueuePrompt.Details) {
            // These prompts are only opened, and not while busy.
            if (!page.busy) prompt = value
            return
        }
        val currentToken = token ?: return
        mutate {
            val result = when (value) {
                // Reset is the only command sent with the queue-clear confirmation set.
                DiningQueuePrompt.Reset -> submit(currentToken, DiningQueueCommandAction.RESET, confirmedQueueClear = true)
                DiningQueuePrompt.Stop -> submit(currentToken, DiningQueueCommandAction.STOP)
                is DiningQueuePrompt.TicketAction -> submit(
                    currentToken,
                    when (value.action) {
                        DiningQueueAction.CALL -> DiningQueueCommandAction.CALL
                        DiningQueueAction.MISS -> DiningQueueCommandAction.MISS
                        DiningQueueAction.REQUEUE -> DiningQueueCommandAction.REQUEUE
                    },
                    ticketId = value.ticket.id,
                )
                else -> return@mutate
            }
            // After the command, a stale page is left untouched.
            if (!isCurrent(currentToken)) return@mutate
            prompt = null
            // The announcement text is shown only when call voice is on.
            result.announcementText?.takeIf { voice.enabled }?.let { text ->
                CoreProminentNoticeManager.showSuccess(text)
            }
        }
    }

    /** Seats the ticket's party at [desk]; off a terminal the order page may open next. */
    internal fun seat(ticket: DiningQueueTicket, desk: DiningQueueDesk, openOrderPage: Boolean) {
        val currentToken = token ?: return
        // The seating and any order page step run inside mutate, so the page is busy until they
        // finish.
        mutate { seatQueueTicket(ticket, desk, openOrderPage, currentToken) }
    }

    /** Prints the ticket again. */
    internal fun print(ticket: DiningQueueTicket) {
        // Printing does not go through mutate, so it neither sets busy nor needs a writable page;
        // config and receipt shop info are captured at tap time.
        val currentToken = token ?: return
        val config = page.config
        val shopInfo = terminalReceiptShopInfo
        lifecycleScope.launchIsolated { printReceipt(currentToken, ticket, config, shopInfo) }
    }

    /**
     * Prints a queue ticket with the queue config; the shop facts are the terminal's receipt shop
     * info, else the bound shop's.
     */
    internal suspend fun printReceipt(
        currentToken: ShopDataScopeToken,
        ticket: DiningQueueTicket,
        config: DiningQueueConfig?,
        shopInfo: DiningQueueReceiptShopInfo?,
    ) {
        // Without a queue config nothing is printed and no notice is shown.
        val receiptConfig = config ?: return
        // The loaded shop info is read on the IO dispatcher; if that also gives null, printing
        // stops silently.
        val receiptShop = shopInfo
            ?: withContext(Dispatchers.IO) { DiningQueueReceiptShopInfo.load(currentToken) }
            ?: return
        // The ticket is handed to submitDiningQueueTicket through printDiningQueueTicket, which
        // reports a job that was not queued.
        printDiningQueueTicket(currentToken, this, ticket, receiptConfig, receiptShop, ::submitDiningQueueTicket)
    }

    internal fun saveVoice(next: DiningQueueVoice) {
        val currentToken = token ?: return
        lifecycleScope.launchIsolated {
            // A voice setting without a language is saved as "ENGLISH".
            PickupLocalSettings.saveVoice(
                this@DiningQueueActivity,
                PickupScreenConfig(voice = next.enabled, language = next.language?.name ?: "ENGLISH"),
                currentToken,
            )
            // The new voice is applied and the dialog closed only if the page is still bound to
            // the same shop; otherwise the dialog stays open.
            if (isCurrent(currentToken)) {
                voice = next
                voiceSettings = false
            }
        }
    }

    internal fun openTerminalSettings() {
        // Terminal settings open only from staff mode and when not busy.
        if (!queueTerminal || selfService || page.busy) return
        JumpCenter.dispatch(this, JumpCenter.settingActivityUri(null), null)
    }

    /** Leaves terminal customer mode for staff mode. */
    internal fun confirmStaffModeReturn() {
        // Because switchTerminalMode toggles, this guard makes the call only ever go from customer
        // mode to staff mode.
        if (!queueTerminal || !selfService || page.busy) return
        switchTerminalMode()
    }

    companion object {
        /**
         * After a local change of the queue tables, sends the pending business messages (the
         * change this device wrote) to the peers at once, without any notice; a failed round is
         * only logged and the outbox loop retries it.
         */
        internal suspend fun silentReplayActiveTables(activity: DiningQueueActivity, token: ShopDataScopeToken) {
            // A stale page starts no replay.
            if (!activity.isCurrent(token)) return
            try {
                withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher; the result is not used here.
                    OrderSyncTaskService.businessMessageManager.replayPendingMessagesWithResult()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure is logged only; the next local change may start another replay.
                CoreLogger.e("DiningQueue", "排队变更补发失败 token=$token", e)
            }
        }
    }

}

// The queue page's data watch (reloads on refresh requests and on changes of the queue and desk
// tables), which the shrinker had merged into PosApplicationOnCreate22Task.

internal suspend fun observeDiningQueue(scope: CoroutineScope, activity: DiningQueueActivity) {
    // The same conflated channels the activity writes to; the loop is their only reader.
    val refreshEvents = activity.refreshRequests
    val invalidationTracker = CoreDatabaseManager.database.invalidationTracker
    // Table names passed to the change observer; a change in any of them signals the loop.
    val dependencies = arrayOf(
        "dining_queue_ticket",
        "dining_queue_counter",
        "desk_info",
        "desk_model",
        "desk_area",
    )
    // The queue's flags (accepting, reset) live in core_key_value, so the observer watches it
    // beside the queue and desk tables; it only signals the loop.
    val observer = DiningQueueChangeObserver(activity, dependencies)
    var activeLoadJob: Job? = null
    try {
        // A failed observer registration is only logged; the loop still runs on refresh requests
        // and triggers.
        try {
            withContext(Dispatchers.IO) {
                invalidationTracker.addObserver(observer)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队数据监听登记失败", e)
        }
        // Refresh triggers are collected in a child of the same scope, so they stop with the loop.
        scope.launch {
            activity.collectRefreshTriggers()
        }
        // The first load is requested at once, before any trigger fires.
        refreshEvents.trySend(Unit)
        while (true) {
            // When both channels hold a value, select takes the first clause, so a pending refresh
            // is handled before a local change.
            val localChanged = select<Boolean> {
                refreshEvents.onReceive { false }
                activity.localChanges.onReceive { true }
            }
            // While unbound the event is dropped and the loop waits for the next one.
            val token = activity.token ?: continue
            // A local change forces the load past the remote read throttle.
            activity.load(token, localChanged)
            // A replay starts only when none is running; a change that arrives during a replay
            // starts none of its own.
            if (localChanged && activeLoadJob?.isActive != true) {
                activeLoadJob = scope.launchIsolated {
                    DiningQueueActivity.silentReplayActiveTables(activity, token)
                }
            }
        }
    } finally {
        // Runs when the loop is cancelled, so the observer does not outlive the page.
        invalidationTracker.removeObserver(observer)
    }
}

/** The page's call voice of the shop of [token], read from the entry [DiningQueueActivity.saveVoice] writes (PickupLocalSettings.saveVoice: the KDS entry). */
internal suspend fun loadDiningQueueVoice(activity: DiningQueueActivity, token: ShopDataScopeToken): DiningQueueVoice {
    // The token must still match the current binding before the stored voice is read.
    ShopDataScope.requireUnchanged(token)
    val stored = PickupLocalSettings.loadVoice(activity, true)
    return DiningQueueVoice(
        enabled = stored.voice,
        language = AppLanguage.entries.firstOrNull { it.name == stored.language },
    )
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
        // The ticket is submitted on the IO dispatcher; the result says whether the print job was
        // queued.
        val accepted = withContext(Dispatchers.IO) {
            submitTicket(ticket, shopToken, shopInfo, receiptConfig)
        }
        // A job that was not queued shows an error only while the page still belongs to that shop.
        if (!accepted && activity.isCurrent(shopToken)) {
            CoreProminentNoticeManager.showError(activity.getString(R.string.core_common_print_job_not_queued))
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // Failures are logged with the ticket, and a notice is shown under the same binding check.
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

@Composable
internal fun DiningQueueScreen(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    compact: Boolean,
    onInput: (DiningQueueInput) -> Unit,
    onTake: () -> Unit,
    onQueue: (Int) -> Unit,
    onStart: () -> Unit,
    onPrompt: (String) -> Unit,
    onSelfService: () -> Unit,
    onRetry: () -> Unit,
    adaptive: Boolean,
    onBack: ((Boolean) -> Unit)?,
    onManage: (DiningQueuePrompt) -> Unit,
) {
    val snapshot = state.snapshot
    // Portrait queue layout applies only with adaptive on, which the activity passes as
    // queueTerminal.
    val portraitQueue = adaptive && isPortraitWindow()
    // Since the activity passes compact as !selfService, this is a terminal portrait window in
    // self service.
    val handheldPortrait = portraitQueue && !compact
    // History hides the closed / main-POS notices, except on the handheld portrait entry
    val showHistory = state.history && !handheldPortrait
    // The first matching case wins: load failed before any data, still loading, read-only and not
    // accepting, then not accepting with no one waiting; e.g. a writable queue that stopped
    // accepting but still has waiting tickets shows no status.
    val tempoUnavailable = state.loadFailed && !state.loaded
    val tempoLoading = !state.loaded && !tempoUnavailable
    val tempoUse = !state.writable && !snapshot.accepting && !showHistory
    val tempoEnded = snapshot.accepting.not() && snapshot.waiting.isEmpty() && !showHistory
    val invalidStatus = when {
        tempoUnavailable -> R.string.queue_config_failed
        tempoLoading -> R.string.queue_loading
        tempoUse -> R.string.queue_use_main_pos
        tempoEnded -> R.string.queue_closed
        else -> null
    }
    if (handheldPortrait) {
        // Saved across recreation and passed to the entry content.
        val entryToken = rememberSaveable { mutableStateOf(false) }
        // The entry content is laid out against a reference width of 1032.
        CorePortraitContentScope(
            referenceWidth = 1032f,
            modifier = Modifier
                .fillMaxSize()
                .background(QueuePageBackground),
        ) {
            DiningQueueEntryContent(
                state = state,
                entryToken = entryToken,
                onBack = onBack,
                invalidStatus = invalidStatus,
                onStart = onStart,
                onRetry = onRetry,
                onSelfService = onSelfService,
                input = input,
                onInputChange = onInput,
                onTake = onTake,
                onQueue = onQueue,
                onPrompt = onPrompt,
                onManage = onManage,
            )
        }
        return
    }
    // Only self service replaces the page with a full-page status; staff mode keeps the split
    // layout and its status panel.
    if (!compact && invalidStatus != null) {
        QueueFullPageStatus(
            status = invalidStatus,
            state = state,
            onStart = onStart,
            onRetry = onRetry,
            onSelfService = if (adaptive) onSelfService else null,
        )
        return
    }
    // Portrait queue windows get the page background and padding; the split ratios differ between
    // staff mode and self service.
    CoreAdaptiveSplitLayout(
        if (portraitQueue) {
            Modifier
                .fillMaxSize()
                .background(QueuePageBackground)
                .padding(sdpAtLeast(8f, 20))
        } else {
            Modifier.fillMaxSize()
        },
        null,
        0.6845426f,
        1032f,
        if (compact) 0.20183486f else 0.37f,
        when {
            portraitQueue -> 44f
            compact && isPortraitWindow() -> 24f
            else -> 18f
        },
        null,
        {},
        {
            // Staff mode shows the queue status panel beside the take form; self service shows the
            // welcome panel.
            if (compact) {
                DiningQueueStatusPanel(
                    state = state,
                    onQueue = onQueue,
                    onPrompt = onPrompt,
                    onSelfService = onSelfService,
                    onStart = onStart,
                    onRetry = onRetry,
                    onManage = onManage,
                )
            } else {
                QueueWelcome(
                    branchName = state.shopName,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        },
        {
            // The take form is the first commit's keypad panel (self service: not compact).
            DiningQueueTakePanel(
                state = state,
                input = input,
                rightToLeft = !compact,
                onInput = onInput,
                onTake = onTake,
                modifier = Modifier.fillMaxSize(),
            )
        },
    )
}

@Composable
private fun QueueFullPageStatus(
    status: Int,
    state: DiningQueuePageState,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    onSelfService: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White, RoundedCornerShape(10.sdp()))
            .verticalScroll(rememberScrollState())
            .padding(36.sdp()),
        verticalArrangement = Arrangement.spacedBy(28.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The illustration, hint, start button and retry appear only for the closed status.
        if (status == R.string.queue_closed) {
            QueueIllustration(
                drawableRes = R.drawable.queue_disabled,
                width = 480f,
                height = 320f,
            )
        }
        QueueText(
            text = stringResource(status),
            color = QueueInk,
            fontSize = 36.ssp(),
            fontWeight = FontWeight.Medium,
            maxLines = 3,
        )
        if (status == R.string.queue_closed) {
            QueueText(
                text = stringResource(R.string.queue_closed_hint),
                color = QueueMuted,
                fontSize = 22.ssp(),
                maxLines = 3,
            )
            // Disabled while busy so a start cannot be sent twice.
            DiningQueueButton(
                label = stringResource(R.string.queue_start),
                onClick = onStart,
                modifier = Modifier.widthIn(min = 300.sdp()),
                style = PickupButtonStyle.PRIMARY,
                enabled = !state.busy,
                height = 84f.sdp(),
            )
            // Shown only when the caller passed a self-service action, which DiningQueueScreen
            // does only on adaptive pages.
            onSelfService?.let { selfService ->
                DiningQueueButton(
                    label = stringResource(R.string.queue_self_service),
                    onClick = selfService,
                    enabled = !state.busy,
                )
            }
            // A failed background refresh adds a retry under the closed status.
            if (state.refreshFailed) {
                QueueText(
                    text = stringResource(R.string.queue_config_failed),
                    color = QueueMuted,
                    fontSize = 21.ssp(),
                )
                DiningQueueButton(
                    label = stringResource(R.string.core_common_retry),
                    onClick = onRetry,
                    modifier = Modifier.widthIn(min = sdpAtLeast(84f, 124)),
                )
            }
        } else if (status != R.string.queue_loading) {
            // Failed, read-only and other statuses get a retry; loading shows the text alone.
            DiningQueueButton(
                label = stringResource(R.string.core_common_retry),
                onClick = onRetry,
                modifier = Modifier.widthIn(min = sdpAtLeast(84f, 124)),
            )
        }
    }
}

@Composable
internal fun QueueIllustration(
    @DrawableRes drawableRes: Int,
    width: Float,
    height: Float,
) {
    val context = LocalContext.current
    // The drawable is loaded through an android.resource URI built from the package name and
    // resource id.
    CoreGlideDrawableImage(
        "android.resource://${context.packageName}/$drawableRes",
        Modifier
            .width(width.sdp())
            .height(height.sdp()),
        null,
        Color.White,
    )
}

@Composable
private fun QueueWelcome(
    branchName: String,
    modifier: Modifier,
) {
    val portraitWindow = isPortraitWindow()
    // Badge text: initials of the first two words, or the first two characters
    val shortName = remember(branchName) {
        branchName.trim()
            .split(Regex("\\s+"), limit = 3)
            .let { words ->
                when {
                    words.size > 1 -> words.take(2).joinToString("") { it.take(1) }
                    else -> branchName.trim().take(2)
                }
            }.uppercase()
    }
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(if (portraitWindow) 16.sdp() else 10.sdp()))
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = if (portraitWindow) 48.sdp() else 120.sdp(),
                vertical = if (portraitWindow) 24.sdp() else 60.sdp(),
            ),
        verticalArrangement = Arrangement.spacedBy(if (portraitWindow) 24.sdp() else 44.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (portraitWindow) 172.sdp() else 260.sdp())
                .then(
                    if (portraitWindow) {
                        Modifier
                    } else {
                        // Only landscape windows draw the tinted card behind the header.
                        Modifier.background(Color(0xFFFFF6EF), RoundedCornerShape(24.sdp()))
                    },
                )
                .padding(if (portraitWindow) 0.sdp() else 36.sdp()),
            horizontalArrangement = Arrangement.spacedBy(if (portraitWindow) 28.sdp() else 32.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge and the name line are left out when the name is blank.
            if (branchName.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .size(if (portraitWindow) 120.sdp() else 128.sdp())
                        .background(
                            PickupOrange,
                            RoundedCornerShape(if (portraitWindow) 35.sdp() else 37.sdp()),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    QueueText(
                        text = shortName,
                        color = Color.White,
                        fontSize = if (portraitWindow) 52.ssp() else 55.ssp(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 3,
                        fontFamily = PickupNumberFont,
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                QueueText(
                    text = stringResource(R.string.queue_welcome),
                    color = QueueMuted,
                    fontSize = 26.ssp(),
                    fontWeight = FontWeight.Medium,
                )
                if (branchName.isNotBlank()) {
                    QueueText(
                        text = branchName,
                        color = QueueInk,
                        fontSize = 60.ssp(),
                        lineHeight = 84.ssp(),
                        fontWeight = FontWeight.Bold,
                        fontFamily = PickupNumberFont,
                    )
                }
                QueueText(
                    text = stringResource(R.string.queue_welcome_hint),
                    color = PickupOrange,
                    fontSize = if (portraitWindow) 26.ssp() else 30.ssp(),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Portrait windows show the three steps as a grid without hints; other windows list them
        // with hints and add the keep-receipt note.
        if (portraitWindow) {
            CoreEqualWidthSelectionGrid(
                items = listOf(
                    R.string.queue_guide_guests,
                    R.string.queue_guide_phone,
                    R.string.queue_guide_receipt,
                ).withIndex().toList(),
                columns = 3,
                horizontalSpacing = 16.sdp(),
            ) { (index, titleRes), cellModifier ->
                QueueWelcomeStep(index + 1, titleRes, null, cellModifier.fillMaxWidth())
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(20.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                QueueWelcomeStep(1, R.string.queue_guide_guests, R.string.queue_match_hint)
                QueueWelcomeStep(2, R.string.queue_guide_phone, R.string.queue_phone_hint)
                QueueWelcomeStep(3, R.string.queue_guide_receipt, R.string.queue_listen_hint)
            }
            QueueText(
                text = stringResource(R.string.queue_keep_receipt_hint),
                color = QueueMuted,
                fontSize = sspAtLeast(11f, 24),
            )
        }
    }
}

@Composable
internal fun QueueWelcomeStep(
    index: Int,
    titleRes: Int,
    hintRes: Int?,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // A step without a hint uses the smaller, centred layout.
    val compact = hintRes == null
    Row(
        modifier = modifier
            .heightIn(min = if (compact) 80.sdp() else 124.sdp())
            .background(QueueTile, RoundedCornerShape(if (compact) 16.sdp() else 18.sdp()))
            .padding(
                horizontal = if (compact) 16.sdp() else 24.sdp(),
                vertical = 8.sdp(),
            ),
        horizontalArrangement = Arrangement.spacedBy(
            if (compact) 14.sdp() else 28.sdp(),
            Alignment.CenterHorizontally.takeIf { compact } ?: Alignment.Start,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 46.sdp() else 70.sdp())
                .background(QueueSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            QueueText(
                text = index.toString(),
                color = PickupOrange,
                fontSize = if (compact) 26.ssp() else 32.ssp(),
                fontWeight = FontWeight.Medium,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.sdp()),
            horizontalAlignment = Alignment.Start,
        ) {
            QueueText(
                text = stringResource(titleRes),
                color = QueueInk,
                fontSize = if (compact) 24.ssp() else 28.ssp(),
                fontWeight = FontWeight.Medium,
            )
            hintRes?.let {
                QueueText(
                    text = stringResource(it),
                    color = QueueMuted,
                    fontSize = 22.ssp(),
                )
            }
        }
    }
}

/**
 * Formats the ticket's queue name and guest count with the queue_party string.
 */
@Composable
internal fun queueParty(ticket: DiningQueueTicket): String =
    stringResource(R.string.queue_party, ticket.queueName, ticket.guests)
