/*
 * Decides where the device goes at launch. It checks activation with the backend, polls while the
 * device is inactive and, once the device is active, compares the backend's device identity with
 * the hardware serial before it routes on. onCreate reads on IO whether a usable local activation
 * exists, and startActivationEntryFlow then picks one of four paths: skip the check, check with
 * the local activation, go to language selection when offline, or a plain precheck. Compose state
 * fields such as uiState, entryStage, pendingActivationLanguage and networkDialogDismissed are
 * written by the coroutines and read by ScreenContent. Confirming a language moves the stage to
 * WAITING_FOR_NETWORK, and a connected state then triggers a check. refreshActivationStatus is the
 * hub: Active leads to dispatchAfterActivated, Inactive leads to language selection or the
 * inactive screen, Failed leads to the fetch-failed screen, and startActivationStatusPolling keeps
 * polling to one job.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.Trace
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialog
import com.selvero.xyxpos.core.language.CoreTemporaryLanguageProvider
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.ConnectionPool
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentActivity
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentCompletion
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.language.LocaleHelper.getSystemLocale
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Its only lifecycle work is the entry flow started in onCreate, a connectivity refresh on each
 * resume, and cancelling jobs and the serial listener in onDestroy.
 */
class ActivationActivity : BaseActivity() {
    companion object {
        private const val TAG = "ActivationActivity"
        // Pause between two status checks while the device waits to be activated (no file names
        // one: chosen).
        private const val ACTIVATION_STATUS_POLL_INTERVAL_MILLIS = 5_000L
        /**
         * When the launching intent sets this to true, the backend check is skipped. The stage
         * becomes NORMAL and routing uses only local data, which still needs a complete offline
         * identity.
         */
        const val EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT =
            "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT"
    }

    /**
     * Read by ActivationScreen. Every path replaces it with a new ActivationUiState instead of
     * changing fields, so Compose sees each change.
     */
    internal var uiState by mutableStateOf(ActivationUiState())
    /**
     * Mirrors DatabaseBootstrapExchange.progress. The LaunchedEffect in ScreenContent copies each
     * new value here.
     */
    internal var importUiState by mutableStateOf<Any?>(null)
    /**
     * Shows "--" while the serial is blank. refreshDeviceSnText updates it from onCreate, onResume
     * and the serial change listener.
     */
    internal var deviceSnText by mutableStateOf("--")
    internal var buildInfoText by mutableStateOf("--")

    /**
     * Holds the entry flow started in onCreate, so onDestroy can cancel it.
     */
    private var activationEntryJob: Job? = null
    /**
     * Assigned only in startActivationStatusPolling. It is set back to null when an Active result
     * stops polling and in onDestroy, which lets a later retry launch a fresh job.
     */
    private var activationStatusPollingJob: Job? = null
    // Set when a check asks for polling while the polling job runs: the job checks again.
    private var activationStatusPollAgain = false
    /**
     * This and the next job are cancelled and nulled at the start of every status refresh and in
     * onDestroy, through clearRealDataSyncReceiver.
     */
    private var realDataSyncEnqueueJob: Job? = null
    private var realDataSyncCompletionJob: Job? = null
    /**
     * Replaced on every resume, so this activity runs at most one connectivity refresh at a time.
     */
    private var connectivityRefreshJob: Job? = null
    /**
     * Starts as PRECHECK. Moves to LANGUAGE_SELECTION, WAITING_FOR_NETWORK, ACTIVATION or NORMAL
     * as the entry flow, the dialogs and the check results decide. ScreenContent and
     * ActivationEntryDialogs pick what to show from it.
     */
    internal var entryStage by mutableStateOf(ActivationEntryStage.PRECHECK)
    /**
     * The language chosen in the dialog before activation. activationString and
     * CoreTemporaryLanguageProvider use it for text, and it is applied app-wide only when a check
     * returns Active. Null means the normal resources are used.
     */
    internal var pendingActivationLanguage by mutableStateOf<AppLanguage?>(null)
    /**
     * Written through the initialImportRecovery callback and cleared by
     * resumeInitialImportAfterMasterRecovery. While it is true, allowsMasterRecovery reports
     * false.
     */
    internal var waitingForInitialMaster by mutableStateOf(false)
    /**
     * Filled once in onCreate before the entry flow runs. It decides whether an Active result
     * counts as a fresh setup and whether Inactive goes back to language selection. It becomes
     * false once a server deactivation has cleared the local activation.
     */
    private var hadLocalActivationOnEntry = false
    /**
     * Set by resumeLocalAssignment just before dispatchToNextPage, with the completion that
     * resuming the local assignment returned.
     */
    internal var pendingAssignmentCompletion: DeviceAssignmentCompletion? = null
    /**
     * Hides the network dialog after the user dismisses it. It is reset on language confirmation
     * and on resume while waiting for network, so the dialog can show again.
     */
    internal var networkDialogDismissed by mutableStateOf(false)

    // Runs the page dispatch and keeps it on hold while the initial master data is recovered.
    private val initialImportRecovery = Logger { waiting -> waitingForInitialMaster = waiting }
    /**
     * Its handler is cleared and isRecycling is read on an Active result, and cleanIfNeeded runs
     * on an Inactive result. isRecycling forces a fresh setup even when local activation existed.
     */
    private val serverDeactivationRecovery = ResourceRecycler()

    /**
     * Reports false while this activity is holding dispatch for the initial master data.
     */
    override val allowsMasterRecovery: Boolean
        get() = !waitingForInitialMaster

    /**
     * Always false for this activity.
     */
    override val marksStartupDestinationReady: Boolean
        get() = false

    /**
     * The listener is added here and removed in onDestroy. The first serial shown comes from the
     * cache, so no lookup blocks the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceIdentifierUtils.deviceSnChangedListeners.add(deviceSnChangedListener)
        refreshDeviceSnText(DeviceIdentifierUtils.cachedDeviceSn(), source = "页面初始化")
        // hadLocalActivationOnEntry has to be known before startActivationEntryFlow, because that
        // flow branches on it. Reading it on IO keeps the repository call off the main thread.
        activationEntryJob = Trace.launchIsolated(lifecycleScope) {
            hadLocalActivationOnEntry = withContext(Dispatchers.IO) {
                ActivationRepository.canContinueOffline(this@ActivationActivity)
            }
            startActivationEntryFlow()
        }
    }

    /**
     * Cancels every job the activity started and removes the serial listener, so no work or
     * callback outlives the screen.
     */
    override fun onDestroy() {
        activationEntryJob?.cancel()
        connectivityRefreshJob?.cancel()
        DeviceIdentifierUtils.deviceSnChangedListeners.remove(deviceSnChangedListener)
        activationStatusPollingJob?.cancel()
        activationStatusPollingJob = null
        clearRealDataSyncReceiver()
        super.onDestroy()
    }

    /**
     * Refreshing connectivity on each resume, for example after returning from Wi-Fi settings,
     * updates CoreConnectivityMonitor.state. The effect in ScreenContent observes that state and
     * starts a check.
     */
    override fun onResume() {
        super.onResume()
        connectivityRefreshJob?.cancel()
        connectivityRefreshJob = Trace.launchIsolated(lifecycleScope) {
            CoreConnectivityMonitor.refreshConnection(this@ActivationActivity)
        }
        if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK) {
            networkDialogDismissed = false
        }
        refreshDeviceSnText(DeviceIdentifierUtils.cachedDeviceSn(), source = "页面恢复")
        if (
            waitingForInitialMaster &&
            !initialImportRecovery.printer.value &&
            !isFinishing
        ) {
            isDestroyed
        }
    }

    /**
     * Branches in a fixed order: the skip extra, then an existing local activation, then explicit
     * offline, then a precheck. Example: with no local activation and no network, the stage
     * becomes LANGUAGE_SELECTION and no check runs. With a local activation, the check runs even
     * when offline, and a failure then offers to continue offline.
     */
    private suspend fun startActivationEntryFlow() {
        val startedAt = SystemClock.elapsedRealtime()
        val skipCheckAfterAssignment = intent.getBooleanExtra(EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT, false)
        CoreLogger.d(TAG, "activation_route start skipAfterAssignment=$skipCheckAfterAssignment")
        if (skipCheckAfterAssignment) {
            entryStage = ActivationEntryStage.NORMAL
            dispatchByLocalDeviceInfoOrBinding()
            return
        }

        if (hadLocalActivationOnEntry) {
            CoreConnectivityMonitor.requestRefresh(this)
            entryStage = ActivationEntryStage.NORMAL
            refreshActivationStatus(
                showChecking = true,
                startPolling = true,
                stopPollingOnActive = true,
            )
            return
        }

        // Only an explicit false goes to language selection. A null state or an unknown connected
        // value falls through to the precheck.
        val connectivityState = CoreConnectivityMonitor.refreshConnection(this)
        if (connectivityState?.connected == false) {
            entryStage = ActivationEntryStage.LANGUAGE_SELECTION
            return
        }
        entryStage = ActivationEntryStage.PRECHECK
        refreshActivationStatus(
            showChecking = true,
            startPolling = true,
            stopPollingOnActive = true,
        )
        // The cost is logged only on the precheck path; the early returns above log nothing.
        CoreLogger.d(TAG, "activation_route finish cost=${SystemClock.elapsedRealtime() - startedAt}ms")
    }

    @Composable
    override fun ScreenContent() {
        // This is the same connectivity state that ActivationEntryDialogs collects; here it drives
        // the retry effect and the screen's connected flag.
        val connectivityState by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
        ActivationInitialMasterRecoveryEffect(
            waitingForInitialMaster,
            initialImportRecovery.printer.value,
            ::resumeInitialImportAfterMasterRecovery,
        )
        val progress by DatabaseBootstrapExchange.progress.collectAsStateWithLifecycle()
        // Keyed on progress, so each new bootstrap progress value replaces importUiState.
        CoreLaunchedEffect(progress) {
            importUiState = progress
        }
        // Keyed on both values. It fires when a language is confirmed while already connected,
        // because the stage changes to WAITING_FOR_NETWORK, and again when the connection returns
        // later. In every other stage it does nothing.
        CoreLaunchedEffect(connectivityState.connected, entryStage) {
            if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK && connectivityState.connected == true) {
                refreshActivationStatus(
                    showChecking = true,
                    startPolling = true,
                    stopPollingOnActive = true,
                )
            }
        }
        // Wraps both the dialogs and the screen, so all of them render in the pending language
        // before that language is applied to the app.
        CoreTemporaryLanguageProvider(language = pendingActivationLanguage) {
            ActivationEntryDialogs()

            // onRetry only sets the poll-again flag while a polling job is active. onOpenSettings
            // clears the chosen language and reopens the language dialog, which leads to waiting
            // for network again.
            ActivationScreen(
                state = uiState,
                deviceSn = deviceSnText,
                buildInfo = buildInfoText,
                connected = connectivityState.connected == true,
                onRetry = { startActivationStatusPolling() },
                // Continuing is offered only with a complete offline identity, which is checked
                // again before routing.
                onContinue = { Trace.launchIsolated(lifecycleScope) { dispatchByLocalDeviceInfoOrBinding() } },
                onOpenSettings = {
                    pendingActivationLanguage = null
                    entryStage = ActivationEntryStage.LANGUAGE_SELECTION
                },
                onOpenWifiSettings = { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) },
            )
        }
    }

    /**
     * At most one of the two dialogs shows at a time, because each needs a different entryStage.
     */
    @Composable
    internal fun ActivationEntryDialogs() {
        val connectivityState by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
        if (entryStage == ActivationEntryStage.LANGUAGE_SELECTION) {
            // The system language is both the preselection and the value used on dismiss.
            // Dismissing the dialog therefore also confirms a language and moves on to
            // WAITING_FOR_NETWORK. With applyImmediately false, the choice is only stored until
            // activation.
            val systemLanguage = AppLanguage.fromLocale(getSystemLocale(applicationContext))
            CoreLanguageSelectDialog(
                onDismiss = { onActivationLanguageConfirmed(systemLanguage) },
                onLanguageSelected = { language -> onActivationLanguageConfirmed(language) },
                currentLanguage = systemLanguage,
                applyImmediately = false,
            )
        }

        // Shown only on an explicit false. An unknown connection state keeps the dialog hidden.
        if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK &&
            connectivityState.connected == false &&
            !networkDialogDismissed
        ) {
            ActivationNetworkRequiredDialog(
                language = pendingActivationLanguage,
                onDismiss = { networkDialogDismissed = true },
                onOpenWifiSettings = { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) },
            )
        }
    }

    /**
     * Example: with no pending language, the string comes from getString in the current app
     * language. With a pending language, LanguageManager resolves the same id and format arguments
     * in that language.
     */
    private fun activationString(
        @StringRes id: Int,
        vararg formatArgs: Any,
    ): String {
        val language = pendingActivationLanguage
            ?: return getString(id, *formatArgs)
        return LanguageManager.getTemporaryLanguageString(this, language, id, *formatArgs)
    }

    /**
     * Confirms the language and waits for network. The effect in ScreenContent then runs the first
     * check if a connection already exists.
     */
    private fun onActivationLanguageConfirmed(language: AppLanguage) {
        pendingActivationLanguage = language
        networkDialogDismissed = false
        entryStage = ActivationEntryStage.WAITING_FOR_NETWORK
    }

    /**
     * Called by ActivationInitialMasterRecoveryEffect. Clearing the flag also lets
     * allowsMasterRecovery report true again.
     */
    private fun resumeInitialImportAfterMasterRecovery() {
        waitingForInitialMaster = false
    }

    /**
     * At most one check job runs. A call while that job is active, including a call made from
     * inside it, launches no other job: that job checks again after the poll interval.
     */
    internal fun startActivationStatusPolling() {
        if (activationStatusPollingJob?.isActive == true) {
            activationStatusPollAgain = true
            return
        }
        // Each round clears the flag and then checks once. With startPolling true, an Inactive or
        // Failed result calls startActivationStatusPolling, which finds this job active and sets
        // the flag again, so the loop waits the interval and repeats. Example: inactive, inactive,
        // then active gives three checks about 5 s apart and then the loop ends. A result that
        // goes back to language selection never sets the flag, so polling stops there.
        activationStatusPollingJob = Trace.launchIsolated(lifecycleScope) {
            do {
                activationStatusPollAgain = false
                refreshActivationStatus(
                    showChecking = false,
                    startPolling = true,
                    stopPollingOnActive = true,
                )
                if (activationStatusPollAgain) {
                    delay(ACTIVATION_STATUS_POLL_INTERVAL_MILLIS)
                }
            } while (activationStatusPollAgain)
        }
    }

    /**
     * Returns true only for Active. showChecking shows the checking screen first. startPolling
     * lets Inactive and Failed results request another round. stopPollingOnActive ends polling
     * once the device is active.
     */
    private suspend fun refreshActivationStatus(
        showChecking: Boolean,
        startPolling: Boolean,
        stopPollingOnActive: Boolean,
    ): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.i(
            TAG,
            "refreshActivationStatus start showChecking=$showChecking, startPolling=$startPolling, stopPollingOnActive=$stopPollingOnActive",
        )
        // Any real-data sync jobs from an earlier round are cancelled before a new check starts.
        clearRealDataSyncReceiver()
        if (showChecking) {
            uiState = ActivationUiState(
                mode = ActivationUiMode.CHECKING,
                title = activationString(R.string.activation_checking_title),
                message = activationString(R.string.activation_checking_message),
                checking = true,
            )
        }
        val activationStartedAt = SystemClock.elapsedRealtime()
        val result = ActivationRepository.checkActivation(this)
        CoreLogger.d(
            TAG,
            "activation_check result=${result::class.java.simpleName} cost=${SystemClock.elapsedRealtime() - activationStartedAt}ms",
        )
        return when (result) {
            is ActivationCheckResult.Active -> {
                serverDeactivationRecovery.handler = null
                // Example: no local activation on entry gives a fresh setup. Local activation plus
                // isRecycling also gives a fresh setup, because the server deactivation is being
                // handled. Local activation without it reuses local data.
                val freshSetup = !hadLocalActivationOnEntry || serverDeactivationRecovery.isRecycling
                CoreLogger.i(
                    TAG,
                    "activation check active shopId=${result.shopId}, showChecking=$showChecking, freshSetup=$freshSetup, totalCost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                // Nulling the job lets a later retry launch a new one. The polling job that got
                // this result goes on to dispatch; only another one is cancelled.
                if (stopPollingOnActive) {
                    activationStatusPollingJob?.takeIf { it !== coroutineContext[Job] }?.cancel()
                    activationStatusPollingJob = null
                    activationStatusPollAgain = false
                }
                // The chosen language becomes permanent only here, once the device is known to be
                // active.
                pendingActivationLanguage?.let {
                    LanguageManager.applyLanguageInternal(this, it, false)
                }
                dispatchAfterActivated(result, freshSetup = freshSetup)
                // Set after dispatch returns. This holds even when dispatch ended on a blocked
                // screen.
                entryStage = ActivationEntryStage.NORMAL
                true
            }
            is ActivationCheckResult.Inactive -> {
                CoreLogger.i(
                    TAG,
                    "activation check inactive, startPolling=$startPolling, totalCost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                // Computed before clearServerDeactivationIfNeeded can clear
                // hadLocalActivationOnEntry. Example: a new device on its first check in PRECHECK
                // with no language goes to language selection. After a language is chosen, the
                // stage is WAITING_FOR_NETWORK, so it gets the inactive screen and polling
                // instead.
                val entryStageAtCheck = entryStage
                val shouldReturnToLanguageSelection = hadLocalActivationOnEntry ||
                    (entryStageAtCheck == ActivationEntryStage.PRECHECK &&
                        pendingActivationLanguage == null)
                if (clearServerDeactivationIfNeeded(result.bindingGeneration)) {
                    hadLocalActivationOnEntry = false
                }
                if (shouldReturnToLanguageSelection) {
                    pendingActivationLanguage = null
                    entryStage = ActivationEntryStage.LANGUAGE_SELECTION
                    CoreLogger.i(TAG, "activation inactive route -> language selection")
                    // Returns without requesting another round, so a running polling loop ends
                    // here.
                    return false
                }
                entryStage = ActivationEntryStage.ACTIVATION
                uiState = ActivationUiState(
                    mode = ActivationUiMode.INACTIVE,
                    title = activationString(R.string.activation_inactive_title),
                    message = activationString(R.string.activation_inactive_message),
                    detail = activationString(R.string.activation_inactive_detail),
                    checking = false,
                )
                if (startPolling) {
                    startActivationStatusPolling()
                }
                false
            }
            is ActivationCheckResult.Failed -> {
                // The failure text reaches the screen only when an offline identity allows
                // continuing; otherwise the inactive screen shows.
                val failureMessage = result.message
                CoreLogger.w(
                    TAG,
                    "activation check failed message=$failureMessage, startPolling=$startPolling, totalCost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                showFetchFailedState(failureMessage)
                if (startPolling) {
                    startActivationStatusPolling()
                }
                false
            }
        }
    }

    /**
     * The local activation is cleared on IO through serverDeactivationRecovery. The method returns
     * whether that run cleared it, reading the result inside the binding generation the recovery
     * reports.
     */
    private suspend fun clearServerDeactivationIfNeeded(bindingGeneration: Long): Boolean {
        val result = serverDeactivationRecovery.cleanIfNeeded(bindingGeneration) {
            withContext(Dispatchers.IO) {
                ActivationRepository.clearLocalActivation(this@ActivationActivity, bindingGeneration)
            }
        }
        return ShopDataScope.withActiveBindingGeneration(result.generation) {
            result.cleared
        }
    }

    /**
     * Order: adopt the result's binding generation, require the backend identity to match the
     * hardware, then route. A fresh setup that can't reuse its local binding is prepared again.
     * Otherwise the local device type is reconciled; a known type resumes the local assignment,
     * and an unknown one gets a pending purpose before routing.
     */
    private suspend fun dispatchAfterActivated(result: ActivationCheckResult.Active,
                                               freshSetup: Boolean) {
        val startedAt = SystemClock.elapsedRealtime()

        CoreLogger.i(TAG, "dispatchAfterActivated start freshSetup=$freshSetup")

        val bindingGeneration = result.bindingGeneration
        // The block's value is ignored; the call only sets the result's generation as active
        // before the binding is read.
        ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
            true
        }
        val verifiedBinding = result.verifiedBinding
        val restaurantBinding = verifiedBinding.toLocalBindingInfo()
        val shopId = restaurantBinding.deptId
        val id = restaurantBinding.id
        val backendSn = restaurantBinding.sn
        val hardwareSn = DeviceIdentifierUtils.getDeviceSn(this).trim()
        // id and deptId must each convert to a Long above zero, and both serials must be
        // non-blank. Example: backend " ABC " and hardware "ABC" pass, because the backend serial
        // is trimmed before the comparison. A null id counts as 0, which blocks the device.
        val hasCompleteIdentity = (id?.toLong() ?: 0L) > 0L && (shopId?.toLong() ?: 0L) > 0L &&
            hardwareSn.isNotBlank() && backendSn.isNotBlank()
        if (!hasCompleteIdentity || backendSn.trim() != hardwareSn) {
            CoreLogger.w(
                TAG,
                "remote device identity mismatch backendSn=$backendSn hardwareSn=$hardwareSn id=$id shopId=$shopId host=${restaurantBinding.host}",
            )
            showAuthoritativeDeviceStateBlocked("后台当前设备与本机硬件身份不一致")
            return
        }

        // The short-circuit skips the IO comparison unless this is a fresh setup.
        val localBindingMatched = freshSetup && withContext(Dispatchers.IO) {
            DeviceShopBindingReconciler.matchesLocalBinding(
                this@ActivationActivity,
                bindingGeneration,
                restaurantBinding,
            )
        }
        // A fresh setup whose local binding can't be reused is prepared again from the backend binding.
        if (freshSetup && (serverDeactivationRecovery.isRecycling || !localBindingMatched)) {
            // CancellationException is rethrown so cancelled coroutines stop instead of showing an
            // error. Any other failure blocks the device with the resolved request text or a
            // generic message.
            val preparedScope = try {
                withContext(Dispatchers.IO) {
                    ActivationRepository.prepareFreshSetup(this@ActivationActivity, result)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "fresh activation setup failed sn=${restaurantBinding.sn}", throwable)
                val failure = requestFailureTextOrNull(throwable)
                showAuthoritativeDeviceStateBlocked(
                    failure?.resolve(this)
                        ?: getString(R.string.app_sync_operation_failed),
                )
                return
            }
            CoreLogger.i(
                TAG,
                "fresh activation setup complete deptId=${preparedScope.shopId} sn=${restaurantBinding.sn}, open assignment",
            )
            routeAfterBindingPrepared(result, preparedScope)
            return
        }

        // Reached for a non-fresh setup or a matched local binding. A non-null reconciled type
        // means this device already has a purpose for this binding.
        val localDeviceInfo = withContext(Dispatchers.IO) {
            DeviceShopBindingReconciler.readLocalDeviceInfo(this@ActivationActivity)
        }
        val localDeviceType = withContext(Dispatchers.IO) {
            DeviceShopBindingReconciler.reconcileLocalDeviceType(
                this@ActivationActivity,
                localDeviceInfo,
                restaurantBinding,
            )
        }
        if (localDeviceType != null) {
            resumeLocalAssignment(verifiedBinding)
            CoreLogger.i(
                TAG,
                "dispatchAfterActivated end totalCost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
            return
        }
        CoreLogger.i(
            TAG,
            "local device type unassigned, save shop binding then open assignment totalCost=${SystemClock.elapsedRealtime() - startedAt}ms",
        )
        // An unknown local type gets a pending device purpose saved under the binding generation.
        // If saving fails, the device is blocked and nothing is routed.
        val preparedScope = try {
            prepareBinding(result, this) { context, info, generation ->
                DeviceShopBindingReconciler.preparePendingDevicePurpose(generation, context, info)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            CoreLogger.e(TAG, "prepare pending device purpose failed", throwable)
            showAuthoritativeDeviceStateBlocked(
                getString(R.string.app_synchronization_configuration_failed_to_save),
            )
            return
        }
        routeAfterBindingPrepared(result, preparedScope)
    }

    /**
     * The offline path, used by the skip extra and the continue button. It checks the offline
     * identity again each time instead of trusting the button state.
     */
    private suspend fun dispatchByLocalDeviceInfoOrBinding() {
        if (!ActivationRepository.canContinueOffline(this)) {
            showAuthoritativeDeviceStateBlocked("本机缺少完整且可核对的离线设备身份")
            return
        }

        val startedAt = SystemClock.elapsedRealtime()
        val localDeviceType = withContext(Dispatchers.IO) {
            DeviceShopBindingReconciler.readLocalDeviceType(this@ActivationActivity)
        }
        val cost = SystemClock.elapsedRealtime() - startedAt
        CoreLogger.i(TAG, "dispatchByLocalDeviceInfoOrBinding localDeviceType=$localDeviceType, cost=${cost}ms")
        if (localDeviceType == null) {
            openDeviceAssignmentActivity()
            return
        }
        // Goes on with a type known locally. The capture records the data scope current at
        // dispatch time.
        dispatchToNextPage(localDeviceType, blockForInitialSync = true, token = ShopDataScope.captureToken())
    }

    /**
     * The token is captured in the same IO block as the resume, and requireUnchanged then checks
     * that the scope did not change during it. A failure here shows the fetch-failed screen, which
     * can still offer offline continue, unlike the blocked screen.
     */
    private suspend fun resumeLocalAssignment(verifiedBinding: ConnectionPool) {
        val assignment = try {
            withContext(Dispatchers.IO) {
                ShopDataScope.captureToken() to
                    DeviceShopBindingReconciler.resumeLocalAssignment(this@ActivationActivity, verifiedBinding)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            CoreLogger.e(
                TAG,
                "local assignment startup failed sn=${(verifiedBinding.delegate as DeviceRemoteInfo).sn}",
                throwable,
            )
            val failure = requestFailureTextOrNull(throwable)
            showFetchFailedState(
                failure?.resolve(this)
                    ?: getString(R.string.app_sync_operation_failed),
            )
            return
        }
        ShopDataScope.requireUnchanged(assignment.first)
        val completion = assignment.second
        // A null completion means no assignment could be resumed, so the user picks one instead.
        if (completion == null) {
            openDeviceAssignmentActivity()
            return
        }
        pendingAssignmentCompletion = completion
        dispatchToNextPage(completion.deviceType, blockForInitialSync = false, token = ShopDataScope.captureToken())
    }

    /**
     * Without a fixed purpose, the assignment screen opens while the locked scope is still
     * unchanged. With one, the purpose is saved on IO and the returned token is passed to the
     * dispatch.
     */
    private suspend fun routeAfterBindingPrepared(
        result: ActivationCheckResult.Active,
        lockedScope: ShopDataScopeToken,
    ) {
        val fixedPurpose = fixedAppDevicePurpose
        if (fixedPurpose == null) {
            ShopDataScope.withUnchanged(lockedScope) { openDeviceAssignmentActivity() }
            return
        }
        val preparedScope = try {
            withContext(Dispatchers.IO) {
                assignFixedDevicePurpose(
                    this@ActivationActivity,
                    lockedScope,
                    result,
                    fixedPurpose,
                )
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            CoreLogger.e(
                TAG,
                "独立安装包用途保存失败 token=$lockedScope purpose=$fixedPurpose",
                throwable,
            )
            val failure = requestFailureTextOrNull(throwable)
            showAuthoritativeDeviceStateBlocked(
                failure?.resolve(this)
                    ?: getString(R.string.app_synchronization_configuration_failed_to_save),
            )
            return
        }
        dispatchToNextPage(fixedPurpose, blockForInitialSync = true, token = preparedScope)
    }

    /**
     * Finishes only when JumpCenter reports STARTED. Any other result returns false and this
     * screen stays open.
     */
    internal fun openAdvertisementHome(): Boolean {
        val uri = Uri.parse("ad://main:8686/main")
        if (JumpCenter.dispatch(this, uri, null) != JumpDispatchResult.STARTED) {
            return false
        }
        finish()
        return true
    }

    /**
     * An app with a fixed purpose has no manual assignment, so it shows the blocked state instead.
     * Finishing after the start keeps this screen off the back stack.
     */
    internal fun openDeviceAssignmentActivity() {
        if (fixedAppDevicePurpose != null) {
            showAuthoritativeDeviceStateBlocked(
                getString(R.string.app_synchronization_configuration_failed_to_save)
            )
            return
        }
        startActivity(
            Intent(this, DeviceAssignmentActivity::class.java).apply {
                putExtra("extra_auto_dispatch_after_apply", true)
            }
        )
        finish()
    }

    /**
     * Without a complete offline identity, this falls back to the inactive screen, stage
     * ACTIVATION, and drops detailMessage. With one, the message is formatted into the detail and
     * continuing is offered, and entryStage is left as it was.
     */
    private fun showFetchFailedState(detailMessage: String) {
        val shouldContinueOffline = ActivationRepository.canContinueOffline(this)
        if (!shouldContinueOffline) {
            entryStage = ActivationEntryStage.ACTIVATION
            uiState = ActivationUiState(
                mode = ActivationUiMode.INACTIVE,
                title = activationString(R.string.activation_inactive_title),
                message = activationString(R.string.activation_inactive_message),
                detail = activationString(R.string.activation_inactive_detail),
                checking = false,
            )
            return
        }
        uiState = ActivationUiState(
            mode = ActivationUiMode.FETCH_FAILED,
            title = activationString(R.string.activation_fetch_failed_title),
            message = activationString(R.string.activation_fetch_failed_message),
            detail = activationString(
                R.string.activation_fetch_failed_continue_detail,
                detailMessage,
            ),
            canContinue = true,
            checking = false,
        )
    }

    /**
     * Blocks without a continue option. detailMessage is shown as given and does not go through
     * activationString.
     */
    internal fun showAuthoritativeDeviceStateBlocked(detailMessage: String) {
        uiState = ActivationUiState(
            mode = ActivationUiMode.FETCH_FAILED,
            title = activationString(R.string.activation_device_verification_failed_title),
            message = activationString(R.string.activation_device_verification_failed_message),
            detail = detailMessage,
            canContinue = false,
            checking = false,
        )
    }

    /**
     * Blank serials show as "--". The log is written only when the shown value changes, but the
     * state is assigned every time.
     */
    internal fun refreshDeviceSnText(sn: String, source: String) {
        val value = sn.takeIf { it.isNotBlank() } ?: "--"
        if (deviceSnText != value) {
            CoreLogger.i(TAG, "刷新激活页设备SN source=$source, sn=$value")
        }
        deviceSnText = value
    }

    /**
     * Safe to call repeatedly; the jobs that are null or already finished are skipped.
     */
    private fun clearRealDataSyncReceiver() {
        realDataSyncEnqueueJob?.cancel()
        realDataSyncEnqueueJob = null
        realDataSyncCompletionJob?.cancel()
        realDataSyncCompletionJob = null
    }

    /**
     * This is a property initializer, so it runs at construction, before onCreate registers it.
     */
    private val deviceSnChangedListener = object : DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            refreshDeviceSnText(newSn, source = "device_sn_changed")
        }
    }
}
