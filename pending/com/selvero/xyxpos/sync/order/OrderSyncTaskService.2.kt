package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.internal.cache.CacheStrategy
import retrofit2.`OkHttpCall$1`

object OrderSyncTaskService {

    data class PreparedOrderSyncPlan(
        val orderId: Long,
        val plan: CacheStrategy,
        val coordinator: SyncLeaderFenceToken,
        val outboxEventId: String?,
        val outboxPayloadJson: String?,
    )

    data class PreparedOrderMutationPlan(
        val frozenEnvelope: OrderMutationEnvelope,
        val signedEnvelope: OrderMutationEnvelope,
        val plan: CacheStrategy,
    )

    private suspend fun confirmFirstMasterSwitch(
        context: DeviceControlRequestContext,
        fence: SyncLeaderFenceToken,
    ) {
        val callerContext = coroutineContext
        val requested = SyncMasterState(fence.shopId, fence.epoch, fence.leaderSn)
        val preferencesContext = checkNotNull(applicationContext).applicationContext
        val sharedPreferences = preferencesContext.applicationContext
            .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
        /**
         * Fails when another proposal has replaced the stored master or its epoch, and nothing is
         * removed in that case.
         */
        check(
            sharedPreferences.getString(`OkHttpCall$1`.masterSnKey(fence.shopId), null) == fence.leaderSn &&
                sharedPreferences.getLong(`OkHttpCall$1`.masterSinceKey(fence.shopId), 0L) == fence.epoch
        ) {
            "MASTER_PROPOSAL_SUPERSEDED state=$requested"
        }
        // Dropping the pending marker confirms the stored master; it is only committed
        // while this request still holds the same fence.
        val editor = sharedPreferences.edit().remove(`OkHttpCall$1`.pendingKey(fence.shopId))
        /**
         * Cancellation, a lost request and a moved fence are all checked after the edit is built
         * and before commit, so none of them clears the pending marker.
         */
        callerContext.ensureActive()
        context.requireCurrent()
        check(context.readMasterFence() == fence)
        check(editor.commit()) {
            "MASTER_CONFIRMATION_PERSIST_FAILED fence=$fence"
        }
    }

    private suspend fun abandonFirstMasterSwitch(
        context: DeviceControlRequestContext,
        fence: SyncLeaderFenceToken,
    ) {
        context.requireCurrent()
        val prefs = `OkHttpCall$1`(checkNotNull(applicationContext))
        val requested = SyncMasterState(fence.shopId, fence.epoch, fence.leaderSn)
        // Does nothing when the pending proposal belongs to a different fence, so a newer proposal
        // is never abandoned here.
        if (prefs.pendingMatches(fence.shopId, fence.epoch, fence.leaderSn)) {
            try {
                context.manager.abandonUnconfirmedMaster(
                    fence = fence,
                    ensureCurrent = context::requireCurrent,
                )
            } finally {
                // Runs even when the manager call throws; a false result fails the check.
                check(prefs.abandonFirstMasterProposal(requested) { context.requireCurrent() })
            }
        }
    }
}
