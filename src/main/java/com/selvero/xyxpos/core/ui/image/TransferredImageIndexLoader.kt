/*
 * Loads per-shop data for the UI and checks the result against the active shop scope before
 * returning it. Each suspend function takes a ShopDataScopeToken and reads preferences, stores or
 * the sync runtime for that token's shop. It checks the token with ShopDataScope after the read.
 * restore reserves a revision and reads the image index, then publishes the index into
 * CoreTransferredImages only if its revision is still current. masterConnectionState combines the
 * saved master state, the live role decision and a saved device roster into two UI flags.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.device.MasterConnectionUiState
import com.selvero.xyxpos.pos.diningqueue.DiningQueueVoice
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.XLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import retrofit2.SyncLocalConfigPrefs
import java.util.concurrent.CancellationException

object TransferredImageIndexLoader {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoreCoroutineFailures.handler("TransferredImageIndexLoader")
    )

    /**
     * The revision is taken before the slow index read. The stored guard lambda compares the token
     * captured at read time with the current one, so later readers of the state can test whether
     * it still matches this shop binding.
     */
    suspend fun restore(context: Context, token: ShopDataScopeToken) {
        try {
            val revision = ShopDataScope.withActiveBindingGeneration(token.generation) {
                CoreTransferredImages.nextRevision()
            }
            val index = CoreTransferredImages.readIndex(context, token.shopId)
            // A cancellation during the read stops here, before anything is published.
            currentCoroutineContext().ensureActive()
            ShopDataScope.withActiveBindingGeneration(token.generation) {
                ShopDataScope.withUnchanged(token) {
                    val guard = { ShopDataScope.captureTokenOrNull() == token }
                    // Publish only if no newer restore has started meanwhile.
                    synchronized(CoreTransferredImages.publicationLock) {
                        // Example: if revision here is 5 but state.revision now reads 6, this
                        // index is dropped and the state keeps what the other restore published.
                        if (CoreTransferredImages.state.revision == revision) {
                            CoreTransferredImages.state =
                                CoreTransferredImages.IndexState(revision, index, guard)
                        }
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the caller still stops; any other exception is only
            // logged and leaves the state unchanged.
            throw cancelled
        } catch (failure: Exception) {
            CoreLogger.e(
                "TransferredImages",
                "图片索引读取失败 shopId=${token.shopId} generation=${token.generation}",
                failure
            )
        }
    }

    suspend fun masterConnectionState(
        context: Context,
        token: ShopDataScopeToken
    ): MasterConnectionUiState {
        val app = context.applicationContext
        val state = SyncLocalConfigPrefs(app).loadMasterState(token.shopId)
        val snapshot = OrderSyncTaskService.buildRuntimeSnapshot()
        val decision = snapshot.roleDecision
        // With no role decision yet, the first flag is true, and a node counts as selected only
        // when a non-blank master serial was saved.
        if (decision == null) {
            ShopDataScope.requireUnchanged(token)
            val selected = !state?.sn.isNullOrBlank()
            return MasterConnectionUiState(
                true,
                selected
            )
        }

        val selectedPeer = decision.selectedMasterPeer
        val local = decision.localProfile
        // The decision must describe the token's shop; otherwise check throws
        // IllegalStateException.
        check(local.shopId == token.shopId) {
            "主机检查的运行店铺已变化 token=$token local=$local"
        }
        val currentPeers = snapshot.knownPeers + snapshot.peers
        // A live host peer counts only if it is in the same sync scope as the local profile.
        val discoveredLocalHost = currentPeers.any {
            it.profile.isHost == true && XLog.isSameSyncScope(local, it.profile)
        }
        // Fall back to the persisted roster when no live host peer is visible.
        val hasForeignMasterRecord = discoveredLocalHost || run {
            val appContext = context.applicationContext
            ShopDataScope.requireUnchanged(token)
            // The roster is a JSON array stored under the shop id. It defaults to "[]", so a
            // missing entry yields false. A record matches only with a non-blank sn that is not in
            // foreignSns and an isHost value equal to Boolean true, so the string "true" does not
            // match.
            val found = appContext.applicationContext.getSharedPreferences(
                CoreSyncEnvironment.preferencesName("device_runtime_roster"),
                Context.MODE_PRIVATE
            )
                .getString(token.shopId.toString(), "[]")
                .let { JSONArray(it) }
                .let { records ->
                    val localSn = foreignSns(appContext, token.shopId)
                    (0 until records.length()).any { index ->
                        val record = records.getJSONObject(index)
                        val sn = record.getString("sn")
                        sn.isNotBlank() && sn !in localSn && record.opt("isHost") == true
                    }
                }
            ShopDataScope.requireUnchanged(token)
            found
        }
        ShopDataScope.requireUnchanged(token)
        // The snapshot is rebuilt and compared, so a role change during the roster read throws
        // instead of returning flags built from two decisions.
        check(OrderSyncTaskService.buildRuntimeSnapshot().roleDecision == decision) {
            "主机检查期间角色已变化"
        }
        // True only when nothing points to a master: no saved sn, no host record, no selected
        // peer, and a non-host device able to serve as master after confirmed discovery found
        // none.
        val candidateUnknown = state?.sn.isNullOrBlank() &&
            !hasForeignMasterRecord &&
            decision.reason == SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS &&
            decision.discoveryConfirmed &&
            canServeAsMaster(local.deviceType) &&
            local.isHost == false &&
            selectedPeer == null
        // Any one source is enough; for example, a saved sn alone makes this true even when the
        // decision selected no peer.
        val nodeSelected = !state?.sn.isNullOrBlank() ||
            hasForeignMasterRecord ||
            selectedPeer != null ||
            local.isHost == true
        return MasterConnectionUiState(
            candidateUnknown,
            nodeSelected
        )
    }

    /**
     * The stored value may be null. The token is checked both before and after the read, with a
     * cancellation check in between.
     */
    suspend fun pendingImport(context: Context, token: ShopDataScopeToken): Boolean? {
        ShopDataScope.requireUnchanged(token)
        val pending = InitialDataImportStore.pending(context, token.shopId)
        currentCoroutineContext().ensureActive()
        ShopDataScope.requireUnchanged(token)
        return pending
    }

    /**
     * Settings are keyed by shop id; the default is disabled, and a missing or unknown language
     * name falls back to the app's current language.
     */
    internal suspend fun diningQueueVoice(context: Context, token: ShopDataScopeToken): DiningQueueVoice {
        val prefs = context.getSharedPreferences("dining_queue_voice", Context.MODE_PRIVATE)
        val language = prefs.getString("language:${token.shopId}", null)
        val enabled = prefs.getBoolean("enabled:${token.shopId}", false)
        ShopDataScope.requireUnchanged(token)
        return DiningQueueVoice(
            enabled,
            AppLanguage.entries.firstOrNull { it.name == language }
                ?: LanguageManager.getCurrentLanguage(context)
        )
    }
}
