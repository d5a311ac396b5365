/*
 * Base activity for POS screens that wraps page content with the approval dialog requester and
 * builds the shared top bar from several app-wide state flows. Top bar clicks turn into notices,
 * the recovery-tasks dialog or system network settings. Dialog state lives in Compose state
 * fields: showSingleBatchApprovalDialog or a startup auto-open event sets them, and
 * dismissApprovalDialog or onStop clears them. The lifecycle callbacks pair up: onStart binds the
 * customer display and starts the startup jobs, onResume registers the scanner listener, onPause
 * undoes that, onStop clears the display and dialogs, and onDestroy releases everything. All
 * peripheral work is skipped when managesPosPeripherals is false.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.order.OrderApprovalAutoOpenEvent
import com.selvero.xyxpos.core.input.CoreOrderQrScanListener
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.input.SelfPayOrderQrParseResult
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusFeedback
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.topbar.LocalOrderBatchApprovalRequester
import com.selvero.xyxpos.core.ui.topbar.PosTopBar
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateLambda
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusUiState
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException

/**
 * Subclasses supply the page, overlay and leading top-bar content plus two abstract flags.
 * ScreenContent, onStart and onStop are final, so subclasses cannot change the order of the shared
 * setup and teardown.
 */
abstract class BasePosActivity : BaseActivity() {

    /**
     * 未登录时顶部栏头像位置展示的品牌文字。
     */
    private val topBarLogoText: String = "LP"

    /**
     * Because it sits in the companion object, one flow instance is shared by every instance of
     * every subclass, not held per page.
     */
    companion object {
        // 启动审批列表是否就绪的共享状态，默认是 true
        val defaultStartupApprovalListReady = MutableStateFlow(true)
    }

    /**
     * Coroutine started in onStart. It is cancelled and replaced on each start, so at most one
     * runs, and onStop and onDestroy cancel it.
     */
    private var customerDisplayInitJob: Job? = null

    /**
     * Started in onResume and cancelled in onPause, so it only runs while the page is resumed.
     */
    private var customerDisplayResumeJob: Job? = null

    private var orderAreaCheckJob: Job? = null

    /**
     * Cancelled before each relaunch in onStart and in onDestroy, but not in onStop.
     */
    private var approvalFlowJob: Job? = null

    /**
     * 业务授权动作分发器。
     */
    internal val authorizedActions = CoreAuthorizedActionDispatcher(
        { code -> allowsAuthorizationBeforeLogin(code) },
        { code -> usesDeviceSettingsAuthorization(code) },
        { staffTerminalForAuthorization }
    )

    /**
     * 界面内容执行逻辑
     */
    @Composable
    final override fun ScreenContent() {
        // 页面进入组合时准备启动审批列表
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it runs once each time this content enters composition. Failures
            // other than cancellation are logged inside prepareStartupApprovalList and never reach
            // the composition.
            prepareStartupApprovalList()
        }
        // 向页面内容提供单条审批弹窗的请求入口，弹窗由当前 Activity 展示
        CompositionLocalProvider(
            LocalOrderBatchApprovalRequester provides ::showSingleBatchApprovalDialog
        ) {
            // The authorization host wraps the scaffold, the page and its dialogs.
            BasePosActivityComposableContent(this, 6).invoke()
        }
    }

    /**
     * 是否显示审批 dialog。
     */
    internal var approvalDialogVisible by mutableStateOf(false)

    /**
     * 自动展示审批 dialog 的批次详情 id。
     */
    internal var approvalDialogInitialDetailId by mutableStateOf<Long?>(null)

    /**
     * 当前审批 dialog 是否按单条审批的方式展示。
     */
    internal var approvalDialogSingleBatchOnly by mutableStateOf(false)

    /**
     * Opens the approval dialog on one batch detail, showing that batch alone.
     */
    fun showSingleBatchApprovalDialog(detailId: Long) {
        // Reached from page content through LocalOrderBatchApprovalRequester and from
        // handleStartupApprovalState. Calling it while the dialog is open just replaces the batch
        // id being shown.
        approvalDialogInitialDetailId = detailId
        approvalDialogSingleBatchOnly = true
        approvalDialogVisible = true
    }

    /**
     * 是否显示恢复任务弹窗。
     */
    internal var recoveryTasksDialogVisible by mutableStateOf(false)

    /**
     * 待处理的自助支付订单 id。
     */
    var pendingSelfPayOrderId by mutableStateOf<Long?>(null)

    /**
     * 扫到自助支付订单二维码时记录待处理订单。
     */
    private val selfPayOrderQrListener = CoreOrderQrScanListener { result ->
        // An invalid self-pay QR records nothing.
        if (result is SelfPayOrderQrParseResult.Valid) {
            // Overwrites any earlier pending id, so only the latest valid scan is kept. The
            // listener is registered only between onResume and onPause.
            pendingSelfPayOrderId = result.orderId
        }
    }

    /**
     * 确认扫码弹窗：基础页面只关闭弹窗。
     */
    open fun confirmSelfPayOrderScan() {
        // Clearing the id is what closes the confirmation dialog here. Overrides that act on the
        // order still need this id reset, or the dialog stays up.
        pendingSelfPayOrderId = null
    }

    /**
     * 关闭审批弹窗并清除其状态。
     */
    fun dismissApprovalDialog() {
        // Resets all three fields so the next opening starts in full-list mode with no preselected
        // batch. onStop performs the same reset inline.
        approvalDialogVisible = false
        approvalDialogInitialDetailId = null
        approvalDialogSingleBatchOnly = false
    }

    /**
     * 最近一次已自动打开的审批事件 id，同一事件只打开一次。
     */
    private var handledAutoOpenEventId: Long? = null

    /**
     * 启动审批列表就绪后，自动打开事件指向的单条审批。
     */
    internal fun handleStartupApprovalState(state: Triple<OrderApprovalAutoOpenEvent?, Int, Boolean>) {
        // The middle Int of the triple is ignored here; only the event and the ready flag decide
        // the outcome.
        val (event, _, ready) = state
        // Example: event 7 arriving with ready false returns without being recorded. The same
        // event with ready true opens the dialog and is recorded, and a later repeat of 7 is
        // ignored. Only the last id is remembered, so a sequence 7, 8, 7 opens 7 again.
        if (event == null || !ready || event.eventId == handledAutoOpenEventId) return
        handledAutoOpenEventId = event.eventId
        showSingleBatchApprovalDialog(event.detailId)
    }

    /**
     * 顶栏动作：状态按钮点击给出对应反馈，审批按钮不给反馈，恢复任务按钮打开恢复任务弹窗。
     */
    fun dispatchTopBarAction(action: PosTopBarAction) {
        // Only status item clicks produce anything; every other action is ignored.
        when (action) {
            is PosTopBarAction.StatusClick -> {
                // Approval clicks give no feedback, and recovery clicks only open the
                // recovery-tasks dialog. Both return before any feedback is built.
                if (action.item.statusKey == "approval") return
                if (action.item.statusKey == "recovery") {
                    recoveryTasksDialogVisible = true
                    return
                }
                val status = action.item
                // Unknown status keys map to null, which the second when turns into no feedback.
                val feedback = when (status.statusKey) {
                    "network" -> PosTopBarStatusFeedback.OpenNetworkSettings
                    "power" -> {
                        // A missing battery state falls back to a default-constructed
                        // CoreBatteryState, so the power branch never works on null.
                        val battery = status.batteryState ?: CoreBatteryState()
                        val level = battery.level
                        // Example: with no battery present, the external-power message is shown.
                        // Charging at 55 shows the charging text with 55. Discharging at 19 is a
                        // warning because 19 < 20, while 20 is plain info.
                        when {
                            !battery.present -> PosTopBarStatusFeedback.Message(R.string.core_top_bar_external_power)
                            battery.charging -> PosTopBarStatusFeedback.Message(
                                R.string.core_top_bar_battery_charging,
                                listOf(level),
                            )
                            else -> PosTopBarStatusFeedback.Message(
                                R.string.core_top_bar_battery_level,
                                listOf(level),
                                warning = level < 20,
                            )
                        }
                    }
                    "master_link" -> PosTopBarStatusFeedback.Message(
                        if (status.available) R.string.core_top_bar_master_connected else R.string.core_top_bar_master_disconnected,
                        warning = !status.available,
                    )
                    "server_push" -> PosTopBarStatusFeedback.Message(
                        if (status.available) R.string.core_top_bar_server_connected else R.string.core_top_bar_server_disconnected,
                        warning = !status.available,
                    )
                    else -> null
                }
                // Exhaustive over the possible feedback values, including null.
                when (feedback) {
                    PosTopBarStatusFeedback.OpenNetworkSettings -> {
                        // openTopBarNetworkSettings returns false when the settings screen cannot
                        // be opened, and only then is an error notice shown.
                        if (!openTopBarNetworkSettings()) {
                            CoreProminentNoticeManager.showError(getString(R.string.core_top_bar_network_settings_unavailable))
                        }
                    }
                    is PosTopBarStatusFeedback.Message -> {
                        // The format arguments are spread into getString's vararg, so listOf(55)
                        // fills the first placeholder of the resource text.
                        val text = getString(feedback.textResId, *feedback.formatArgs.toTypedArray())
                        if (feedback.warning) {
                            CoreProminentNoticeManager.showWarning(text)
                        } else {
                            CoreProminentNoticeManager.showInfo(text)
                        }
                    }
                    null -> Unit
                }
            }
            else -> Unit
        }
    }

    /**
     * 客显持有者标识，使用当前页面实例身份。
     */
    val customerDisplayOwnerToken: String by lazy(LazyThreadSafetyMode.NONE) {
        "${javaClass.name}@${System.identityHashCode(this)}"
    }

    /**
     * 页面头部背景风格。
     */
    final override val activityBackgroundSpec: ActivityBackgroundSpec = PosActivityBackground.spec

    /**
     * 进入页面后是否需要客显展示闲置状态。
     */
    private val customerDisplayShowsIdleOnStart: Boolean = true

    /**
     * 是否使用统一页面脚手架。
     */
    internal val usesPosPageScaffold: Boolean = true

    /**
     * 启动时在 IO 线程准备审批列表，完成后确认店铺数据范围未发生变化。
     */
    internal suspend fun prepareStartupApprovalList() {
        // The token is captured before the IO refresh so requireUnchanged can detect a shop switch
        // that happened during the refresh. A null token skips that check.
        val token = ShopDataScope.captureTokenOrNull()
        try {
            // The refresh runs on the IO dispatcher, and the caller resumes on its own context
            // afterwards.
            withContext(Dispatchers.IO) {
                OrderApproveQueueManager.refreshCurrentAndCount()
            }
            if (token != null) {
                ShopDataScope.requireUnchanged(token)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including whatever requireUnchanged throws, is only logged, and
            // the caller gets no signal.
            CoreLogger.w("BasePosActivity", "prepareStartupApprovalList failed: ${e.message}")
        }
    }

    /**
     * 确认紧凑竖屏头部场景由页面明确表达。
     */
    protected open val compactPortraitTopBar: Boolean = false

    final override fun onStart() {
        super.onStart()
        // With peripherals unmanaged, onStart only calls super. No display binding happens and no
        // approval job is launched.
        if (!managesPosPeripherals) return
        // owner 使用当前页面实例身份，不使用 taskId。
        // 登记时同时清除停止标记并绑定当前页面上下文。
        val currentCustomerDisplayOwnerToken = customerDisplayOwnerToken
        // The owner is bound before showIdle so the idle screen is shown under this page's owner
        // token.
        CustomerDisplayManager.bindOwnerContext(
            activity = this,
            ownerToken = currentCustomerDisplayOwnerToken
        )
        if (customerDisplayShowsIdleOnStart) {
            CustomerDisplayManager.showIdle()
        }
        // onStart runs again after every stop, so the previous job is cancelled before a new one
        // replaces it.
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = lifecycleScope.launch {
            onStartAwaitFrameAndDisplay()
        }
        // 每次 RESUMED 时准备启动审批列表并收集自动打开事件。
        approvalFlowJob?.cancel()
        // Same cancel-then-relaunch pattern, so repeated starts never leave two approval
        // coroutines running.
        approvalFlowJob = lifecycleScope.launch {
            onStartRepeatOnResumed()
        }
    }

    final override fun onStop() {
        // 页面离开前台时取消仍在进行的业务授权。
        authorizedActions.cancel()
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = null
        if (managesPosPeripherals) {
            // Passes this page's token so the manager can tell whether this page still holds the
            // display before clearing it.
            CustomerDisplayManager.clearIfOwnedAndNotStopped(customerDisplayOwnerToken)
        }
        // 页面一旦退离前台，就清理审批弹窗状态。
        approvalDialogVisible = false
        approvalDialogInitialDetailId = null
        approvalDialogSingleBatchOnly = false
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (!managesPosPeripherals) return
        // Added on every resume and removed in onPause, which keeps the registration paired with
        // the resumed state.
        CoreScannerInputManager.addOrderQrListener(selfPayOrderQrListener)
        customerDisplayResumeJob?.cancel()
        customerDisplayResumeJob = lifecycleScope.launch {
            onStartAwaitFrameAndDisplayOnMain()
        }
    }

    override fun onPause() {
        // Cancelled and nulled before the rest of the pause work.
        orderAreaCheckJob?.cancel()
        orderAreaCheckJob = null
        if (managesPosPeripherals) {
            CoreScannerInputManager.removeOrderQrListener(selfPayOrderQrListener)
        }
        customerDisplayResumeJob?.cancel()
        customerDisplayResumeJob = null
        if (managesPosPeripherals) {
            // Pauses rather than clears the display, using the same owner token as the bind in
            // onStart.
            CustomerDisplayManager.pauseOwner(customerDisplayOwnerToken)
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (managesPosPeripherals) {
            // The listener removal repeats here alongside the one in onPause.
            CoreScannerInputManager.removeOrderQrListener(selfPayOrderQrListener)
        }
        customerDisplayInitJob?.cancel()
        customerDisplayResumeJob?.cancel()
        // lifecycleScope is cancelled at destroy anyway, so these explicit cancels only make the
        // teardown order visible.
        approvalFlowJob?.cancel()
        if (managesPosPeripherals) {
            // 页面销毁时主动释放客显归属。
            CustomerDisplayManager.dismissFullscreen(customerDisplayOwnerToken)
        }
        super.onDestroy()
    }

    /**
     * 统一顶部栏状态集合。
     *
     * 这里除了统计状态外，也统一补顶部栏账号头像：
     * - 已登录时显示店员头像与头像文字
     * - 未登录时显示店铺 Logo 与品牌文字
     */
    @Composable
    protected open fun provideTopBarState(): PosTopBarState {
        val sharedState = PosTopBarSharedStateStore.state.collectAsStateWithLifecycle()
        // The "network" item follows the connectivity monitor: each new state replaces it in place
        // or adds it (PosTopBarSharedStateLambda kind 0, which nothing ran before).
        val connectivity = CoreConnectivityMonitor.state.collectAsStateWithLifecycle().value
        // Keyed on the connectivity value, so each new state restarts the effect and updates the
        // shared store once.
        LaunchedEffect(connectivity) {
            PosTopBarSharedStateStore.update { PosTopBarSharedStateLambda(connectivity.isConnected, connectivity, 0)(it) as PosTopBarSharedState }
        }
        val pendingApprovalCount = OrderApproveQueueManager.count.collectAsStateWithLifecycle()
        // 这里显式把两个 Boolean 拆开命名：
        // 1. isSlaveMode 只描述“当前是否为从机”，本机身份未知时为 null
        // 2. isMasterCommunicationConnected 只描述“从机当前是否已连上主机”
        val isSlaveMode = OrderSyncBridge.localHostState.collectAsStateWithLifecycle().value?.let { !it }
        val isMasterCommunicationConnected = OrderSyncBridge.masterCommunicationConnectedState.collectAsStateWithLifecycle()
        val loginSession = PosStaffSession.loginSessionState.collectAsStateWithLifecycle()
        val shopInfo = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        // A non-null session is not enough on its own; isLoginEstablishedInCurrentProcess must
        // also return true for the staff avatar to show.
        val isStaffLoggedIn = loginSession.value != null && PosStaffSession.isLoginEstablishedInCurrentProcess()

        // Refreshes once per entry into composition. Unlike prepareStartupApprovalList, it does
        // not switch to the IO dispatcher.
        LaunchedEffect(Unit) {
            OrderApproveQueueManager.refreshCurrentAndCount()
        }

        val searchDescription = getString(R.string.core_common_search)
        val accountAvatarVisible = topBarAccountAvatarVisible
        // When logged out, the fixed brand text replaces the staff avatar text.
        val accountAvatarText = if (isStaffLoggedIn) {
            sharedState.value.avatarText
        } else {
            topBarLogoText
        }
        val accountAvatarSource: String? = if (isStaffLoggedIn) {
            sharedState.value.avatarUrl
        } else {
            // When logged out with no shop info loaded, the avatar URL is null.
            shopInfo.value?.let { PosNetworkConfig.resolveImageUrl(it.logo) }
        }
        return PosTopBarState(
            searchVisible = false,
            // 搜索提示文案也经过资源系统解析，避免页面模板里写死未本地化文本。
            searchHint = searchDescription,
            accountAvatarVisible = accountAvatarVisible,
            avatarText = accountAvatarText,
            avatarUrl = accountAvatarSource,
            statusItems = sharedState.value.statusItems
                .filterNot { it.statusKey == "approval" }
                .let { snapshotItems ->
                    // 从终端身份始终显式展示主机通信状态，其余情况去掉主机通信状态。
                    if (isSlaveMode != true) {
                        // Both false and null (unknown identity) drop master_link, so the link
                        // status only appears when the device is known to be a slave.
                        snapshotItems.filterNot { it.statusKey == "master_link" }
                    } else {
                        // A null connection state counts as disconnected, because only an exact
                        // true makes the item available.
                        val masterLinkStatus = PosTopBarStatusUiState(
                            statusKey = "master_link",
                            available = isMasterCommunicationConnected.value == true,
                            badgeCount = null
                        )
                        // 主机通信状态放在第一个 server_push 或 master_link 的位置，其余锚点项去掉。
                        val markerPriority = listOf("server_push", "master_link")
                        // Example: [network, server_push, power, master_link] becomes [network,
                        // master_link(new), power]. [network, power] has no anchor, so the result
                        // is [master_link, network, power].
                        val result = mutableListOf<PosTopBarStatusUiState>()
                        var hasInserted = false
                        snapshotItems.forEach { item ->
                            val newItem = when {
                                item.statusKey == "server_push" && !hasInserted -> {
                                    hasInserted = true
                                    masterLinkStatus
                                }
                                item.statusKey == "master_link" && !hasInserted -> {
                                    hasInserted = true
                                    masterLinkStatus
                                }
                                item.statusKey in markerPriority -> null // 已插入后跳过其他锚点项
                                else -> item
                            }
                            // 非空才添加
                            newItem?.let(result::add)
                        }
                        // 若锚点未命中，把“主机通信状态”放到第一个
                        if (hasInserted) result else listOf(masterLinkStatus) + result
                    }
                }
                .map { statusItem ->
                    if (statusItem.statusKey == "approval") {
                        statusItem.copy(badgeCount = pendingApprovalCount.value.takeIf { it > 0 })
                    } else {
                        statusItem
                    }
                }
        )
    }

    /**
     * 页面级统一顶栏。
     */
    @Composable
    internal fun PageTopBar() {
        // Arguments are positional: state, click handler, modifier, compact flag, business-day
        // text and the leading-content slot.
        PosTopBar(
            provideTopBarState(),
            ::dispatchTopBarAction,
            Modifier,
            compactPortraitTopBar,
            { topBarBusinessDayText() }
        ) {
            TopBarLeadingContent()
        }
    }

    /**
     * 顶部栏展示的营业日文字（MM-dd）。
     *
     * 仅当店铺数据范围令牌与当前绑定代次一致、且店铺信息属于该店铺时才按店铺时区计算。
     */
    @Composable
    open fun topBarBusinessDayText(): String? {
        val locale = Locale.getDefault()
        val bindingGeneration = ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
        val shopInfo = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        // A token from an earlier binding generation becomes null, which suppresses the date until
        // the current binding is known.
        val token = ShopDataScope.captureTokenOrNull()?.takeIf { it.generation == bindingGeneration.value }
        val currentShopInfo = shopInfo.value
        // Example: a token for shop 3 with shop info for shop 5 gives a null time zone, so no date
        // is shown until the two match.
        val timeZone = if (currentShopInfo != null && token != null && currentShopInfo.id == token.shopId) {
            currentShopInfo.timeZone
        } else {
            null
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Keyed on token, time zone and locale, so any change resets the text to null and never
        // shows a date computed for the previous shop.
        val businessDayText = remember(token, timeZone, locale) { mutableStateOf<String?>(null) }
        // The constant pattern key never changes; restarts come from the other keys.
        LaunchedEffect(token, timeZone, "MM-dd", locale, lifecycle) {
            if (token == null || timeZone == null) return@LaunchedEffect
            // The block runs once per entry into STARTED and then finishes. Returning to the
            // foreground after midnight refreshes the date, but a page that stays started keeps
            // showing the old date.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val format = SimpleDateFormat("MM-dd", locale)
                // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a
                // bad zone string yields a GMT date rather than an error.
                format.timeZone = TimeZone.getTimeZone(timeZone)
                businessDayText.value = format.format(Date())
            }
        }
        return businessDayText.value
    }

    /**
     * Defaults to false; subclasses override it per authorization code. It is passed to the
     * dispatcher as a lambda, so it is evaluated on each request.
     */
    open fun allowsAuthorizationBeforeLogin(code: String): Boolean = false

    /**
     * Also read lazily through a lambda by the authorization dispatcher, and false unless a
     * subclass overrides it.
     */
    internal open fun usesDeviceSettingsAuthorization(code: String): Boolean = false

    /**
     * 授权时是否按员工终端处理，默认与是否需要员工授权一致。
     */
    open val staffTerminalForAuthorization: Boolean
        get() = requiresStaffAuthorization

    /**
     * 打开系统网络设置。
     */
    open fun openTopBarNetworkSettings(): Boolean = openSystemSettings("android.settings.WIRELESS_SETTINGS")

    /**
     * 记录关闭日志后结束当前页面。
     *
     * @param reason 日志前缀
     */
    fun finishToPreviousPage(reason: String) {
        // The reason string is used as the log tag, and the page finishes right after logging.
        CoreLogger.i(reason, "click action=finish")
        finish()
    }

    /**
     * 当前页面是否需要管理 POS 外设。
     */
    protected open val managesPosPeripherals: Boolean = true

    @Composable
    abstract fun OverlayContent()

    @Composable
    abstract fun PageContent()

    @Composable
    abstract fun TopBarLeadingContent()

    /**
     * Feeds the default of staffTerminalForAuthorization.
     */
    abstract val requiresStaffAuthorization: Boolean

    /**
     * Read on every composition of provideTopBarState, so it can switch the avatar on or off
     * without any other state change.
     */
    abstract val topBarAccountAvatarVisible: Boolean
}
