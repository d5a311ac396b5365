/*
 * Runs one shop-scoped action, chosen by the integer kind, against the shop the token names. Many
 * kinds only re-check the token through a ShopDataScope or master guard and return Unit. Others
 * read that shop's rows from the core Room database, the key-value cache, the handover ledger or
 * the device binding, and return them. Where such a read is followed by requireUnchanged or
 * requirePublishedBinding, a shop switch during the read throws instead of returning stale data.
 * Kind 15 runs kind 16 through ShopDataScope.withUnchanged and checks the desks it returns.
 */
package com.selvero.xyxpos.core.data.shop

import androidx.room.`TransactionExecutor$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.businesstime.parseShopBusinessTimeResponse
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.handover.HandoverDataRevision
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenSource
import com.selvero.xyxpos.core.data.order.HeldOrderDeletion
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.MasterMemberRechargeStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceBindingInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Spare copy of ShopDataScopeTask as the first commit merged it (all kinds 0..28). ShopDataScopeTask in
 * src/main keeps the kinds ShopRuntimeConfigManager constructs (19, 23) and the default branch; kind 13
 * (ShopSnapshotTask) and kind 16 (kind 15) move back with their callers.
 *
 * Shop-scoped actions bound to a [ShopDataScopeToken]; [kind] selects which action [invoke] runs.
 */
class ShopDataScopeTaskSpareBranches(
    @JvmField val token: ShopDataScopeToken,
    @JvmField val kind: Int
) : () -> Any? {

    /**
     * The result type depends on kind, so callers must cast it. For example, kind 16 yields
     * List<DeskInfoEntity>, and kind 20 yields one payee bill row or null.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val currentShopId = ShopDataScope.requireCurrentShopId()
            val shopId = token.shopId
            // check throws IllegalStateException when the two ids differ, so kind 0 either returns
            // Unit or aborts.
            check(currentShopId == shopId) {
                "店铺已切换，拒绝发布旧绑定：expected=$shopId, current=$currentShopId"
            }
            Unit
        }
        1 -> {
            ShopDataScope.requireUnchanged(token)
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            val shopId = token.shopId
            // A missing row or a null value becomes "" through orEmpty, which takes the blank
            // branch below and returns null.
            val rawBody = dao.getByKey(ShopBusinessTimeRepository.cacheKeyForShop(shopId))?.value.orEmpty()
            // Re-checking after the read keeps a body read while the shop switched from being
            // parsed as this shop's business time.
            ShopDataScope.requireUnchanged(token)
            if (rawBody.isBlank()) {
                null
            } else {
                // A body that fails to parse is logged together with its raw text and returns
                // null, so a corrupt cache reads the same as an empty one.
                try {
                    parseShopBusinessTimeResponse(shopId, rawBody)
                } catch (e: Throwable) {
                    CoreLogger.e("mBusinessTime", "营业结算时间同店缓存无效 token=$token rawBody=$rawBody", e)
                    null
                }
            }
        }
        2 -> {
            val database = CoreDatabaseManager.getDatabase()
            // Room's runInTransaction runs the given work inside one database transaction, so its
            // writes commit or roll back together.
            database.runInTransaction(`TransactionExecutor$$ExternalSyntheticLambda0`(token, 4, database))
            Unit
        }
        3 -> {
            GoodsStatusCommands.requireMaster(token)
            Unit
        }
        4 -> {
            ShopDataScope.requirePublishedBinding(token)
            Unit
        }
        5 -> {
            ShopDataScope.requireUnchanged(token)
            Unit
        }
        6 -> {
            // A null provider or a null strict snapshot leaves info null, and requireNotNull below
            // then throws IllegalArgumentException.
            val info = CoreDeviceOnlineStore.provider?.let { provider ->
                DeviceBindingStore.loadStrictFieldSnapshot(provider.delegate as PosApplication)?.let { snapshot ->
                    CoreLocalDeviceBindingInfo(
                        snapshot.deviceId,
                        snapshot.sn,
                        snapshot.name,
                        OrderSyncTaskService.currentLocalDeviceType()?.toBackendDeviceType(),
                        snapshot.bind,
                        OrderSyncTaskService.currentLocalIsHost(),
                        snapshot.shopId,
                        snapshot.isLocal
                    )
                }
            }
            requireNotNull(info)
            // Bound must be exactly true, so a null bound counts as unbound, and the device must
            // belong to the token's shop.
            require(info.bound == true && info.shopId == token.shopId)
            HandoverShiftOpenSource(requireNotNull(info.deviceId), requireNotNull(info.sn))
        }
        7 -> {
            val deletions = ArrayList<HeldOrderDeletion>()
            val readableDatabase = CoreDatabaseManager.getDatabase().openHelper.readableDatabase
            // In GLOB, the trailing * matches any suffix and matching is case-sensitive. For
            // shopId 42, the key "held_order_deletion_pending:42:7" matches, but
            // "held_order_deletion_pending:421:7" does not, because the ':' after the id is
            // required.
            readableDatabase.query(
                "SELECT value FROM core_key_value WHERE `key` GLOB ?",
                arrayOf("held_order_deletion_pending:${token.shopId}:*")
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // A value that is not a JSON object, or one missing holdId, deletedAt or
                    // orderDeleted, throws JSONException and aborts the whole read. A missing
                    // recordId only gives 0.
                    val json = JSONObject(cursor.getString(0))
                    val holdId = json.getLong("holdId")
                    val deletedAt = json.getLong("deletedAt")
                    val orderDeleted = json.getBoolean("orderDeleted")
                    val recordId = json.optLong("recordId")
                    // A recordId of 0 or below, including an absent one, is stored as null.
                    deletions.add(HeldOrderDeletion(holdId, deletedAt, orderDeleted, recordId.takeIf { it > 0L }))
                }
            }
            deletions
        }
        8 -> {
            ShopDataScope.requirePublishedBinding(token)
            Unit
        }
        // The revision is advanced for the token's shop, with null passed as the first argument.
        9 -> OrderSyncBridge.advanceOrderRevision(null, token.shopId)
        10 -> {
            MasterMemberRechargeStore.requireMaster(token)
            Unit
        }
        11 -> {
            MasterMemberRechargeStore.requireMaster(token)
            Unit
        }
        12 -> {
            ShopDataScope.requireUnchanged(token)
            // Any mode other than LOCAL_AUTHORITY throws "MASTER_CHANGED", after the shop itself
            // has been confirmed unchanged.
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
                throw IllegalStateException("MASTER_CHANGED")
            }
            Unit
        }
        13 -> {
            ShopDataScope.requireUnchanged(token)
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
                throw IllegalStateException("MASTER_CHANGED")
            }
            Unit
        }
        14 -> {
            ShopDataScope.requireUnchanged(token)
            Unit
        }
        15 -> {
            // withUnchanged runs kind 16 for the same token, and the cast relies on kind 16
            // returning List<DeskInfoEntity>.
            @Suppress("UNCHECKED_CAST")
            val desks = ShopDataScope.withUnchanged(token, ShopDataScopeTaskSpareBranches(token, 16)) as List<DeskInfoEntity>
            // A desk that is not empty after the reset aborts the check.
            for (desk in desks) {
                // Only the exact string "EMPTY" passes. The first other desk throws
                // IllegalStateException through error, and an empty list passes.
                if (desk.useStatus == "EMPTY") {
                    continue
                }
                error("重置后桌态待办未保存 shopId=${token.shopId} deskId=${desk.id}")
            }
            Unit
        }
        16 -> {
            val dao = CoreDatabaseManager.getDatabase().deskInfoDao()
            // Sorting by id gives a stable order, so kind 15 reports the non-empty desk with the
            // lowest id.
            dao.getAll(token.shopId).sortedBy { it.id }
        }
        17 -> {
            ShopDataScope.requireUnchanged(token)
            Unit
        }
        18 -> OrderSyncBridge.publishRecoveredLocalProjection(token)
        // 19 stands in ShopDataScopeTask.
        20 -> {
            val dao = CoreDatabaseManager.getDatabase().shopPayeeBillDao()
            val all = dao.getAll(token.shopId)
            // The rows are read first and checked afterwards, so rows fetched while the shop
            // switched are discarded by the exception.
            ShopDataScope.requireUnchanged(token)
            // Returns null when the shop has no rows. Otherwise it returns whichever row the DAO
            // lists first.
            all.firstOrNull()
        }
        21 -> {
            val dao = CoreDatabaseManager.getDatabase().shopCashDenominationDao()
            val all = dao.getAll(token.shopId)
            ShopDataScope.requireUnchanged(token)
            // A null enabled counts as enabled. Example: rows (sort 1, amount 100), (sort 1,
            // amount 50), (sort 2, amount 100) and a disabled (sort 0, amount 20) give the order
            // 50, 100, 100, which distinct reduces to [50, 100].
            all.asSequence()
                .filter { it.enabled != false }
                .sortedWith(
                    compareBy<ShopCashDenominationEntity> { it.sort }
                        .thenBy { it.amount }
                        .thenBy { it.id }
                )
                .mapNotNull { it.amount }
                .filter { it > 0 }
                .distinct()
                .toList()
        }
        22 -> {
            val dao = CoreDatabaseManager.getDatabase().shopStallDao()
            val all = dao.getAll(token.shopId)
            ShopDataScope.requireUnchanged(token)
            // toList returns a new list rather than the DAO's own.
            all.toList()
        }
        // 23 stands in ShopDataScopeTask.
        24 -> {
            // Reads the ledger's current map once. A shop with no entry falls back to the
            // shiftSnapshotRevision of a default HandoverDataRevision.
            @Suppress("UNCHECKED_CAST")
            val revisions =
                HandoverDataChangeStore.ledger.revisions.value
            (revisions[token.shopId] ?: HandoverDataRevision()).shiftSnapshotRevision
        }
        25 -> {
            ShopDataScope.requirePublishedBinding(token)
            // The load sits between two published-binding checks, so the records are returned only
            // if the binding held both before and after reading them.
            val records = PosShiftSession.loadShiftRecords(
                CoreDatabaseManager.getDatabase().coreKeyValueDao(),
                token.shopId
            ).toList()
            ShopDataScope.requirePublishedBinding(token)
            records
        }
        26 -> {
            ShopDataScope.requirePublishedBinding(token)
            Unit
        }
        27 -> {
            ShopDataScope.requireUnchanged(token)
            Unit
        }
        28 -> {
            ShopDataScope.requirePublishedBinding(token)
            Unit
        }
        else -> ShopDataScope.withUnchanged(token) { System.currentTimeMillis() }
    }
}
