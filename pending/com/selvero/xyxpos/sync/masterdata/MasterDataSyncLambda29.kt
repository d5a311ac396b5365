/*
 * Packs two database callbacks into one Runnable, chosen by kind. kind 0 writes one inventory
 * entity through ConfirmedLocalMutation.withPendingRowsProtected with BootstrapFileWireLambda2.
 * Any other kind clears a staff login when the device purpose changes. It finds the current login
 * for the shop, saves it in a shared Ref, writes a removal record, deletes the staff keys, and
 * then checks that neither the purpose nor the login generation changed in the meantime. The
 * fields are reused with different types, and run casts them back by kind.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda124
import com.selvero.xyxpos.sync.recovery.BootstrapFileWireLambda2
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// kind selects which of the captured callbacks this instance runs.
class MasterDataSyncLambda29 private constructor(
    val kind: Int,
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val entityOrKeys: Any,
    val warningsOrResult: Any,
    val keySetOrIsCurrent: Any,
    val shopIdOrGeneration: Long,
    val masterOrExtraKeys: Any,
    val callbackOrContext: Any,
) : Runnable {

    /**
     * Sets kind 0. The shop id is stored in shopIdOrGeneration.
     */
    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        entity: GoodsInventoryEntity,
        warnings: GoodsInventorySnapshotWarnings,
        keySet: Set<Pair<String, Long>>,
        shopId: Long,
        master: GoodsInventoryWriteAuthority.ServingMaster,
        lambda: OrderSyncTaskServiceLambda124,
    ) : this(0, database, token, entity, warnings, keySet, shopId, master, lambda)

    /**
     * Sets kind 1. generation goes into shopIdOrGeneration. keys needs at least six entries
     * whenever the login has to be rebuilt from stored values.
     */
    constructor(
        database: CoreRoomDatabase,
        keys: ArrayList<String>,
        result: Ref.ObjectRef<PosStaffLoginSession?>,
        isCurrent: () -> Boolean,
        extraKeys: List<String>,
        context: CoroutineContext,
        token: ShopDataScopeToken,
        generation: Long,
    ) : this(1, database, token, keys, result, isCurrent, generation, extraKeys, context)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val entity = entityOrKeys as GoodsInventoryEntity
                val warnings = warningsOrResult as GoodsInventorySnapshotWarnings
                val keySet = keySetOrIsCurrent as Set<Pair<String, Long>>
                val master = masterOrExtraKeys as GoodsInventoryWriteAuthority.ServingMaster
                val lambda = callbackOrContext as OrderSyncTaskServiceLambda124
                ConfirmedLocalMutation.withPendingRowsProtected(
                    database,
                    token,
                    BootstrapFileWireLambda2(database, entity, warnings, keySet, shopIdOrGeneration, master, lambda)
                )
            }
            else -> {
                val keys = entityOrKeys as ArrayList<String>
                val result = warningsOrResult as Ref.ObjectRef<PosStaffLoginSession?>
                val isCurrent = keySetOrIsCurrent as () -> Boolean
                val extraKeys = masterOrExtraKeys as List<String>
                val context = callbackOrContext as CoroutineContext
                // associate builds one map from key to value; if a key appears twice, the later
                // row wins.
                val dao = database.coreKeyValueDao()
                val values =
                    dao.getByKeys(keys)
                        .associate { entity: CoreKeyValueEntity -> entity.key to (entity.value) }
                // The same lock guards the cached login and the generation counter, which are
                // checked at the end.
                val lock = PosStaffSession.currentLoginSessionLock
                var session =
                    synchronized(lock) {
                        // A cached login that belongs to another shop is treated as missing.
                        PosStaffSession.getCachedCurrentLoginSession()
                            ?.takeIf { cached -> cached.shopId == token.shopId }
                    }
                // Without a cached login for this shop, rebuild it from the stored key values.
                if (session == null) {
                    // A rebuild needs a positive number under keys[0] and a non-blank value under
                    // keys[2]; otherwise the session stays null. For example, "0" or "abc" in
                    // keys[0] gives null. Missing text values become empty strings, and an
                    // unparsable keys[5] becomes 0.
                    session =
                        values[keys[0]]
                            ?.toLongOrNull()
                            ?.takeIf { id -> id > 0 }
                            ?.let { id ->
                                values[keys[2]]?.takeIf(String::isNotBlank)?.let { sn ->
                                    PosStaffLoginSession(
                                        token.shopId,
                                        id,
                                        values[keys[1]].orEmpty(),
                                        sn,
                                        values[keys[3]].orEmpty(),
                                        values[keys[4]].orEmpty(),
                                        values[keys[5]]?.toLongOrNull() ?: 0L,
                                    )
                                }
                            }
                }
                // The result is stored before any checks, so the caller can see the login even if
                // a later check throws.
                result.element =
                    session
                // Throwing here skips the removal record and the deletion.
                if (!isCurrent()) {
                    error("用途已再次变化，不清理新的员工身份 token=$token")
                }
                val current = result.element
                if (current != null) {
                    val sessionId =
                        current.sessionId
                    val sn =
                        current.sn
                    // The removal record must be written inside the caller's transaction. A cached
                    // login can still fail the shop or blank-sn check and throw here.
                    check(database.inTransaction())
                    require(current.shopId == token.shopId && !sn.isBlank())
                    val staffId =
                        current.staffId
                    val removedAt =
                        System.currentTimeMillis()
                    // The record key is built from the shop and session id, so running again for
                    // the same session replaces the earlier record.
                    database.coreKeyValueDao().insertOrReplace(
                        CoreKeyValueEntity(
                            key =
                            "staff_purpose_removal:${token.shopId}:${sessionId}",
                            value =
                            JSONObject().apply {
                                put("staffId", staffId)
                                put("sessionId", sessionId)
                                put("sn", sn)
                                put("reason", "DEVICE_PURPOSE_CHANGED")
                                put("removedAtMillis", removedAt)
                            }.toJSONString(),
                        )
                    )
                }
                // Stored keys and extra keys are deleted together, whether or not a login was
                // found.
                dao.deleteByKeys(keys + extraKeys)
                // If the coroutine context was cancelled, this throws CancellationException after
                // the deletion.
                context.ensureActive()
                if (!isCurrent()) error("用途清理期间目标已变化 token=$token")
                // If a new login raised the generation after this task captured it, the check
                // throws under the lock.
                synchronized(lock) {
                    check(
                        PosStaffSession.currentLoginSessionGeneration == shopIdOrGeneration
                    ) {
                        "用途切换清理期间员工登录已变化 token=$token"
                    }
                }
            }
        }
    }
}
