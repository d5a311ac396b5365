/*
 * Runs the POS settings screen. Every piece of page state is a Compose state field on the
 * activity. PageContent builds a SettingScreenUiState from those fields once two frames have
 * drawn, and routes taps to handleRowAction, handleDeviceCardClick and
 * handleDeviceGroupActionClick, which mostly flip the flags that OverlayContent reads to show
 * dialogs. Section changes, reselection and resume go through refreshSelectedSection: it marks the
 * section's local snapshot parts as loading, rereads them in refreshLocalSnapshots, and starts the
 * device list or printer config load. Background work runs in lifecycleScope, and several jobs are
 * kept in fields so that a new request either skips while one is active or cancels the previous
 * one. Shop-scoped results are applied inside ShopDataScope.withUnchanged with a token captured
 * before the work started.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import com.selvero.xyxpos.sync.order.localSnapshotParts
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialog
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaDialog
import com.selvero.xyxpos.setting.dialog.KdsWorkResponsibilityDialog
import com.selvero.xyxpos.setting.dialog.KdsStallBindingDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceNameDialog
import com.selvero.xyxpos.setting.dialog.SettingCashDrawerInitialAmountDialog
import com.selvero.xyxpos.setting.dialog.KdsTextSettingDialog
import com.selvero.xyxpos.setting.dialog.KdsTimeoutSettingDialog
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import kotlinx.coroutines.coroutineScope
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize13
import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.router.JumpCenter
import android.net.Uri
import android.content.Intent
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.base.ContentDrawTrace
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.PosPermissionCatalog
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.dms.supportsDmsEntry
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialog
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshot
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.openCashDrawer
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeProgressContent
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.widght.isValidIpv4Address
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.dialog.BusinessDataResetConfirmDialog
import com.selvero.xyxpos.setting.dialog.BusinessDataResetUnlockDialog
import com.selvero.xyxpos.setting.dialog.PaymentTerminalInfoDialog
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialog
import com.selvero.xyxpos.setting.dialog.SettingBackgroundImageDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceDeletePasswordDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceTypeSwitchDialog
import com.selvero.xyxpos.setting.dialog.SettingMasterSwitchPasswordDialog
import com.selvero.xyxpos.setting.dialog.StoreConfigurationSyncDialog
import com.hjq.toast.Toaster
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Callable
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingActivity : BasePosActivity() {
    /**
     * Counts serial-number taps for the hidden system settings shortcut in handleRowAction,
     * together with lastAboutSnTapElapsedMillis. Both are reset to zero once the fifth tap opens
     * the settings.
     */
    internal var aboutSnConsecutiveTapCount: Int = 0
    /**
     * Cancelled whenever a newer preferences save starts, so only the latest write keeps running.
     */
    internal var businessPreferencesSaveJob: Job? = null
    /**
     * Replaced on every stall binding request after cancelling the previous one, and cancelled in
     * onDestroy, so a late load cannot open the binding dialog for an earlier tap.
     */
    internal var kdsStallLoadJob: Job? = null
    internal var lastAboutSnTapElapsedMillis: Long = 0L
    /**
     * Cancelled by every refreshSelectedSection and in onPause. Because refreshLocalSnapshots
     * rethrows cancellation, parts whose read was cancelled stay marked loading until the next
     * refresh.
     */
    internal var localSettingsRefreshJob: Job? = null
    internal var navigationDeviceTypeRefreshJob: Job? = null
    /**
     * loadPrinterConfigs returns early while this job is active, so a request made during a load
     * is dropped rather than queued.
     */
    internal var printerLoadJob: Job? = null
    /**
     * Set by both savePrinterConfig and testPrintPrinterConfig, so a test print cannot start while
     * a save is in flight, and the reverse.
     */
    internal var printerOperationRunning = false
    /**
     * Holds the refresh launched from onResume; onPause cancels it and sets it to null, and the
     * next onResume cancels any earlier one.
     */
    internal var resumeRefreshJob: Job? = null
    /**
     * Copied from localMasterConfirmationRequested in onCreate. It keeps the intent's request
     * after the Compose flag changes.
     */
    internal var returnAfterLocalMasterSwitch = false
    /**
     * Guards saveOrderFlowSettings: set before the save launches and cleared in its finally block,
     * so overlapping flow-setting saves are refused.
     */
    internal var savingTableClearSettings = false
    internal var shopDeviceLoadJob: Job? = null
    /**
     * Row 17 and retryStoreConfigurationItem both check whether this job is active before starting
     * a new sync round.
     */
    internal var storeConfigurationSyncJob: Job? = null
    /**
     * Row 18 ignores taps while this job is active; onPause cancels it.
     */
    internal var waitlistRefreshJob: Job? = null

    override val allowsMasterRecovery: Boolean = true

    /**
     * Set from the intent in onCreate and by selectSection. When the device cannot show the chosen
     * section, PageContent writes GENERAL back into it.
     */
    var selectedSection by mutableStateOf(SettingSection.GENERAL)
        internal set
    /**
     * Placeholder "--" values shown until the SYSTEM snapshot part is read. While
     * deviceTypeResolved is false, every device-type check in this class treats the type as
     * unknown.
     */
    var generalSystemSummary by mutableStateOf(
        SettingGeneralSystemSummaryUiState("--", "--", "--", "--", "--", null, false, null, "--", "", "--", null)
    )
        internal set
    /**
     * Placeholder values for the about page until the ABOUT snapshot part is read.
     */
    internal var aboutDeviceInfo by mutableStateOf(
        SettingAboutDeviceInfoUiState("--", "--", "--", "--", "--", "--", "--")
    )
    internal var kdsTimeoutSettings by mutableStateOf(KdsTimeoutSettings())
    var kdsStationSettings by mutableStateOf(KdsStationSettings())
        internal set
    internal var customerDisplayMode by mutableStateOf(CustomerDisplayContentMode.COMBINED_CONTENT)
    /**
     * Each dialog has its own CoreAuthorizedOperation even where permission codes are shared: both
     * business dialogs use pos_settings_business, both printer ones pos_settings_printer, and all
     * four KDS ones pos_settings_kds. OverlayContent wraps each dialog in
     * CoreAuthorizedOperationContent with its own instance.
     */
    internal val deviceNameAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_business", true)
    internal val tableAreaAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_business", true)
    internal val addPrinterAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_printer", true)
    internal val editPrinterAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_printer", true)
    internal val kdsTimeoutAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_kds", true)
    internal val kdsWorkAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_kds", true)
    internal val kdsStallAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_kds", true)
    internal val kdsTextAuthorization = CoreAuthorizedOperation(authorizedActions, "pos_settings_kds", true)
    internal var languageDialogVisible by mutableStateOf(false)
    internal var storeConfigurationSyncVisible by mutableStateOf(false)
    var storeConfigurationSyncState by mutableStateOf(StoreConfigurationSyncUiState())
    /**
     * Tasks whose retry was asked for while a sync round was running. syncStoreConfiguration
     * drains the set at the end of the round and runs them as one more round.
     */
    internal val storeConfigurationSyncRetries = mutableSetOf<RealDataSyncTask>()
    internal var backgroundImageDialogVisible by mutableStateOf(false)
    internal var kdsTimeoutDialogVisible by mutableStateOf(false)
    internal var kdsWorkResponsibilityDialogVisible by mutableStateOf(false)
    internal var kdsStallBindingDialogVisible by mutableStateOf(false)
    /**
     * Filled by fetchKdsStalls just before the stall binding dialog opens, so the dialog lists the
     * stalls of that load.
     */
    internal var kdsStalls by mutableStateOf<List<ShopStallEntity>>(emptyList())
    /**
     * A non-null value opens the KDS text dialog; only the row branch for ordinal 25 sets it, and
     * both dialog callbacks clear it.
     */
    internal var kdsTextEditAction by mutableStateOf<SettingRowAction?>(null)
    internal var tableDisplayAreaDialogVisible by mutableStateOf(false)
    /**
     * Defaults to all order sources until the BUSINESS_PREFERENCES part is read.
     */
    internal var selectedOrderSourceOptions by mutableStateOf(setOf(SettingOptionKey.ORDER_SOURCE_ALL))
    internal var tableDisplayAreaSettings by mutableStateOf(TableDisplayAreaSettings())
    internal var tableDisplayAreaSummary by mutableStateOf("")
    var orderVoicePromptEnabled by mutableStateOf(true)
        internal set
    internal var orderFlowSettings by mutableStateOf(ShopOrderFlowSettings())
    /**
     * Becomes true only after loadShopFlowSettings stores settings for the current shop;
     * saveOrderFlowSettings refuses to write before that.
     */
    internal var shopFlowSettingsReady by mutableStateOf(false)

    // 仅复用当前店铺的打印机缓存快照
    var printerDevices by mutableStateOf<List<PrinterDeviceConfig>>(
        currentCachedPrinterSnapshot()?.devices ?: emptyList()
    )
        internal set
    /**
     * Runtime statuses of the cached printer snapshot, shown next to printerDevices until the
     * first load replaces them.
     */
    internal var printerRuntimeStatuses by mutableStateOf<List<PrinterRuntimeStatus>>(
        currentCachedPrinterSnapshot()?.runtimeStatuses ?: emptyList()
    )
    /**
     * True at construction only when a snapshot for the current shop is cached, so a page without
     * a cache starts in its not-ready state.
     */
    internal var printerContentReady by mutableStateOf(currentCachedPrinterSnapshot() != null)
    internal var printerLoadErrorMessage by mutableStateOf<String?>(null)
    /**
     * Null when no shift is open or the reserve is unknown; the cash drawer row then shows "--".
     */
    internal var cashReserveAmount by mutableStateOf<BigDecimal?>(null)
    /**
     * Set by openCashInitialAmountEditor and cleared by a successful submit or a dismiss. The edit
     * dialog needs both this and the visibility flag.
     */
    internal var cashInitialAmountTarget by mutableStateOf<SettingCashDrawerInitialAmountTarget?>(null)
    internal val cashInitialAmountAuthorization =
        CoreAuthorizedOperation(authorizedActions, "pos_settings_editCashReserve", true)
    internal var cashInitialAmountEditDialogVisible by mutableStateOf(false)
    /**
     * While true, the amount dialog is disabled and cannot be dismissed; submitCashInitialAmount
     * clears it in its finally block.
     */
    var cashInitialAmountSubmitting by mutableStateOf(false)
    /**
     * Null hides the printer dialog. A state without printerId uses addPrinterAuthorization, any
     * other uses editPrinterAuthorization.
     */
    var printerDialogUiState by mutableStateOf<PrinterConfigDialogUiState?>(null)
    internal var paymentTerminalDialogUiState by mutableStateOf<PaymentTerminalInfoDialogUiState?>(null)
    internal var businessDataResetUnlockDialogVisible by mutableStateOf(false)
    internal var businessDataResetConfirmDialogVisible by mutableStateOf(false)
    internal var businessDataResetScope by mutableStateOf(BusinessDataResetScope.ALL)
    /**
     * Set only when the unlock dialog confirms. Once true, further taps on the unlock row stop
     * counting and the reset rows build as unlocked.
     */
    internal var businessDataResetReleaseUnlocked by mutableStateOf(false)
    internal var deviceNameDialogVisible by mutableStateOf(false)
    /**
     * The same name dialog serves both the device name row and the kitchen station row; this title
     * tells them apart.
     */
    internal var deviceNameDialogTitle by mutableStateOf("")

    // 仅复用当前店铺的设备列表缓存，否则以加载态进入
    var shopDevicePageUiState by mutableStateOf(
        ShopDataScope.currentShopIdOrNull()
            ?.let { shopId ->
                SettingShopDeviceRepository.cachedDevices
                    ?.takeIf { SettingShopDeviceRepository.cachedShopId == shopId }
            }
            ?.let { cachedDevices -> SettingShopDevicePageUiState(devices = cachedDevices) }
            ?: SettingShopDevicePageUiState(true)
    )
    internal var shopDeviceTypeSwitchTarget by mutableStateOf<SettingShopDeviceUiState?>(null)
    /**
     * While true, the type switch dialog cannot be dismissed and FullScreenOverlay covers the page
     * and swallows back presses.
     */
    internal var deviceTypeSwitchInProgress by mutableStateOf(false)
    internal var shopDeviceMasterSwitchTarget by mutableStateOf<SettingShopDeviceUiState?>(null)
    /**
     * Read from the intent in onCreate; the effect in OverlayContent calls
     * requestLocalMasterConfirmation whenever it turns true.
     */
    internal var localMasterConfirmationRequested by mutableStateOf(false)
    internal var shopDeviceDeleteTarget by mutableStateOf<SettingShopDeviceUiState?>(null)
    /**
     * Load state of each local snapshot part: whether a snapshot was ever read, whether a read is
     * running, and whether the last read failed. PageContent uses it to put placeholders over a
     * section's content.
     */
    internal val localContentStates = mutableStateMapOf<SettingLocalSnapshotPart, SettingContentLoadState>()
    /**
     * Holds the tap counter and tap time for the hidden business data reset unlock.
     */
    internal val businessDataResetAccessController = BusinessDataResetAccessController()
    /**
     * A device serial change updates the serial shown on the about page. The listener is added in
     * onCreate and removed in onDestroy.
     */
    internal val deviceSnChangedListener = SettingDeviceSnChangedListener(this, 0)

    /**
     * A resource flag. When true it hides the cash drawer section and the background image dialog,
     * and blocks the device type switch and the open-drawer row.
     */
    val fixedDevicePurpose: Boolean
        get() = resources.getBoolean(R.bool.ad_fixed_device_purpose)

    /**
     * False until the device type is resolved; after that, true only for CASHIER and SERVER
     * devices.
     */
    override val topBarAccountAvatarVisible: Boolean
        get() = generalSystemSummary.deviceTypeResolved &&
                (generalSystemSummary.deviceType == BackendDeviceType.CASHIER ||
                        generalSystemSummary.deviceType == BackendDeviceType.SERVER)

    /**
     * The same condition as topBarAccountAvatarVisible, so the avatar and staff-terminal
     * authorisation always agree.
     */
    override val staffTerminalForAuthorization: Boolean
        get() = generalSystemSummary.deviceTypeResolved &&
                (generalSystemSummary.deviceType == BackendDeviceType.CASHIER ||
                        generalSystemSummary.deviceType == BackendDeviceType.SERVER)

    /**
     * False without a current shop. Otherwise it depends on whether isSettingAuthorizationExempt
     * exempts the current, possibly unresolved, device type.
     */
    override val requiresStaffAuthorization: Boolean
        get() = ShopDataScope.currentShopIdOrNull() != null &&
                !isSettingAuthorizationExempt(generalSystemSummary.deviceType, generalSystemSummary.deviceTypeResolved)

    /**
     * This override and usesDeviceSettingsAuthorization answer the same way: true exactly for the
     * catalogue's setting operation codes.
     */
    override fun allowsAuthorizationBeforeLogin(code: String): Boolean {
        return PosPermissionCatalog.settingOperationCodes.contains(code)
    }

    override fun usesDeviceSettingsAuthorization(code: String): Boolean {
        return PosPermissionCatalog.settingOperationCodes.contains(code)
    }

    /**
     * Null when no shop is current or the cached snapshot belongs to another shop. The constructor
     * calls it three times, so all three printer fields start from the same shop's cache.
     */
    internal fun currentCachedPrinterSnapshot(): SettingPrinterRuntimeSnapshot? {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return cachedSnapshot?.takeIf { it.shopId == shopId }
    }

    /**
     * Renders in three phases driven by contentFrameTick. At tick 0 there is no navigation and no
     * content. At tick 1 a reduced navigation list appears. At tick 2 the flows are collected and
     * the full SettingScreenUiState is built.
     */
    @Composable
    override fun PageContent() {
        val context = LocalContext.current
        // Advanced by the effect below; at 2 the full state is built.
        val contentFrameTick = remember {
            mutableIntStateOf(0)
        }
        // Start time for the first-draw duration logged once tick 2 is reached.
        val contentFrameStartMs = remember {
            SystemClock.elapsedRealtime()
        }
        // Only frames drawn after the full state exists are traced as section layout.
        ContentDrawTrace(
            contentFrameTick.intValue >= 2,
            "scope=section_layout section=$selectedSection"
        )
        // 前两帧只推进计数，第二帧后才构建正式页面状态
        CoreLaunchedEffect(Unit) {
            // Each withFrameNanos suspends until the next frame, so tick 1 and tick 2 land on two
            // separate frames after the first composition.
            withFrameNanos { }
            contentFrameTick.intValue = 1
            withFrameNanos { }
            contentFrameTick.intValue = 2
            CoreLogger.d("SettingActivity",
                "scope=setting_first_draw durationMs=" +
                    (SystemClock.elapsedRealtime() - contentFrameStartMs)
            )
        }
        // The flows below are collected only inside this branch, so nothing is subscribed before
        // tick 2.
        val settingUiState: SettingScreenUiState? = if (contentFrameTick.intValue >= 2) {
            val contentContext = LocalContext.current
            val fontScaleLevel by AppFontScaleStore.level.collectAsStateWithLifecycle()
            val cardBackgroundLevel by AppCardBackgroundStore.level.collectAsStateWithLifecycle()
            val screenLockEnabled by AppScreenLockStore.enabled.collectAsStateWithLifecycle()
            val customerDisplayCapabilityState = CustomerDisplayManager.capabilityState
                .collectAsStateWithLifecycle()
            val orderReportTasks by OrderReportQueue.pendingTasks.collectAsStateWithLifecycle()
            val localMasterState by OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
            // Null while the host state is unknown, true when this device is not the local host,
            // false when it is.
            val pureDisplayMode = localMasterState?.let { !it }
            val shopFlowRevision by ShopOrderFlowSettingsStore.revisionState
                .collectAsStateWithLifecycle()
            val printerConfigSnapshotState = PrinterConfigSnapshots.state.collectAsStateWithLifecycle()
            // Each new printer config snapshot emitted by PrinterConfigSnapshots is pushed into
            // the printer fields through applyPrinterConfigSnapshot.
            CoreLaunchedEffect(printerConfigSnapshotState.value) {
                (printerConfigSnapshotState.value as PrinterConfigSnapshot?)?.let { snapshot -> applyPrinterConfigSnapshot(snapshot) }
            }

            // Rereads the flow settings when the host role flips or the store reports a new
            // revision, so a save made elsewhere shows up here.
            CoreLaunchedEffect(pureDisplayMode, shopFlowRevision) {
                loadShopFlowSettings()
            }
            val summaryDeviceType = generalSystemSummary.deviceType
            // Matches canManagePrinter(LABEL): printer support minus KDS, SELF_SERVICE and
            // DINING_QUEUE devices.
            val showLabelPrinters = supportsPrinterSettings(
                summaryDeviceType,
                generalSystemSummary.deviceTypeResolved
            ) &&
                summaryDeviceType != BackendDeviceType.KDS &&
                summaryDeviceType != BackendDeviceType.SELF_SERVICE &&
                summaryDeviceType != BackendDeviceType.DINING_QUEUE
            // Matches canManagePrinter(RECEIPT) and decides whether the printer section may stay
            // selected.
            val managePrinterDevices = supportsPrinterSettings(
                generalSystemSummary.deviceType,
                generalSystemSummary.deviceTypeResolved
            )
            // Rebuilt only when one of these inputs changes, not on every recomposition.
            val printerDeviceListUiState = remember(
                printerDevices,
                printerRuntimeStatuses,
                printerContentReady,
                printerLoadErrorMessage,
                showLabelPrinters
            ) {
                createDeviceListPageUiState(
                    printerDevices = printerDevices,
                    runtimeStatuses = printerRuntimeStatuses,
                    contentReady = printerContentReady,
                    loadErrorMessage = printerLoadErrorMessage,
                    showLabelPrinters = showLabelPrinters
                )
            }
            val staffLoginState by PosStaffSession.loginSessionState.collectAsStateWithLifecycle()
            // The amount row is editable only when the login was made in this process and belongs
            // to the current shop.
            val showCashInitialAmount = PosStaffSession.isLoginEstablishedInCurrentProcess() &&
                staffLoginState?.shopId == ShopDataScope.currentShopIdOrNull()
            val cashDrawerPageUiState = remember(
                cashReserveAmount,
                showCashInitialAmount
            ) {
                createCashDrawerPageUiState(
                    cashInitialAmount = cashReserveAmount,
                    showCashInitialAmount = showCashInitialAmount
                )
            }
            val orderReportTaskCount = orderReportTasks.size
            val kdsSectionVisible = generalSystemSummary.deviceTypeResolved &&
                generalSystemSummary.deviceType == BackendDeviceType.KDS
            val resolvedDeviceType = generalSystemSummary.deviceType
            // DINING_QUEUE devices still see the cash drawer; KDS, SELF_SERVICE, an unresolved
            // type and fixed-purpose builds do not.
            val cashDrawerSectionVisible = !fixedDevicePurpose &&
                generalSystemSummary.deviceTypeResolved &&
                resolvedDeviceType != null &&
                resolvedDeviceType != BackendDeviceType.KDS &&
                resolvedDeviceType != BackendDeviceType.SELF_SERVICE
            // Example: a resolved CASHIER with detection completed but no display available shows
            // no customer display section.
            val customerDisplayVisible = cashDrawerSectionVisible &&
                customerDisplayCapabilityState.value.detectionCompleted &&
                customerDisplayCapabilityState.value.available
            // Example: localMasterState true gives pureDisplayMode false, so resetAvailable is
            // true and exactly one of unlocked or locked is true, depending on the release flag.
            // With false or null, both are false.
            val reportingEndpointConfigured = localMasterState == true
            val resetAvailable = pureDisplayMode == false
            val businessDataResetUnlocked = resetAvailable && businessDataResetReleaseUnlocked
            val businessDataResetLocked = resetAvailable && !businessDataResetReleaseUnlocked

            // 当前设备不支持的分区回退到通用设置
            val rememberedSelectedSection = when (selectedSection.ordinal) {
                2 -> if (kdsSectionVisible) selectedSection else SettingSection.GENERAL
                4 -> if (managePrinterDevices) selectedSection else SettingSection.GENERAL
                5 -> if (cashDrawerSectionVisible) selectedSection else SettingSection.GENERAL
                9 -> if (customerDisplayVisible) selectedSection else SettingSection.GENERAL
                else -> selectedSection
            }
            // Keyed on the device type and display capability, so a section that becomes
            // unsupported after the summary loads is switched to GENERAL.
            CoreLaunchedEffect(
                generalSystemSummary.deviceTypeResolved,
                generalSystemSummary.deviceType,
                customerDisplayCapabilityState.value.detectionCompleted,
                customerDisplayCapabilityState.value.available
            ) {
                val capability = customerDisplayCapabilityState.value
                // The same ordinal mapping as rememberedSelectedSection. The two blocks must be
                // kept in step.
                val sectionVisible = when (selectedSection.ordinal) {
                    2 -> kdsSectionVisible
                    4 -> managePrinterDevices
                    5 -> cashDrawerSectionVisible
                    9 -> cashDrawerSectionVisible && capability.detectionCompleted && capability.available
                    else -> true
                }
                if (!sectionVisible) {
                    selectedSection = SettingSection.GENERAL
                }
            }
            // Any change of the section actually shown, including the first build at tick 2,
            // rereads its local parts and loads.
            CoreLaunchedEffect(rememberedSelectedSection) {
                refreshSelectedSection(rememberedSelectedSection)
            }

            // Builds the whole screen state only when one of these keys changes. contentContext is
            // a key so a configuration or locale change rebuilds the strings.
            remember(
                fontScaleLevel,
                cardBackgroundLevel,
                generalSystemSummary,
                aboutDeviceInfo,
                kdsTimeoutSettings,
                kdsStationSettings,
                selectedOrderSourceOptions,
                tableDisplayAreaSettings,
                tableDisplayAreaSummary,
                orderVoicePromptEnabled,
                orderFlowSettings,
                shopFlowSettingsReady,
                customerDisplayMode,
                shopDevicePageUiState,
                printerDeviceListUiState,
                cashDrawerPageUiState,
                orderReportTaskCount,
                screenLockEnabled,
                rememberedSelectedSection,
                kdsSectionVisible,
                cashDrawerSectionVisible,
                customerDisplayVisible,
                reportingEndpointConfigured,
                businessDataResetUnlocked,
                businessDataResetLocked,
                localMasterState,
                contentContext
            ) {
                buildSettingScreenUiState(
                    contentContext,
                    rememberedSelectedSection,
                    fontScaleLevel,
                    cardBackgroundLevel,
                    generalSystemSummary,
                    aboutDeviceInfo,
                    kdsTimeoutSettings,
                    kdsStationSettings,
                    selectedOrderSourceOptions,
                    tableDisplayAreaSettings,
                    tableDisplayAreaSummary,
                    orderVoicePromptEnabled,
                    orderFlowSettings,
                    customerDisplayMode,
                    shopDevicePageUiState,
                    printerDeviceListUiState,
                    cashDrawerPageUiState,
                    orderReportTaskCount,
                    screenLockEnabled,
                    kdsSectionVisible,
                    cashDrawerSectionVisible,
                    customerDisplayVisible,
                    reportingEndpointConfigured,
                    businessDataResetUnlocked,
                    businessDataResetLocked,
                    localMasterState == true
                )
            }
        } else {
            null
        }
        // Until the full state exists, navigation comes from this fallback: empty at tick 0, then
        // a list with the three flags passed as false and printer support taken from the summary.
        // It is remembered on context and readiness only, so later summary changes reach
        // navigation through the full state.
        val navigationItems = settingUiState?.navigationItems ?: run {
            val navigationReady = contentFrameTick.intValue >= 1
            remember(context, navigationReady) {
                if (contentFrameTick.intValue >= 1) {
                    visibleSettingNavigationItems(
                        context,
                        false,
                        false,
                        false,
                        supportsPrinterSettings(
                            generalSystemSummary.deviceType,
                            generalSystemSummary.deviceTypeResolved
                        )
                    )
                } else {
                    emptyList()
                }
            }
        }
        // Falls back to GENERAL when the selected section is not in the current navigation.
        // Example: opening with section=printer shows GENERAL during the first frames, then
        // switches once navigation includes the printer section.
        val effectiveSelectedSection = selectedSection.takeIf { section ->
            navigationItems.any { item -> item.section == section }
        } ?: SettingSection.GENERAL
        // 本地快照尚未读到时，用读取中/读取失败占位替换对应分区内容
        val pageUiState = settingUiState?.withLocalReadPlaceholder(
            section = effectiveSelectedSection,
            states = localContentStates,
            loadingText = getString(R.string.setting_reading_data),
            failedText = getString(R.string.setting_local_settings_load_failed)
        )
        val navigationReady = contentFrameTick.intValue >= 1
        val dmsEntryVisible = supportsDmsEntry(
            generalSystemSummary.deviceType,
            generalSystemSummary.deviceTypeResolved
        )
        // Row taps go through the row's authorisation first; option taps through the option's.
        val onRowClick = SettingActivityExternalSyntheticLambda16(this, 4)
        val onOptionClick = SettingActivityExternalSyntheticLambda16(this, 5)
        // Printer groups and cards go through the printer authorisation first.
        val onGroupClick = SettingActivityExternalSyntheticLambda16(this, 6)
        val onCardClick = SettingActivityExternalSyntheticLambda16(this, 7)
        SettingScreen(
            selectedSection = effectiveSelectedSection,
            uiState = pageUiState,
            onSectionSelected = ::selectSection,
            navigationItems = navigationItems,
            showNavigation = navigationReady,
            onGeneralRowClick = { row -> row.rowAction?.let { onRowClick(it) } },
            onGeneralOptionClick = { key -> onOptionClick(key) },
            onDisplayModeClick = { mode -> saveCustomerDisplayMode(mode.optionKey) },
            onDeviceGroupActionClick = { group -> onGroupClick(group) },
            onDeviceCardClick = { card -> onCardClick(card) },
            onDeviceEnabledChange = { card, enabled -> SettingActivityExternalSyntheticLambda2(this, 4)(card, enabled) },
            onResetGeneral = { refreshSelectedSection(selectedSection) },
            onBusinessRowClick = { row -> row.rowAction?.let { onRowClick(it) } },
            onBusinessOptionClick = { key -> onOptionClick(key) },
            onKdsRowClick = { row -> row.rowAction?.let { onRowClick(it) } },
            onAboutRowClick = { row -> row.rowAction?.let { onRowClick(it) } },
            onCashDrawerRowClick = { row -> row.rowAction?.let { onRowClick(it) } },
            onRefreshShopDevices = { loadShopDevicePage() },
            onShopDeviceSetMaster = ::setShopDeviceAsMaster,
            onShopDeviceDelete = ::requestShopDeviceDelete,
        )
    }

    /**
     * Each dialog is drawn only from its own state field, and each dismiss clears that field, so
     * dialogs open and close by state changes alone.
     */
    @Composable
    override fun OverlayContent() {
        if (businessDataResetUnlockDialogVisible) {
            BusinessDataResetUnlockDialog(
                {
                    businessDataResetUnlockDialogVisible = false
                },
                {
                    // Unlocking closes the dialog and sets the release flag, which the next state
                    // build turns into unlocked reset rows.
                    businessDataResetUnlockDialogVisible = false
                    businessDataResetReleaseUnlocked = true
                }
            )
        }
        if (businessDataResetConfirmDialogVisible) {
            BusinessDataResetConfirmDialog(
                businessDataResetScope,
                {
                    businessDataResetConfirmDialogVisible = false
                },
                {
                    // The confirm dialog stays open while the reset runs; the result callback
                    // closes it.
                    resetBusinessData(businessDataResetScope)
                },
                { result ->
                    // Closes the dialog and tells which data was reset.
                    SettingActivityExternalSyntheticLambda16(this, 2)(result)
                }
            )
        }
        if (storeConfigurationSyncVisible) {
            // Closing this dialog only hides it. The sync job keeps running, and reopening through
            // row 17 shows its current progress without restarting it.
            StoreConfigurationSyncDialog(
                storeConfigurationSyncState,
                { storeConfigurationSyncVisible = false },
                ::retryStoreConfigurationItem
            )
        }
        if (languageDialogVisible) {
            CoreLanguageSelectDialog(
                onDismiss = { languageDialogVisible = false },
                onLanguageSelected = { _ ->
                    languageDialogVisible = false
                    recreate()
                },
                applyImmediately = true
            )
        }
        // The flag alone is not enough: the dialog also needs background support in the summary,
        // which also gates a flag restored from a saved state.
        if (backgroundImageDialogVisible && generalSystemSummary.supportsBackgroundSettings) {
            SettingBackgroundImageDialog(
                { backgroundImageDialogVisible = false }
            )
        }
        if (kdsTimeoutDialogVisible) {
            CoreAuthorizedOperationContent(kdsTimeoutAuthorization) {
                KdsTimeoutSettingDialog(
                    initialSettings = kdsTimeoutSettings,
                    onDismiss = {
                        kdsTimeoutDialogVisible = false
                    },
                    onSubmit = { settings ->
                        kdsTimeoutDialogVisible = false
                        saveKdsTimeoutSettings(settings)
                    }
                )
            }
        }
        if (kdsWorkResponsibilityDialogVisible) {
            CoreAuthorizedOperationContent(kdsWorkAuthorization) {
                KdsWorkResponsibilityDialog(
                    initialResponsibilities = kdsStationSettings.workResponsibilities,
                    onDismiss = {
                        kdsWorkResponsibilityDialogVisible = false
                    },
                    onSubmit = { selected ->
                        kdsWorkResponsibilityDialogVisible = false
                        saveKdsStationSettings(
                            kdsStationSettings.copy(workResponsibilities = selected)
                        )
                    }
                )
            }
        }
        if (kdsStallBindingDialogVisible) {
            CoreAuthorizedOperationContent(kdsStallAuthorization) {
                KdsStallBindingDialog(
                    allStalls = kdsStalls,
                    initialMode = kdsStationSettings.stallBindingMode,
                    initialBoundStallIds = kdsStationSettings.boundStallIds,
                    onDismiss = {
                        kdsStallBindingDialogVisible = false
                    },
                    onSubmit = { mode, stallIds ->
                        kdsStallBindingDialogVisible = false
                        saveKdsStationSettings(
                            kdsStationSettings.copy(
                                stallBindingMode = mode,
                                boundStallIds = stallIds
                            )
                        )
                    }
                )
            }
        }
        kdsTextEditAction?.let { action ->
            CoreAuthorizedOperationContent(kdsTextAuthorization) {
                KdsTextSettingDialog(
                    title = stringResource(R.string.setting_order_display_time_range),
                    initialValue = kdsStationSettings.orderTimeRangeText,
                    placeholder = null,
                    onDismiss = {
                        kdsTextEditAction = null
                    },
                    onSubmit = { value ->
                        kdsTextEditAction = null
                        saveKdsStationSettings(
                            kdsStationSettings.copy(orderTimeRangeText = value)
                        )
                    }
                )
            }
        }
        if (tableDisplayAreaDialogVisible) {
            CoreAuthorizedOperationContent(tableAreaAuthorization) {
                TableDisplayAreaDialog(
                    onDismiss = {
                        tableDisplayAreaDialogVisible = false
                    },
                    onSaved = { settings ->
                        tableDisplayAreaDialogVisible = false
                        tableDisplayAreaSettings = settings
                        lifecycleScope.launch { saveTableDisplayAreaSettings(settings) }
                    }
                )
            }
        }
        printerDialogUiState?.let { state ->
            CoreAuthorizedOperationContent(
                if (state.printerId == null) {
                    addPrinterAuthorization
                } else {
                    editPrinterAuthorization
                }
            ) {
                PrinterConfigDialog(
                    state = state,
                    onDismiss = { printerDialogUiState = null },
                    onUiStateChange = { printerDialogUiState = it },
                    onDelete = SettingActivityLambda1(this, 20),
                    onPrintTestPage = { testPrintPrinterConfig(state) },
                    onSubmit = {
                        if (validatePrinterDialog(state)) {
                            savePrinterConfig(state)
                        }
                    }
                )
            }
        }
        paymentTerminalDialogUiState?.let { state ->
            PaymentTerminalInfoDialog(
                state,
                {
                    paymentTerminalDialogUiState = null
                }
            )
        }
        if (cashInitialAmountEditDialogVisible) {
            // Both the visibility flag and a target are needed; a cleared target hides the dialog
            // even if the flag is still set.
            cashInitialAmountTarget?.let { target ->
                CoreAuthorizedOperationContent(cashInitialAmountAuthorization) {
                    SettingCashDrawerInitialAmountDialog(
                        initialAmount = target.initialAmount,
                        isEnabled = !cashInitialAmountSubmitting,
                        onDismiss = {
                            if (!cashInitialAmountSubmitting) {
                                cashInitialAmountEditDialogVisible = false
                                cashInitialAmountTarget = null
                            }
                        },
                        onConfirm = { amount ->
                            amount?.let { submitCashInitialAmount(it) }
                        }
                    )
                }
            }
        }
        if (deviceNameDialogVisible) {
            CoreAuthorizedOperationContent(deviceNameAuthorization) {
                SettingDeviceNameDialog(
                    currentName = deviceNameDialogTitle,
                    initialName = generalSystemSummary.deviceNameText,
                    onDismiss = {
                        deviceNameDialogVisible = false
                    },
                    onSaved = { name -> SettingActivityExternalSyntheticLambda16(this, 11)(name) },
                    onSaveFailed = { message -> Toaster.show(message) }
                )
            }
        }
        // Runs again whenever the flag changes, but does work only when it is true.
        CoreLaunchedEffect(localMasterConfirmationRequested) {
            if (localMasterConfirmationRequested) {
                requestLocalMasterConfirmation()
            }
        }
        shopDeviceMasterSwitchTarget?.let { target ->
            SettingMasterSwitchPasswordDialog(
                target,
                {
                    shopDeviceMasterSwitchTarget = null
                },
                {
                    shopDeviceMasterSwitchTarget = null
                    loadShopDevicePage(false)
                }
            )
        }
        shopDeviceDeleteTarget?.let { target ->
            SettingDeviceDeletePasswordDialog(
                target.sn,
                {
                    shopDeviceDeleteTarget = null
                },
                {
                    // The confirmed device goes to the unbind, which reads the list again after it.
                    SettingActivityExternalSyntheticLambda13(this, 0, target)()
                }
            )
        }
        // The recovery tasks row (general and about sections) opens the order report recovery list.
        if (recoveryTasksDialogVisible) {
            RecoveryTasksDialog { recoveryTasksDialogVisible = false }
        }
        shopDeviceTypeSwitchTarget?.let { target ->
            SettingDeviceTypeSwitchDialog(
                target,
                {
                    if (!deviceTypeSwitchInProgress) {
                        shopDeviceTypeSwitchTarget = null
                    }
                },
                { option -> handleShopDeviceTypeSwitched(SettingDeviceTypeSwitchResult(option)) },
                {
                    shopDeviceTypeSwitchTarget = null
                    loadShopDevicePage(false)
                },
                onSwitchFailed = { message: String ->
                    Toaster.show(message)
                },
                onSubmittingChanged = { inProgress: Boolean ->
                    deviceTypeSwitchInProgress = inProgress
                }
            )
        }
    }

    @Composable
    override fun FullScreenOverlay() {
        // BackHandler with an empty body consumes the back press, so the page cannot be left while
        // a switch runs.
        if (deviceTypeSwitchInProgress) {
            // 切换设备类型期间拦截返回键
            BackHandler {}
            CoreDevicePurposeProgressContent()
        }
    }

    @Composable
    override fun TopBarLeadingContent() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosTopBarHomeButton({ finish() })
            Text(
                text = stringResource(R.string.core_base_settings),
                color = Color.White,
                fontSize = 42.ssp(),
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Example: on a resolved KDS device that supports printer settings, RECEIPT is manageable but
     * LABEL is not. Output types other than these two are never manageable here.
     */
    fun canManagePrinter(outputType: PrinterOutputType): Boolean {
        val deviceType = generalSystemSummary.deviceType
        val deviceTypeResolved = generalSystemSummary.deviceTypeResolved
        return when (outputType) {
            PrinterOutputType.RECEIPT -> supportsPrinterSettings(deviceType, deviceTypeResolved)
            PrinterOutputType.LABEL -> supportsPrinterSettings(deviceType, deviceTypeResolved) &&
                deviceType != BackendDeviceType.KDS &&
                deviceType != BackendDeviceType.SELF_SERVICE &&
                deviceType != BackendDeviceType.DINING_QUEUE
            else -> false
        }
    }

    /**
     * Steps in order: the printer guard, cancelling the previous local read, marking each part of
     * the section as loading while keeping its hasSnapshot flag, launching the read, and then
     * starting the section-specific remote load.
     */
    fun refreshSelectedSection(section: SettingSection) {
        if (section == SettingSection.PRINTER && !canManagePrinter(PrinterOutputType.RECEIPT)) return
        localSettingsRefreshJob?.cancel()
        val parts = section.localSnapshotParts()
        if (parts.isNotEmpty()) {
            for (part in parts) {
                val state = localContentStates[part] ?: SettingContentLoadState()
                localContentStates[part] = SettingContentLoadState(state.hasSnapshot, true, false)
            }
            localSettingsRefreshJob = lifecycleScope.launch {
                refreshLocalSnapshots(parts, section)
            }
        }
        // The device page shows its loading state only when it has no devices yet; otherwise it
        // refreshes behind the current list.
        when (section.ordinal) {
            // 设备分区
            3 -> loadShopDevicePage(shopDevicePageUiState.devices.isEmpty())
            // 打印机与钱箱分区
            4, 5 -> loadPrinterConfigs()
        }
    }

    /**
     * Skips while a load is active. A refresh asked for during a load therefore reads nothing new
     * until the next call.
     */
    fun loadPrinterConfigs() {
        if (printerLoadJob?.isActive == true) {
            return
        }
        printerLoadJob = lifecycleScope.launch {
            refreshPrinterConfigs()
        }
    }

    /**
     * Skips while a load is active. With showLoading it keeps the current devices while marking
     * the page as loading. The launched call passes startedAt, a Long, so it resolves to a
     * different loadShopDevicePage overload from this Boolean one.
     */
    internal fun loadShopDevicePage(showLoading: Boolean = true) {
        if (shopDeviceLoadJob?.isActive == true) {
            CoreLogger.d("SettingActivity", "setting_device_page skip reason=running showLoading=$showLoading")
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.d("SettingActivity",
            "setting_device_page start showLoading=$showLoading current=${shopDevicePageUiState.devices.size}"
        )
        if (showLoading) {
            shopDevicePageUiState = SettingShopDevicePageUiState(true, devices = shopDevicePageUiState.devices)
        }
        shopDeviceLoadJob = lifecycleScope.launch {
            loadShopDevicePage(startedAt)
            CoreLogger.d("SettingActivity",
                "setting_device_page end elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
            )
        }
    }

    internal fun createDeviceListPageUiState(
        printerDevices: List<PrinterDeviceConfig>,
        runtimeStatuses: List<PrinterRuntimeStatus>,
        contentReady: Boolean,
        loadErrorMessage: String?,
        showLabelPrinters: Boolean
    ): DeviceListSettingPageUiState {
        // associateBy keeps the last status per printer id; a printer without any status gets a
        // card built with a null status.
        val runtimeStatusById = runtimeStatuses.associateBy { runtimeStatus ->
            runtimeStatus.printerId
        }
        // Only RECEIPT printers go into this group. Printers of any other output type than RECEIPT
        // or LABEL appear in no group.
        val receiptCards: List<SettingDeviceCardUiState> = printerDevices
            .filter { configuredPrinter ->
                configuredPrinter.outputType == PrinterOutputType.RECEIPT
            }
            .map { configuredPrinter ->
                toDeviceCardUiState(this, configuredPrinter, runtimeStatusById[configuredPrinter.id])
            }
        val receiptGroup = SettingDeviceGroupUiState(
            groupKey = SettingDeviceGroupKey.PRINTER_RECEIPT,
            title = getString(R.string.setting_ui_receipt_printer),
            actionText = getString(R.string.setting_add_printer),
            devices = receiptCards,
            emptyText = getString(R.string.setting_ui_no_receipt_printers)
        )
        // The receipt group is always present, even when empty, so the add action is reachable.
        // Example: two receipt printers, one label printer and showLabelPrinters false give one
        // group of two cards.
        val groups = buildList {
            add(receiptGroup)
            if (showLabelPrinters) {
                val labelCards: List<SettingDeviceCardUiState> = printerDevices
                    .filter { configuredPrinter ->
                        configuredPrinter.outputType == PrinterOutputType.LABEL
                    }
                    .map { configuredPrinter ->
                        toDeviceCardUiState(this@SettingActivity, configuredPrinter, runtimeStatusById[configuredPrinter.id])
                    }
                add(
                    SettingDeviceGroupUiState(
                        groupKey = SettingDeviceGroupKey.PRINTER_LABEL,
                        title = getString(R.string.setting_ui_label_printer),
                        actionText = getString(R.string.setting_add_printer),
                        devices = labelCards,
                        emptyText = getString(R.string.setting_ui_no_label_printers)
                    )
                )
            }
        }
        return DeviceListSettingPageUiState(
            title = getString(R.string.core_common_printer),
            groups = groups,
            contentReady = contentReady,
            loadErrorMessage = loadErrorMessage
        )
    }

    /**
     * Two rows. The amount row is disabled and has no action unless showCashInitialAmount is true;
     * the open-drawer row always carries its action.
     */
    internal fun createCashDrawerPageUiState(
        cashInitialAmount: BigDecimal?,
        showCashInitialAmount: Boolean
    ): CashDrawerSettingPageUiState {
        return CashDrawerSettingPageUiState(
            title = getString(R.string.core_common_cash_drawer),
            rows = listOf(
                SettingRowUiState(
                    title = getString(R.string.setting_current_shift_cash_initial_amount),
                    valueText = cashInitialAmount?.let { amount -> CoreMoneyFormatter.format(amount) } ?: "--",
                    enabled = showCashInitialAmount,
                    rowAction = if (showCashInitialAmount) SettingRowAction.EDIT_SHIFT_CASH_INITIAL_AMOUNT else null
                ),
                SettingRowUiState(
                    title = getString(R.string.core_common_open_drawer),
                    rowAction = SettingRowAction.OPEN_CASH_DRAWER
                )
            )
        )
    }

    /**
     * A card whose id matches no configured printer is shown as a payment terminal. A printer card
     * opens the edit dialog only when canManagePrinter allows its output type.
     */
    fun handleDeviceCardClick(card: SettingDeviceCardUiState) {
        val config = printerDevices.firstOrNull { it.id == card.deviceId }
        if (config == null) {
            // 非打印机卡片按支付终端展示说明
            val description = card.description.ifBlank {
                getString(R.string.setting_the_current_terminal_is_for_display_data_real_connection_payment)
            }
            paymentTerminalDialogUiState = PaymentTerminalInfoDialogUiState(
                getString(R.string.setting_payment_terminal_details),
                card.name,
                card.statusText,
                description,
                paymentTerminalRequirementLines()
            )
            return
        }
        if (!canManagePrinter(config.outputType)) return
        val currentType = currentDeviceType()
        val connection = config.connection
        // BuiltIn is compared by equality and the others by type. Any connection that is not
        // BuiltIn, Tcp or Bluetooth maps to USB.
        val connectionMethod = when {
            connection == PrinterConnectionConfig.BuiltIn -> PrinterConnectionMethodOption.BUILT_IN
            connection is PrinterConnectionConfig.Tcp -> PrinterConnectionMethodOption.ETHERNET
            connection is PrinterConnectionConfig.Bluetooth -> PrinterConnectionMethodOption.BLUETOOTH
            else -> PrinterConnectionMethodOption.USB
        }
        val isUsb = connection is PrinterConnectionConfig.Usb
        // Examples: a USB connection with vendorId 1234 and productId 5678 gives "usb_1234_5678",
        // and a missing id gives null. A Bluetooth address "aa:bb:cc" gives "bt_AA:BB:CC", and a
        // blank address gives null.
        val selectedDeviceKey = when (connection) {
            is PrinterConnectionConfig.Usb -> {
                val vendorId = connection.vendorId
                val productId = connection.productId
                if (vendorId != null && productId != null) "usb_${vendorId}_$productId" else null
            }
            is PrinterConnectionConfig.Bluetooth -> connection.macAddress
                ?.takeIf { it.isNotBlank() }
                ?.let { "bt_" + it.uppercase(Locale.ROOT) }
            else -> null
        }
        val outputType = config.outputType
        // Only Tcp connections carry an address; the dialog gets an empty string for every other
        // method.
        val printerIp = (connection as? PrinterConnectionConfig.Tcp)?.host ?: ""
        val paperSpec = when (val hardware = config.hardware) {
            is PrinterHardwareSpec.Receipt -> when (hardware.paperWidth.ordinal) {
                0 -> PrinterPaperSpecOption.RECEIPT_58
                1 -> PrinterPaperSpecOption.RECEIPT_80
                else -> defaultPaperSpecForOutputType(outputType)
            }
            is PrinterHardwareSpec.Label -> {
                val labelSize = hardware.labelSize
                // Only exact sizes match. Example: a 50 by 40 mm label maps to LABEL_50_X_40,
                // while 60 by 40, or a missing size, falls back to LABEL_40_X_30.
                when {
                    labelSize != null && labelSize.widthMm == 50 && labelSize.heightMm == 40 ->
                        PrinterPaperSpecOption.LABEL_50_X_40
                    labelSize != null && labelSize.widthMm == 40 && labelSize.heightMm == 50 ->
                        PrinterPaperSpecOption.LABEL_40_X_50
                    labelSize != null && labelSize.widthMm == 40 && labelSize.heightMm == 60 ->
                        PrinterPaperSpecOption.LABEL_40_X_60
                    labelSize != null && labelSize.widthMm == 50 && labelSize.heightMm == 30 ->
                        PrinterPaperSpecOption.LABEL_50_X_30
                    else -> PrinterPaperSpecOption.LABEL_40_X_30
                }
            }
            PrinterHardwareSpec.Unknown -> defaultPaperSpecForOutputType(outputType)
        }
        // Without a cashier binding for the current device type, the default front desk scene is
        // used, disabled for USB printers.
        val frontDeskScene = findBindingUiState(config, PrinterSceneType.CASHIER, currentType)
            ?: PrinterRuntimeDefaults.frontDeskScene.copy(enabled = !isUsb)
        val kitchenScene = findBindingUiState(config, PrinterSceneType.KITCHEN, null)
            ?: PrinterRuntimeDefaults.kitchenScene
        val dialogState = PrinterConfigDialogUiState(
            printerId = config.id,
            isBuiltInDevice = connection == PrinterConnectionConfig.BuiltIn,
            mode = PrinterConfigDialogMode.EDIT,
            outputType = outputType,
            printerName = config.name,
            connectionMethod = connectionMethod,
            selectedDeviceKey = selectedDeviceKey,
            printerIp = printerIp,
            paperSpec = paperSpec,
            frontDeskScene = frontDeskScene,
            kitchenScene = kitchenScene
        )
        val isKdsDevice = generalSystemSummary.deviceType == BackendDeviceType.KDS
        // The KDS auto-print flag is read from preferences named per shop, so each shop keeps its
        // own value.
        val kdsPrinterPreferences = applicationContext.getSharedPreferences(
            "kds_printer_settings_" + ShopDataScope.requireCurrentShopId(),
            Context.MODE_PRIVATE
        )
        printerDialogUiState = dialogState.copy(
            isKdsDevice = isKdsDevice,
            kdsAutoPrintOrder = kdsPrinterPreferences.getBoolean("auto_print_order", false)
        )
    }

    /**
     * The receipt add dialog also carries the KDS flag and auto-print preference; the label add
     * dialog does not. Any other group key opens the payment terminal notice instead.
     */
    fun handleDeviceGroupActionClick(group: SettingDeviceGroupUiState) {
        when (group.groupKey) {
            SettingDeviceGroupKey.PRINTER_RECEIPT -> {
                if (canManagePrinter(PrinterOutputType.RECEIPT)) {
                    val dialogState = create(
                        PrinterOutputType.RECEIPT,
                        generalSystemSummary.deviceType
                    )
                    val isKdsDevice = generalSystemSummary.deviceType == BackendDeviceType.KDS
                    val kdsPrinterPreferences = applicationContext.getSharedPreferences(
                        "kds_printer_settings_" + ShopDataScope.requireCurrentShopId(),
                        Context.MODE_PRIVATE
                    )
                    printerDialogUiState = dialogState.copy(
                        isKdsDevice = isKdsDevice,
                        kdsAutoPrintOrder = kdsPrinterPreferences.getBoolean("auto_print_order", false)
                    )
                }
            }

            SettingDeviceGroupKey.PRINTER_LABEL -> {
                if (canManagePrinter(PrinterOutputType.LABEL)) {
                    printerDialogUiState = create(
                        PrinterOutputType.LABEL,
                        generalSystemSummary.deviceType
                    )
                }
            }

            else -> {
                paymentTerminalDialogUiState = PaymentTerminalInfoDialogUiState(
                    getString(R.string.setting_terminal),
                    group.title,
                    getString(R.string.setting_waiting_for_real_terminal_capabilities_to_access),
                    getString(R.string.setting_the_current_page_has_provided_the_payment_terminal_entrance_but),
                    paymentTerminalRequirementLines()
                )
            }
        }
    }

    /**
     * Dispatches on the action's ordinal, so every branch number depends on the declaration order
     * of SettingRowAction.
     */
    fun handleRowAction(action: SettingRowAction) {
        when (action.ordinal) {
            0 -> {
                // 1 秒内连续点击 5 次序列号打开系统设置
                val now = SystemClock.elapsedRealtime()
                val elapsed = now - lastAboutSnTapElapsedMillis
                // Each tap is measured against the previous tap, not the first. Example: taps at
                // 0, 400, 900, 1500 and 2100 ms count 1 to 5 and open the settings. A gap of 1001
                // ms restarts the count at 1, and so does a negative gap.
                val tapCount = if (aboutSnConsecutiveTapCount > 0 && elapsed in 0L..1000L) {
                    aboutSnConsecutiveTapCount + 1
                } else {
                    1
                }
                aboutSnConsecutiveTapCount = tapCount
                lastAboutSnTapElapsedMillis = now
                if (tapCount >= 5) {
                    aboutSnConsecutiveTapCount = 0
                    lastAboutSnTapElapsedMillis = 0L
                    openSystemSettings(Settings.ACTION_SETTINGS)
                }
            }

            1 -> {
                // 主机上 1 秒内连续点击 5 次弹出业务数据重置解锁
                val controller = businessDataResetAccessController
                // A missing host provider counts as not host.
                val isHost = OrderSyncBridge.isHostProvider?.invoke() == true
                val releaseUnlocked = businessDataResetReleaseUnlocked
                val now = SystemClock.elapsedRealtime()
                // On a non-host device, or once unlocked, each tap clears the counter, so no
                // partial count carries over.
                if (!isHost || releaseUnlocked) {
                    controller.consecutiveTapCount = 0
                    controller.lastTapElapsedMillis = 0L
                    return
                }
                val elapsed = now - controller.lastTapElapsedMillis
                val tapCount = if (controller.consecutiveTapCount > 0 && elapsed in 0L..1000L) {
                    controller.consecutiveTapCount + 1
                } else {
                    1
                }
                controller.consecutiveTapCount = tapCount
                controller.lastTapElapsedMillis = now
                // The fifth tap within the same timing rule as the serial shortcut resets the
                // counter and opens the unlock dialog.
                if (tapCount >= 5) {
                    controller.consecutiveTapCount = 0
                    controller.lastTapElapsedMillis = 0L
                    businessDataResetUnlockDialogVisible = true
                }
            }

            2, 3 -> {
                if (OrderSyncBridge.isHostProvider?.invoke() == true) {
                    // Of the two reset rows, RESET_TABLE_DATA limits the reset to tables; the
                    // other one resets all business data.
                    businessDataResetScope = if (action == SettingRowAction.RESET_TABLE_DATA) {
                        BusinessDataResetScope.TABLES
                    } else {
                        BusinessDataResetScope.ALL
                    }
                    businessDataResetConfirmDialogVisible = true
                    return
                }
                Toaster.show(getString(R.string.setting_business_data_reset_master_only))
            }

            4 -> openSystemSettings(Settings.ACTION_SOUND_SETTINGS)

            5 -> openSystemSettings(Settings.ACTION_DISPLAY_SETTINGS)

            6 -> openSystemSettings(Settings.ACTION_WIRELESS_SETTINGS)

            7 -> {
                // 仅可调试构建会弹出网络环境配置弹窗
                CoreHttpEnvConfigDialogLauncher.show(this) { recreate() }
            }

            8 -> languageDialogVisible = true

            9 -> {
                // Sets rather than toggles the flag, so the dialog opens only when the build is
                // not fixed-purpose and the device supports backgrounds.
                backgroundImageDialogVisible = !fixedDevicePurpose &&
                    generalSystemSummary.supportsBackgroundSettings
            }

            10 -> {
                // The reboot request runs in lifecycleScope and is cancelled if the activity is
                // destroyed first.
                lifecycleScope.launch {
                    requestDeviceReboot()
                }
            }

            11 -> {
                // Flips the lock setting from the store's current value.
                val enabled = AppScreenLockStore.enabled.value
                AppScreenLockStore.setEnabled(this, !enabled)
            }

            12 -> Toaster.show(getString(R.string.core_common_screen_lock_unavailable))

            13 -> {
                deviceNameDialogTitle = getString(R.string.setting_device_name)
                deviceNameDialogVisible = true
            }

            14 -> {
                // 切换当前设备类型：优先使用本机设备信息，其次使用当前店铺缓存中的本机设备
                if (fixedDevicePurpose) return
                // The cached device list is used only when it belongs to the current shop.
                val cachedDevices = ShopDataScope.currentShopIdOrNull()?.let { shopId ->
                    SettingShopDeviceRepository.cachedDevices
                        ?.takeIf { SettingShopDeviceRepository.cachedShopId == shopId }
                }
                val cachedCurrentDevice = cachedDevices?.firstOrNull { it.isCurrentDevice }
                // Unparseable device info is treated as missing, so the cached entry is used
                // instead; cancellation still propagates.
                val localDeviceInfo: JSONObject? = try {
                    JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
                } catch (throwable: Throwable) {
                    if (throwable is CancellationException) throw throwable
                    null
                }
                val localCurrentDevice = localDeviceInfo?.let { info ->
                    val deviceTypeCode = info.getString("type")
                        ?.let { BackendDeviceType.fromValue(it) }
                        ?.value
                        .orEmpty()
                    // An unrecognised or missing type code rejects the local entry, as does a
                    // missing host flag.
                    if (deviceTypeCode.isBlank()) return@let null
                    // The serial falls back first to the cached device serial and then to a
                    // placeholder text, so the card always shows something.
                    var sn = info.getString("sn").orEmpty().trim()
                    if (sn.isBlank()) {
                        sn = DeviceIdentifierUtils.cachedDeviceSn()
                    }
                    val localSn = OrderSyncBridge.currentLocalSn()
                    val deviceName = info.getString("name").orEmpty().trim()
                    val isHost = info.getBoolean("host") ?: return@let null
                    val displayName = resolveDeviceDisplayName(this, deviceName, isFocused = true)
                    if (sn.isBlank()) {
                        sn = getString(R.string.setting_device_identity_unavailable)
                    }
                    SettingShopDeviceUiState(
                        displayName,
                        sn,
                        "--",
                        getString(R.string.setting_online),
                        true,
                        SettingShopDeviceRepository.toDeviceTypeText(this, deviceTypeCode),
                        getString(if (isHost) R.string.core_base_primary else R.string.setting_slave_machine),
                        info.getLong("id"),
                        localSn,
                        deviceTypeCode,
                        isHost,
                        deviceTypeCode == "CASHIER",
                        !isHost && deviceTypeCode == "CASHIER"
                    )
                }
                val device = localCurrentDevice ?: cachedCurrentDevice
                if (device == null) {
                    Toaster.show(getString(R.string.setting_device_type_local_missing))
                    return
                }
                // Host devices, DINING_QUEUE devices and unknown type codes silently get no switch
                // dialog.
                val deviceType = BackendDeviceType.fromValue(device.deviceTypeCode)
                if (!fixedDevicePurpose &&
                    deviceType != null &&
                    deviceType != BackendDeviceType.DINING_QUEUE &&
                    device.isHost == false
                ) {
                    shopDeviceTypeSwitchTarget = device
                }
            }

            15 -> tableDisplayAreaDialogVisible = true

            // Keeps the order sources and flips only the voice prompt.
            16 -> saveBusinessPreferences(selectedOrderSourceOptions, !orderVoicePromptEnabled)

            17 -> {
                // Reopening while a sync runs shows its progress; the state is reset only when a
                // new round starts.
                storeConfigurationSyncVisible = true
                if (storeConfigurationSyncJob?.isActive == true) return
                storeConfigurationSyncState = StoreConfigurationSyncUiState()
                storeConfigurationSyncJob = lifecycleScope.launch {
                    syncStoreConfiguration()
                }
            }

            18 -> {
                if (waitlistRefreshJob?.isActive == true) return
                // Without a captured device purpose snapshot, the refresh cannot start and an
                // error is shown.
                val snapshot = CoreDevicePurposeLifecycle.capture()
                if (snapshot == null) {
                    CoreProminentNoticeManager.showError(
                        getString(R.string.setting_waitlist_data_refresh_failed)
                    )
                    return
                }
                waitlistRefreshJob = lifecycleScope.launch {
                    refreshWaitlistData(snapshot)
                }
            }

            19 -> kdsTimeoutDialogVisible = true

            20 -> kdsWorkResponsibilityDialogVisible = true

            21 -> {
                // 档口列表加载完成后再打开绑定弹窗
                val onLoaded = { kdsStallBindingDialogVisible = true }
                kdsStallLoadJob?.cancel()
                kdsStallLoadJob = lifecycleScope.launch {
                    kdsStalls = fetchKdsStalls()
                    onLoaded()
                }
            }

            22 -> {
                deviceNameDialogTitle = getString(R.string.setting_kitchen_station)
                deviceNameDialogVisible = true
            }

            // Each of these toggles saves a copy of the station settings with one flag flipped.
            23 -> saveKdsStationSettings(
                kdsStationSettings.copy(voicePromptEnabled = !kdsStationSettings.voicePromptEnabled)
            )

            24 -> saveKdsStationSettings(
                kdsStationSettings.copy(mergeSameDishEnabled = !kdsStationSettings.mergeSameDishEnabled)
            )

            25 -> kdsTextEditAction = action

            26 -> saveKdsStationSettings(
                kdsStationSettings.copy(allowLocalSoldOut = !kdsStationSettings.allowLocalSoldOut)
            )

            27 -> {
                // Each guard returns silently: no login made in this process, no session, no
                // current shop token, or a dialog already open or submitting.
                if (!PosStaffSession.isLoginEstablishedInCurrentProcess()) return
                val session = PosStaffSession.peekCurrentLoginSession() ?: return
                val token = ShopDataScope.captureTokenOrNull() ?: return
                if (cashInitialAmountEditDialogVisible || cashInitialAmountSubmitting) return
                lifecycleScope.launch {
                    openCashInitialAmountEditor(token, session)
                }
            }

            28 -> {
                if (fixedDevicePurpose) return
                // Blocked on fixed-purpose builds. The drawer opens through the authorised action
                // helper.
                authorizedActions.openCashDrawer(lifecycleScope, this)
            }

            29 -> {
                // Update checks run only on the local host. Both completion callbacks reread the
                // current section.
                if (OrderSyncBridge.localHostState.value != true) return
                CoreAppUpdateManager.check(
                    applicationContext,
                    true,
                    { refreshSelectedSection(selectedSection) },
                    { refreshSelectedSection(selectedSection) },
                    { error: Exception -> SettingActivityExternalSyntheticLambda16(this, 15)(error) }
                )
            }

            30 -> recoveryTasksDialogVisible = true

            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate, so the first composition already sees the saved dialog
        // flag.
        backgroundImageDialogVisible = !fixedDevicePurpose &&
            savedInstanceState != null &&
            savedInstanceState.getBoolean("home_background_dialog")
        super.onCreate(savedInstanceState)
        AppScreenLockStore.initialize(this)
        // Example: an intent URI with section=Printer selects PRINTER ignoring case; a missing or
        // unknown name selects GENERAL.
        val requestedSection = intent?.data?.getQueryParameter("section").orEmpty().trim()
        selectedSection = SettingSection.entries.firstOrNull { section ->
            section.name.equals(requestedSection, ignoreCase = true)
        } ?: SettingSection.GENERAL
        localMasterConfirmationRequested = intent?.getBooleanExtra(
            "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER",
            false
        ) == true
        returnAfterLocalMasterSwitch = localMasterConfirmationRequested
        // Added here and removed in onDestroy, as the listener's own comment requires.
        DeviceIdentifierUtils.deviceSnChangedListeners.add(deviceSnChangedListener)
    }

    /**
     * Cancels the remaining loads before the listener is removed and the activity is torn down.
     */
    override fun onDestroy() {
        shopDeviceLoadJob?.cancel()
        kdsStallLoadJob?.cancel()
        printerLoadJob?.cancel()
        navigationDeviceTypeRefreshJob?.cancel()
        DeviceIdentifierUtils.deviceSnChangedListeners.remove(deviceSnChangedListener)
        super.onDestroy()
    }

    /**
     * Cancelling the refresh jobs here means parts still being read stay marked loading until
     * onResume starts a new refresh.
     */
    override fun onPause() {
        waitlistRefreshJob?.cancel()
        localSettingsRefreshJob?.cancel()
        resumeRefreshJob?.cancel()
        resumeRefreshJob = null
        navigationDeviceTypeRefreshJob?.cancel()
        navigationDeviceTypeRefreshJob = null
        localSettingsRefreshJob?.cancel()
        localSettingsRefreshJob = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val startedAt = SystemClock.elapsedRealtime()
        // The section is captured at resume, so the refresh targets it even if the selection
        // changes before the job runs.
        val section = selectedSection
        CoreLogger.d("SettingActivity", "setting_resume_refresh scheduled section=$section")
        resumeRefreshJob?.cancel()
        resumeRefreshJob = lifecycleScope.launch {
            refreshSelectedSection(section)
            CoreLogger.d("SettingActivity",
                "setting_resume_refresh end section=$section elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate to reopen the background image dialog after recreation.
        outState.putBoolean("home_background_dialog", backgroundImageDialogVisible)
        super.onSaveInstanceState(outState)
    }

    fun paymentTerminalRequirementLines(): List<String> {
        return listOf(
            getString(R.string.setting_terminal_discovery_binding_or_serial_number_registration_protocol),
            getString(R.string.setting_payment_channel_parameters_merchant_number_and_key_distribution_interfac),
            getString(R.string.setting_collection_cancellation_and_refund_result_callback_sdk)
        )
    }

    /**
     * Example: a null code always runs the action directly. Any code in the setting catalogue, or
     * any code while staff authorisation is required, goes through authorizedActions first.
     */
    fun runSettingAuthorized(code: String?, action: () -> Unit) {
        if (code != null &&
            (requiresStaffAuthorization || PosPermissionCatalog.settingOperationCodes.contains(code))
        ) {
            authorizedActions.run(code) { action() }
            return
        }
        action()
    }

    /**
     * The page state changes at once; the previous unfinished save is cancelled, so only the
     * latest preferences are written on the IO dispatcher.
     */
    fun saveBusinessPreferences(orderSourceOptions: Set<SettingOptionKey>, voicePromptEnabled: Boolean) {
        val preferences = SettingBusinessPreferences(orderSourceOptions, voicePromptEnabled)
        selectedOrderSourceOptions = orderSourceOptions
        orderVoicePromptEnabled = voicePromptEnabled
        businessPreferencesSaveJob?.cancel()
        businessPreferencesSaveJob = lifecycleScope.launch(Dispatchers.IO) {
            persistBusinessPreferences(preferences)
        }
    }

    /**
     * Normalises before storing. The time range text goes through KdsNotice, the work mode text is
     * rebuilt from the responsibilities, and the stall ids are cleaned. The local store is written
     * on the calling thread, and the shared registry afterwards on IO.
     */
    fun saveKdsStationSettings(nextSettings: KdsStationSettings) {
        val normalizedOrderTimeRange = KdsNotice.normalizeOrderTimeRangeStorageValue(
            nextSettings.orderTimeRangeText
        )
        val sanitizedSettings = if (normalizedOrderTimeRange == nextSettings.orderTimeRangeText) {
            nextSettings
        } else {
            nextSettings.copy(orderTimeRangeText = normalizedOrderTimeRange)
        }
        val nextWorkModeText = KdsOrderNoticeProducer.format(nextSettings.workResponsibilities)
        // 绑定全部档口时不保留具体档口，否则只保留有效的档口 ID
        val sanitizedBoundStallIds: Set<Long> = if (
            nextSettings.stallBindingMode == KdsStallBindingMode.ALL
        ) {
            emptySet()
        } else {
            // Example: bound ids {3, 0, -1} in a non-ALL mode are stored as {3}.
            nextSettings.boundStallIds.filter { stallId -> stallId > 0L }.toSet()
        }
        val normalizedSettings = sanitizedSettings.copy(
            workModeText = nextWorkModeText,
            boundStallIds = sanitizedBoundStallIds
        )
        kdsStationSettings = normalizedSettings
        KdsStationSettingsStore.save(this, normalizedSettings)
        // The registry name falls back from the trimmed device name to the cached serial and then
        // to "local_kds".
        val localDeviceName = generalSystemSummary.deviceNameText.trim().ifBlank {
            DeviceIdentifierUtils.cachedDeviceSn()
        }.ifBlank { "local_kds" }
        lifecycleScope.launch(Dispatchers.IO) {
            syncKdsStationSettings(localDeviceName, normalizedSettings)
        }
    }

    fun saveOrderFlowSettings(update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings) {
        // Refused before the flow settings have loaded, while another save runs, and on any device
        // that is not the host.
        if (!shopFlowSettingsReady || savingTableClearSettings) {
            return
        }
        if (OrderSyncBridge.isHostProvider?.invoke() != true) {
            return
        }
        // The shop token is captured before launching, so the save targets the shop that was
        // current at the tap.
        val token = ShopDataScope.captureToken()
        savingTableClearSettings = true
        lifecycleScope.launch {
            try {
                persistOrderFlowSettings(token, update)
            } finally {
                savingTableClearSettings = false
            }
        }
    }

    /**
     * Writes the changed settings together with their publication record in one transaction under
     * the current serving lease (its lease id is the term, its leader the source), then reloads the
     * store so every reader sees them. A failure is logged and shown; the page keeps its settings.
     */
    internal suspend fun persistOrderFlowSettings(
        token: ShopDataScopeToken,
        update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings
    ) {
        try {
            val saved = withContext(Dispatchers.IO) {
                // Without an authority the check fails with MASTER_UNAVAILABLE, which the catch
                // below reports as a failed save.
                val authority = checkNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token)) {
                    "MASTER_UNAVAILABLE"
                }
                val database = CoreDatabaseManager.database
                val written = database.runInTransaction(Callable {
                    CoreFlowTraceLambda1(database, token, update, authority.leaseId, authority.leaderSn, 14).invoke()
                }) as Pair<*, *>
                // The store is reloaded inside the IO block, before the saved settings are
                // returned.
                ShopOrderFlowSettingsStore.reload()
                (written.first as ShopTableClearSettingsSnapshot).settings
            }
            // The page takes the saved settings only if the shop has not changed; the success
            // toast is shown either way.
            ShopDataScope.withUnchanged(token) {
                orderFlowSettings = saved
            }
            Toaster.show(getString(R.string.setting_save_success))
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            CoreLogger.e("SettingActivity", "order flow settings save failed", throwable)
            CoreProminentNoticeManager.showError(getString(R.string.setting_save_failed))
        }
    }

    /**
     * Records this device with its saved responsibilities and bound stalls in the shop's KDS work
     * registry under [localDeviceName], keyed by the device serial.
     */
    internal fun syncKdsStationSettings(localDeviceName: String, settings: KdsStationSettings) {
        // A registry failure is only logged; the local save in saveKdsStationSettings has already
        // happened.
        try {
            KdsNotice.upsertDevice(
                this,
                DeviceIdentifierUtils.cachedDeviceSn(),
                localDeviceName,
                settings.workResponsibilities,
                settings.boundStallIds
            ) {
                CoreLogger.d("SettingActivity", "kds station registry saved name=$localDeviceName")
            }
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            CoreLogger.e("SettingActivity", "kds station registry save failed", throwable)
        }
    }

    fun validatePrinterDialog(state: PrinterConfigDialogUiState): Boolean {
        // The name is checked first, so a blank name is reported even when the connection input is
        // also invalid.
        if (state.printerName.isBlank()) {
            Toaster.show(getString(R.string.setting_ui_enter_printer_name_2))
            return false
        }
        // Dispatches on the connection method's ordinal, so the branches depend on that enum's
        // declaration order. The address branch returns directly after its check.
        when (state.connectionMethod.ordinal) {
            // 内置打印机无需额外校验
            0 -> Unit

            // 网络连接需要合法的 IPv4 地址
            2, 3 -> {
                if (!state.printerIp.isValidIpv4Address()) {
                    Toaster.show(getString(R.string.setting_ui_enter_a_valid_printer_ip))
                    return false
                }
                return true
            }

            // 其余连接方式需要选中具体设备
            1, 4 -> {
                if (state.selectedDeviceKey.isNullOrBlank()) {
                    Toaster.show(getString(R.string.setting_ui_choose_a_printer))
                    return false
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }
        return true
    }

    /**
     * The printer section opens only with receipt-printer permission. Reselecting the shown
     * section reloads it only when one of its local parts failed.
     */
    fun selectSection(section: SettingSection) {
        if (section == SettingSection.PRINTER && !canManagePrinter(PrinterOutputType.RECEIPT)) return
        if (selectedSection == section) {
            if (section.localSnapshotParts().any { part -> localContentStates[part]?.failed == true }) {
                refreshSelectedSection(section)
            }
        } else {
            selectedSection = section
            refreshSelectedSection(section)
        }
    }

    /**
     * The mode is stored on the activity before the save runs; the ordinal of SettingScreenConfig
     * picks the content mode.
     */
    fun saveCustomerDisplayMode(config: SettingScreenConfig) {
        val mode = when (config) {
            SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT -> CustomerDisplayContentMode.COMBINED_CONTENT
            SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY -> CustomerDisplayContentMode.AD_ONLY
            SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY -> CustomerDisplayContentMode.ORDER_ONLY
        }
        customerDisplayMode = mode
        lifecycleScope.launch {
            PickupSyncInitialize13.saveCustomerDisplayMode(this@SettingActivity, mode)
        }
    }

    /**
     * Ignored while the device list is loading, so the password dialog never opens against a list
     * being replaced.
     */
    fun setShopDeviceAsMaster(state: SettingShopDeviceUiState) {
        if (!shopDevicePageUiState.loading) {
            shopDeviceMasterSwitchTarget = state
        }
    }

    fun requestShopDeviceDelete(state: SettingShopDeviceUiState) {
        // Ignored while the list is loading or while an unbind of that device is already pending.
        if (!shopDevicePageUiState.loading && !state.unbindPending) {
            shopDeviceDeleteTarget = state
        }
    }

    fun saveKdsTimeoutSettings(settings: KdsTimeoutSettings) {
        lifecycleScope.launch {
            PickupSyncInitialize13.saveKdsTimeoutSettings(this@SettingActivity, settings)
        }
    }

    /**
     * Runs the save task in a coroutine scope and returns its Boolean result.
     */
    suspend fun persistKdsTimeoutSettings(settings: KdsTimeoutSettings): Boolean =
        coroutineScope(saveKdsTimeoutSettingsTask(this, settings))

    suspend fun saveTableDisplayAreaSettings(settings: TableDisplayAreaSettings) {
        PickupSyncInitialize13.saveTableDisplayArea(this, settings)
    }

    suspend fun persistTableDisplayAreaSettings(settings: TableDisplayAreaSettings) {
        coroutineScope(persistTableDisplayAreaSettingsTask(this, settings))
    }

    suspend fun persistBusinessPreferences(preferences: SettingBusinessPreferences) {
        coroutineScope(saveBusinessPreferencesTask(this, preferences))
    }

    /**
     * Switch state is cleared before navigating, so a failed jump does not leave the page stuck in
     * the switching state. On success the whole task is replaced by the activation page.
     */
    fun handleShopDeviceTypeSwitched(result: SettingDeviceTypeSwitchResult) {
        deviceTypeSwitchInProgress = false
        shopDeviceTypeSwitchTarget = null
        // The toast names the chosen option through its title resource.
        Toaster.show(getString(R.string.setting_device_type_switched, getString(result.targetOption.titleResId)))
        val bundle = Bundle()
        bundle.putBoolean("com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT", true)
        val uri = Uri.parse("pos://activation:8686/activation")
        // The activation page is opened as a new task that clears the current one. If the dispatch
        // reports an error, the device list is reloaded with its loading state.
        if (JumpCenter.errorOrNull(
                JumpCenter.dispatchWithFlags(this, uri, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ) != null
        ) {
            Toaster.show(getString(R.string.setting_device_type_reinitialize_failed))
            loadShopDevicePage()
        }
    }

    suspend fun refreshPrinterConfigs() {
        // Runs the loader against this activity on the calling coroutine; loadPrinterConfigs wraps
        // it in printerLoadJob.
        SettingPrinterConfigsLoader().loadPrinterConfigs(this)
    }

    /**
     * Only one printer operation runs at a time; the saver clears the flag when it ends.
     */
    fun savePrinterConfig(state: PrinterConfigDialogUiState) {
        if (printerOperationRunning) return
        // The token lets the saver tie its result to the shop that was current when the save
        // began.
        val token = ShopDataScope.captureToken()
        printerOperationRunning = true
        lifecycleScope.launch {
            SettingPrinterConfigSaver(this@SettingActivity, token, state).saveConfig()
        }
    }

    suspend fun requestDeviceReboot() {
        rebootDevice()
    }

    suspend fun requestLocalMasterConfirmation() {
        confirmLocalMasterIfRequested()
    }

    fun testPrintPrinterConfig(state: PrinterConfigDialogUiState) {
        if (printerOperationRunning) return
        // Test prints share the operation flag and token handling with savePrinterConfig.
        val token = ShopDataScope.captureToken()
        printerOperationRunning = true
        lifecycleScope.launch {
            SettingPrinterConfigSaver(this@SettingActivity, token, state).testPrint()
        }
    }

    /**
     * Only with a login from this process and no submission running. Negative amounts and a
     * missing target are ignored without feedback. The flag is set before launching, so a second
     * call while the submission is in flight is dropped; the launched work clears it.
     */
    fun submitCashInitialAmount(amount: BigDecimal) {
        if (!PosStaffSession.isLoginEstablishedInCurrentProcess() || cashInitialAmountSubmitting) return
        val target = cashInitialAmountTarget
        if (target == null || amount < BigDecimal.ZERO) return
        cashInitialAmountSubmitting = true
        lifecycleScope.launch {
            try {
                PickupSyncInitialize13.saveCashDrawerInitialAmount(target, amount)
                // The shown amount changes and the dialog closes only after the save succeeded; a
                // failure keeps the dialog open with the error shown.
                cashReserveAmount = amount
                cashInitialAmountEditDialogVisible = false
                cashInitialAmountTarget = null
                Toaster.show(getString(R.string.setting_cash_initial_amount_saved))
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                CoreLogger.e("SettingActivity", "cash initial amount save failed", throwable)
                CoreProminentNoticeManager.showError(getString(R.string.setting_cash_initial_amount_save_failed))
            } finally {
                cashInitialAmountSubmitting = false
            }
        }
    }

    /**
     * Reads each local part on the IO dispatcher and applies it to the page state. A read part is
     * marked as having a snapshot; a failed read keeps the earlier snapshot flag and is marked
     * failed. Cancellation is rethrown.
     */
    suspend fun refreshLocalSnapshots(parts: List<SettingLocalSnapshotPart>, section: SettingSection) {
        val context: Context = this
        for (part in parts) {
            // Parts are read one after another. A failure is recorded for its part only, and the
            // remaining parts are still read.
            try {
                when (part) {
                    SettingLocalSnapshotPart.SYSTEM ->
                        generalSystemSummary = withContext(Dispatchers.IO) { loadGeneralSystemSummary(context) }
                    SettingLocalSnapshotPart.BUSINESS_FLOW -> loadShopFlowSettings()
                    SettingLocalSnapshotPart.BUSINESS_PREFERENCES -> {
                        val preferences = withContext(Dispatchers.IO) { loadBusinessPreferences(context) }
                        selectedOrderSourceOptions = preferences.orderSourceOptions
                        orderVoicePromptEnabled = preferences.orderVoicePromptEnabled
                    }
                    SettingLocalSnapshotPart.TABLE_AREA -> {
                        val (settings, summary) = withContext(Dispatchers.IO) { loadAreaSelection(context) }
                        tableDisplayAreaSettings = settings
                        tableDisplayAreaSummary = summary
                    }
                    SettingLocalSnapshotPart.KDS_TIMEOUT ->
                        kdsTimeoutSettings = withContext(Dispatchers.IO) { loadKdsTimeoutSettings(context) }
                    SettingLocalSnapshotPart.KDS_STATION ->
                        kdsStationSettings = withContext(Dispatchers.IO) { loadKdsStationSettings(context) }
                    SettingLocalSnapshotPart.CASH_DRAWER -> {
                        // No open shift leaves the amount unknown.
                        cashReserveAmount = PosShiftSession.loadCurrentShift()?.let { shift ->
                            withContext(Dispatchers.IO) { ShiftCashStore.loadCashReserve(shift.shiftId) }
                        }
                    }
                    SettingLocalSnapshotPart.CUSTOMER_DISPLAY ->
                        customerDisplayMode = withContext(Dispatchers.IO) { loadCustomerDisplayMode(context) }
                    SettingLocalSnapshotPart.ABOUT ->
                        aboutDeviceInfo = withContext(Dispatchers.IO) { loadAboutDeviceInfo(context) }
                }
                localContentStates[part] = SettingContentLoadState(hasSnapshot = true, loading = false)
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                CoreLogger.e("SettingActivity", "local settings read failed section=$section part=$part", throwable)
                val current = localContentStates[part] ?: SettingContentLoadState()
                localContentStates[part] = SettingContentLoadState(current.hasSnapshot, false, true)
            }
        }
    }

    /**
     * Opens the cash initial amount dialog for the current open shift of the logged-in staff.
     * Without such a shift, or when the shop changed meanwhile, nothing opens.
     */
    suspend fun openCashInitialAmountEditor(token: ShopDataScopeToken, session: PosStaffLoginSession) {
        val shift = PosShiftSession.loadCurrentShift() ?: return
        // A shift already handed over, or one belonging to another shop or staff member than the
        // session, opens nothing.
        if (shift.handedOver || shift.shopId != session.shopId || shift.staffId != session.staffId) return
        val amount = withContext(Dispatchers.IO) { ShiftCashStore.loadCashReserve(shift.shiftId) }
        // The dialog opens only if the shop is unchanged since the token was captured.
        ShopDataScope.withUnchanged(token) {
            cashInitialAmountTarget = SettingCashDrawerInitialAmountTarget(
                shopScope = token,
                shiftId = shift.shiftId,
                staffId = shift.staffId,
                loginSessionId = session.sessionId,
                initialAmount = amount,
            )
            cashInitialAmountEditDialogVisible = true
        }
    }

    /**
     * Reads the shop's order flow settings on the IO dispatcher. They are applied only while the
     * same shop is current, and the ready flag is set after the settings are stored.
     */
    suspend fun loadShopFlowSettings() {
        val token = ShopDataScope.captureToken()
        val settings = withContext(Dispatchers.IO) { ShopOrderFlowSettingsStore.read() }
        ShopDataScope.withUnchanged(token) {
            orderFlowSettings = settings
            shopFlowSettingsReady = true
        }
    }

    /**
     * Stalls of the current shop from the local database, returned only while the same shop is
     * current.
     */
    suspend fun fetchKdsStalls(): List<ShopStallEntity> = withContext(Dispatchers.IO) {
        // The token is captured on the IO thread inside this block, just before the query.
        val token = ShopDataScope.captureToken()
        val stalls = CoreDatabaseManager.getDatabase().shopStallDao().getAll(token.shopId)
        ShopDataScope.withUnchanged(token) { stalls }
    }

    /**
     * Only FAILED or TIMED_OUT tasks can be retried, so repeated taps on a waiting or running task
     * do nothing. The task is marked WAITING before any work starts; while a sync runs it is
     * queued for retry afterwards.
     */
    fun retryStoreConfigurationItem(task: RealDataSyncTask) {
        // Example: a FAILED task tapped while a round runs becomes WAITING and is queued; the same
        // tap with no round running starts a round for that task alone.
        val items = storeConfigurationSyncState.items
        if (items[task] != StoreConfigurationSyncStatus.FAILED && items[task] != StoreConfigurationSyncStatus.TIMED_OUT) return
        storeConfigurationSyncState = StoreConfigurationSyncUiState(
            storeConfigurationSyncState.items + Pair(task, StoreConfigurationSyncStatus.WAITING)
        )
        if (storeConfigurationSyncJob?.isActive == true) {
            storeConfigurationSyncRetries.add(task)
        } else {
            storeConfigurationSyncJob = lifecycleScope.launch {
                syncStoreConfiguration(setOf(task))
            }
        }
    }

    suspend fun applyStoreConfigurationSyncProgress(progress: StoreConfigurationSyncProgress) {
        // Applies each progress report through the task built for this activity inside a coroutine
        // scope.
        coroutineScope(applyStoreConfigurationSyncProgressTask(this, progress))
    }

    /**
     * Runs the manual store configuration sync for the given tasks, or for every manual store task
     * when none are given, showing each reported step. Entries of this round that were never
     * reported as finished end as FAILED. Retries asked for while the round ran start one more
     * round for those tasks.
     */
    suspend fun syncStoreConfiguration(tasks: Set<RealDataSyncTask>? = null) {
        // Example: a full sync with tasks null queues every manual task plus the null entry. A
        // retry round for {A} queues only A.
        val requested: Set<RealDataSyncTask> = tasks ?: RealDataSyncTask.manualStoreTasks.toSet()
        // A full sync also reports the entry without a task.
        val queued: Set<RealDataSyncTask?> = if (tasks == null) requested + null else requested
        try {
            // Progress for each step arrives through this callback while the round runs.
            OrderSyncBridge.syncStoreConfiguration(queued) { progress ->
                onStoreConfigurationSyncProgressCollected(progress)
            }
        } catch (throwable: Throwable) {
            // A failed sync is only logged; the entries it left unreported are turned into FAILED
            // just below.
            if (throwable is CancellationException) throw throwable
            CoreLogger.e("SettingActivity", "store configuration sync failed", throwable)
        }
        // Entries queued for a retry stay waiting for it; every other unreported entry ends FAILED.
        storeConfigurationSyncState = storeConfigurationSyncState.finishUnreported(tasks, storeConfigurationSyncRetries)
        // The retries are copied and cleared before the next round, so retries asked for during
        // that round are collected afresh.
        val retries = storeConfigurationSyncRetries.toSet()
        storeConfigurationSyncRetries.clear()
        if (retries.isNotEmpty()) {
            syncStoreConfiguration(retries)
        }
    }
}
