/*
 * Holds suspend helpers for the master-data transfer flow and two general coroutine utilities.
 * retryMasterDataTransfer waits a backoff based on the attempt count. It then resends a full
 * snapshot to one peer only if the sync manager, local config, shop scope and source serial still
 * match the queued transfer. masterDataAckTimeout waits two minutes for an acknowledgement. If the
 * task is still pending for the same key, it finishes the task as unsent, removes the peer from
 * the initialized set and queues any follow-up. That shared state lives in OrderSyncTaskService
 * collections keyed by task id and peer serial.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.WindowCompat
import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingActivity
import com.selvero.xyxpos.setting.SettingShopDeviceRepository
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.order.MasterDataRequestIntent
import com.selvero.xyxpos.sync.order.MasterDataTransferIntent
import com.selvero.xyxpos.sync.order.MasterDataTransferKey
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.applyLocalConfigInternal
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.math.BigDecimal
import java.util.concurrent.CancellationException


/**
 * Spare members of the first commit's PickupSyncInitialize13 that no caller and no dispatch id
 * reaches in this build (the master-data transfer retry and ACK timeout, the risk-hold upsert, the
 * recovery-step and tick helpers); they name OrderSyncTaskService members of other product
 * versions. The reached members stand in PickupSyncInitialize13.
 */
object PickupSyncInitialize13SpareSteps {
    /**
     * Log tag shared by the retry and timeout messages.
     */
    private const val LOCAL_CONFIG_LOG_TAG = "OrderSyncTaskService"

    suspend fun dispatchMasterDataRequest(
        onRequest: suspend (MasterDataRequestIntent) -> Unit,
        request: MasterDataRequestIntent,
    ) {
        onRequest(request)
    }


    suspend fun CoroutineScope.retryMasterDataTransfer(transfer: MasterDataTransferIntent) {
        val retryAttempt = transfer.retryAttempt
        // Attempt 0 or below runs at once. Attempt 1 waits 5 000 ms and attempt 3 waits 20 000 ms.
        // From attempt 9 the exponent stays at 8, giving 1 280 000 ms, which is capped to 900 000
        // ms.
        if (retryAttempt > 0) {
            // 5s doubled per earlier attempt (exponent capped at 8), never more than 15 minutes
            val exponent = (retryAttempt.coerceAtLeast(1) - 1).coerceAtMost(8)
            val delayMillis = ((1L shl exponent) * 5_000L).coerceAtMost(900_000L)
            CoreLogger.i(
                LOCAL_CONFIG_LOG_TAG,
                "master data retry scheduled target=${transfer.key.targetSn} attempt=$retryAttempt delayMillis=$delayMillis",
            )
            delay(delayMillis)
        }
        // With no manager or no local config the transfer is dropped without a log line.
        val manager = OrderSyncTaskService.ensureManager() ?: return
        val localConfig = OrderSyncTaskService.localConfig ?: return
        // Any failure of requireUnchanged other than cancellation is read as a scope change.
        // Cancellation still propagates.
        val scopeUnchanged = try {
            ShopDataScope.requireUnchanged(transfer.key.shopToken)
            true
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            false
        }
        // The transfer is also dropped when this device's serial no longer equals the transfer's
        // source serial.
        if (!scopeUnchanged || localConfig.sn != transfer.key.sourceSn) {
            CoreLogger.i(LOCAL_CONFIG_LOG_TAG, "drop queued master data transfer because scope changed target=${transfer.key.targetSn}")
            return
        }
        // The target must still be among the business peers; otherwise the transfer is dropped
        // silently.
        val target = manager.getBusinessPeers().firstOrNull { it.profile.sn == transfer.key.targetSn } ?: return
        // forceSnapshot is always true here, and every other field is copied from the queued
        // transfer as it is, retryAttempt included.
        OrderSyncTaskService.sendInitialMasterDataIfNeeded(
            manager = manager,
            peer = target,
            forceSnapshot = true,
            purpose = transfer.purpose,
            sourceBatchNo = transfer.sourceBatchNo,
            shopToken = transfer.key.shopToken,
            syncMode = transfer.syncMode,
            distributionScope = transfer.distributionScope,
            fullDistributionReason = transfer.fullDistributionReason,
            sourceRevision = transfer.sourceRevision,
            snapshotSentAt = transfer.snapshotSentAt,
            retryAttempt = transfer.retryAttempt,
        )
    }

    suspend fun upsertOrderPaymentRiskHold(input: PaymentCreationRiskHold, token: ShopDataScopeToken) =
        OrderSyncTaskService.upsertOrderPaymentRiskHold(input, token)

    suspend fun masterDataAckTimeout(key: MasterDataTransferKey, taskId: String) {
        // Waits 120 000 ms before checking whether the acknowledgement arrived.
        delay(120_000L)
        // The timeout job entry is removed first, whatever happens next.
        OrderSyncTaskService.masterDataAckTimeoutJobs.remove(taskId)
        // If the task id is absent or maps to a different key, the timeout is stale and returns
        // without touching the transfer.
        if (OrderSyncTaskService.pendingMasterDataTaskTargets.remove(taskId) != key) return
        // A null result from finishing the transfer ends the timeout with no log and no follow-up.
        val completed = OrderSyncTaskService.finishMasterDataTransfer(
            key = key,
            taskId = taskId,
            sent = false,
        ) ?: return
        val transfer = completed.intent
        CoreLogger.w(
            LOCAL_CONFIG_LOG_TAG,
            "master data ACK timeout taskId=$taskId target=${key.targetSn} purpose=${transfer.purpose}",
        )
        // The scope check guards only the removal of the peer from the initialized set. If it
        // throws, the failure is logged and the peer stays in the set.
        try {
            ShopDataScope.requireUnchanged(key.shopToken)
            OrderSyncTaskService.initializedMasterDataPeerSns.remove(key.targetSn)
        } catch (throwable: Throwable) {
            CoreLogger.e(LOCAL_CONFIG_LOG_TAG, "master data ACK timeout action failed taskId=$taskId", throwable)
        } finally {
            // Runs even when the scope check failed. The follow-up is built from the completed
            // intent and the latest queued transfer, and a non-null result is queued again.
            resolveMasterDataFailureFollowUp(transfer, completed.queuedLatest, true)
                ?.let(OrderSyncTaskService::enqueueQueuedMasterDataTransfer)
        }
    }

    suspend fun runRecoverySteps(
        steps: List<Pair<String, suspend () -> Unit>>,
        onStepFailed: (String, Throwable) -> Unit,
    ) {
        // Hands the steps and the failure callback to runIndependentRecoverySteps.
        WindowCompat.runIndependentRecoverySteps(steps, onStepFailed)
    }

    suspend fun <T> awaitWithTicks(
        onTick: () -> Unit,
        deferred: Deferred<T>,
    ): T {
        // Tick once per second until the result is ready, then once more before returning it
        do {
            onTick()
            // Returns null after one second without completion. join does not throw when the
            // deferred fails, so a failure surfaces only at the await below.
            val completed = withTimeoutOrNull(1_000L) {
                deferred.join()
                true
            }
        } while (completed != true)
        onTick()
        // await returns the value, or rethrows the exception the deferred completed with.
        return deferred.await()
    }
}
