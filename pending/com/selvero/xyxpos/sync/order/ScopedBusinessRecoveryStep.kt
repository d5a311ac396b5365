/*
 * Wraps order-sync recovery and notification work in small suspend helpers. runStep guards an
 * action with an in-flight set shared through its inFlight argument, keyed by scope and name, and
 * checks cancellation and the caller's validate callback before and after the action. The other
 * helpers hand work to shift commands, system speech and approval publication, dispatch remark
 * notices built from order and desk lookups, replay a stored committed-mutation record, and
 * recover peers for a role once the credentials key id matches. Several of them call validate
 * between suspending or blocking steps, so that a scope change stops work partway.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import androidx.compose.ui.node.NodeChain
import com.selvero.xyxpos.sync.core.Trace
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.speech.AruzeSpeechManager.SpeechRequest
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.ensureActive
import okhttp3.internal.cache.CacheStrategy
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

internal object ScopedBusinessRecoveryStep {

    // Runs one recovery step, refusing to start a second run for the same scope and name while one is in flight.
    suspend fun <S> runStep(
        validate: () -> Unit,
        scope: S,
        name: String,
        inFlight: CacheStrategy,
        action: suspend (S) -> Unit
    ) {
        // Cancellation and validation are checked before the key is registered, so a cancelled or
        // invalid call never holds a slot.
        coroutineContext.ensureActive()
        validate()
        // Pairing scope with name lets the same name run in two scopes at once; for example
        // (shopA, "notices") and (shopB, "notices") both proceed, but a second (shopA, "notices")
        // is refused.
        val key = Pair(scope, name)
        @Suppress("UNCHECKED_CAST")
        val running = inFlight.cacheResponse as LinkedHashSet<Pair<S, String>>
        // Every runStep call given the same set locks on that set, so the duplicate check and the
        // add are done as one step.
        synchronized(running) {
            // add returns false when the key is already present; the call then fails at once with
            // RoleRecoveryDeferredException instead of waiting.
            if (!running.add(key)) {
                throw RoleRecoveryDeferredException()
            }
        }
        try {
            action(scope)
            // Checking again after the action means a scope change or cancellation during the
            // action still ends in an exception.
            coroutineContext.ensureActive()
            validate()
        } finally {
            // The key is removed whether the action succeeds, throws or is cancelled, and also
            // when the final validate throws, so a failed run does not block later ones.
            synchronized(running) {
                running.remove(key)
            }
        }
    }

    suspend fun runShiftCommand(
        payload: JSONObject,
        token: ShopDataScopeToken,
        name: String,
        validate: () -> Unit,
        cashStep: () -> Unit,
        session: ShiftExecutionSession
    ) = ShiftBusinessCommands.executeCaptured(payload, token, name, validate, cashStep, session)

    suspend fun runSpeech(
        context: Context,
        text: String,
        language: AppLanguage,
        request: SpeechRequest,
        manager: AruzeSpeechManager,
        utteranceId: String
    ) = AruzeSpeechManager.systemTts.speak(context, language, text) {
        // Runs when system TTS finishes and passes the text, request and utteranceId back to the
        // manager.
        manager.onSystemSpeechDone(text, request, utteranceId, context)
    }

    suspend fun publishApproval(
        recoverySource: BackendOrderRecoverySource,
        database: CoreRoomDatabase,
        order: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        attempt: Int?
    ) {
        // The recovery source is tied to the current coroutine context.
        val source = recoverySource.forExecution(coroutineContext)
        try {
            OrderApprovalPublicationCoordinator.publish(database, order, token, source, attempt)
        } catch (e: CancellationException) {
            // Only cancellation is logged here, as "cancelled", and it is then rethrown so it
            // still reaches the caller; other exceptions pass through without logging.
            OrderApprovalPublicationCoordinator.logFailure("cancelled", order, source, e)
            throw e
        }
    }

    suspend fun runRemarkNotice(
        commit: OrderMutationCommitResult,
        repository: LocalTableOrderRepository,
        envelope: OrderMutationEnvelope,
        token: ShopDataScopeToken,
        chain: NodeChain,
        database: CoreRoomDatabase
    ) {
        val orderId = commit.orderId
        val payload = JSONObject().put("orderId", orderId)
        // Any missing link (no desk record, no deskId, no desk in the token's shop) gives null.
        val tableName = repository.loadDeskRecordByOrderId(orderId)
            ?.deskId
            ?.let { database.deskInfoDao().getById(it.toLong(), token.shopId) }
            ?.name
        // A missing table becomes an empty string, giving a payload like
        // {"orderId":…,"tableName":""}.
        val message = payload.put("tableName", tableName ?: "").toString()
        // The business key comes from the envelope's commandId, so every dispatch for one command
        // uses the same key.
        OrderSyncTaskService.dispatchBusinessMessage(
            BusinessMessageType.ORDER_REMARK_CHANGED,
            message,
            orderId,
            businessKey = "remark_notice_" + envelope.commandId,
            shopId = token.shopId,
            scopeToken = token,
            requestContext = chain.buffer as DeviceControlRequestContext,
            database = database
        )
    }

    suspend fun recoverCached(
        validate: () -> Unit,
        database: CoreRoomDatabase,
        storeKey: String,
        publicationKey: CommittedMutationPublicationKey,
        chain: NodeChain,
        token: ShopDataScopeToken
    ) {
        // Validating both before and after the DAO read throws away a result read while the scope
        // changed.
        validate()
        val dao = database.coreKeyValueDao()
        val stored = dao.getByKey(storeKey)
        validate()
        // With no stored record there is nothing to publish and the call does nothing.
        if (stored != null) {
            val recoveryKey = Pair(publicationKey, chain.cachedDiffer as Triple<*, *, *>)
            // getOrPut reuses the recovery already registered for this key, so recoveries for the
            // same publication and chain share one instance.
            val recovery = OrderSyncTaskService.mutationPublicationRecoveries.getOrPut(recoveryKey) {
                RoleDataConvergenceRecovery()
            } as RoleDataConvergenceRecovery
            // A single step named "notices" is passed, and the trailing lambda supplies the
            // clearing of the stored publication record.
            recovery.recover(
                storeKey,
                listOf(
                    "notices" to suspend {
                        OrderSyncTaskService.publishCommittedMutation(
                            stored, token, storeKey, database, validate, chain, recoveryKey, recovery, dao
                        )
                    }
                ),
                validate
            ) {
                OrderSyncTaskService.clearCommittedMutationPublication(storeKey, token, chain, stored)
            }
        }
    }

    suspend fun recoverRole(
        decision: SyncRoleDecision,
        requestContext: DeviceControlRequestContext,
        validate: () -> Unit,
        convergenceKey: AtomicReference<Any?>,
        syncManager: MasterSlaveSyncManager,
        token: ShopDataScopeToken
    ) {
        // The context is captured because the credentials callback is not suspending and cannot
        // read coroutineContext itself.
        val currentContext = coroutineContext
        currentContext.ensureActive()
        validate()
        val credentials = ShopSyncCredentialsStore.ensureForMaster(requestContext.token) {
            currentContext.ensureActive()
            validate()
        }
        currentContext.ensureActive()
        validate()
        // Credentials already match the local profile: peers can be recovered right away.
        val keyMatches = if (decision.localProfile.businessHmacKeyId == credentials.keyId) {
            true
        } else {
            // On a key id mismatch, the refreshed context and the convergence key are both built
            // from the decision patched with the new key id. Security is then refreshed and
            // another recovery is scheduled, and false skips peer recovery for this call.
            val manager = requestContext.manager
            val localProfile = decision.localProfile
            val refreshedContext = DeviceControlRequestContext(manager, requestContext.token) {
                decision.copy(localProfile = localProfile.copy(businessHmacKeyId = credentials.keyId))
            }
            convergenceKey.set(
                OrderSyncTaskService.roleDataConvergenceKey(
                    decision.copy(localProfile = localProfile.copy(businessHmacKeyId = credentials.keyId))
                )
            )
            OrderSyncTaskService.refreshBusinessDataSecurity(refreshedContext)
            OrderSyncTaskService.scheduleInitializedRoleRecovery(manager)
            false
        }
        if (keyMatches) {
            // Each business peer becomes one step, labelled by its serial number.
            val steps = syncManager.businessPeers.map { peer ->
                peer.profile.sn to {
                    OrderSyncTaskService.recoverPeerBusinessData(validate, requestContext, peer)
                }
            }
            // Steps run independently, and each failure is logged with the token and that peer's
            // serial number.
            Trace.runIndependentSyncSteps(steps) { peerSn, error ->
                OrderSyncTaskService.logRoleRecoveryFailure(token, peerSn, error)
            }
        }
    }
}
