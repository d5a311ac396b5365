/*
 * Bundles shop-scoped database jobs into one function object: ids 0 to 25 plus a fallback, with
 * classId choosing which job invoke() runs against the stored database and token. Most branches
 * either return a DAO's rows for the token's shop id or call a manager's cache routine and return
 * Unit. A few delete key-value entries tied to the shop. Several ids repeat the same body. Branch
 * 24 builds another instance of this class to run the commit-marking job through
 * ShopDataScope.withUnchanged.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager

class ADManagerUtilLambda11 : () -> Any? {
    /**
     * Any value above 25, including the 26 used by branch 24, runs the snapshot-commit fallback.
     */
    @JvmField
    val classId: Int
    @JvmField
    val database: CoreRoomDatabase
    @JvmField
    val token: ShopDataScopeToken

    constructor(database: CoreRoomDatabase, token: ShopDataScopeToken, classId: Int) {
        this.classId = classId
        this.database = database
        this.token = token
    }

    /**
     * Sets the same fields as the first constructor, with token and database swapped in the
     * parameter list; classId alone decides the job.
     */
    constructor(token: ShopDataScopeToken, database: CoreRoomDatabase, classId: Int) {
        this.classId = classId
        this.token = token
        this.database = database
    }

    override fun invoke(): Any? {
        when (this.classId) {
            0 -> {
                // Side-effect branches return Unit, so every branch yields a value for the
                // declared Any? result.
                ADManagerUtil.refreshCache(database, token.shopId)
                return Unit
            }
            1 -> {
                return GoodsInventoryManager.loadActiveLockOccupancy(database, token.shopId)
            }
            2 -> {
                return database.goodsInventoryDao().getAll(token.shopId)
            }
            3 -> {
                run {
                    val dao = database.goodsInventoryLockDao()
                    // Cutoff five minutes before now, bound with the shop id into the lock update.
                    val formatUtcDateTime = CoreTimeManager.formatUtcDateTime(System.currentTimeMillis() - GoodsInventoryManager.LOCK_ACTIVE_WINDOW_MILLIS)
                    val shopId = token.shopId
                    // One blocking delete of the shop's locks last updated before the cutoff, in
                    // its own transaction (the DAO's own statement).
                    dao.deleteExpired(shopId, formatUtcDateTime)
                    return Unit
                }
            }
            4 -> {
                run {
                    GoodsInventoryManager.refreshCache(database, token)
                    // Runs the same refresh as branches 20 and 23 but returns true instead of
                    // Unit, so a caller that checks the result sees true here.
                    return true
                }
            }
            5 -> {
                return database.shopScanConfigDao().getAll(token.shopId)
            }
            6 -> {
                return database.shopServiceFeeDao().getAll(token.shopId)
            }
            7 -> {
                return database.shopStallDao().getAll(token.shopId)
            }
            8 -> {
                return database.shopTaxFeeDao().getAll(token.shopId)
            }
            9 -> {
                return database.shopEraseConfigDao().getAll(token.shopId)
            }
            10 -> {
                return database.shopCashDenominationDao().getAll(token.shopId)
            }
            11 -> {
                run {
                    // Loads every shop row and keeps those whose id equals the token's. The result
                    // is therefore a list that is empty when the shop is not stored, never a
                    // single row or null.
                    val shops = database.shopInfoDao().getAll().filter({ it -> it.id == token.shopId })
                    return shops
                }
            }
            12 -> {
                return database.shopNoteDao().getAll(token.shopId)
            }
            13 -> {
                return database.memRechargeSettingDao().getAll(token.shopId)
            }
            14 -> {
                return database.shopAdditionalFeeDao().getAll(token.shopId)
            }
            15 -> {
                run {
                    // With storage key K, the keys deleted are "K.raw" and "K.status", passed
                    // together in one deleteByKeys call.
                    val storageKey = RealDataSyncTask.SHOP_SETTING.storageKeyForShop(token.shopId)
                    database.coreKeyValueDao().deleteByKeys(
                        listOf(
                            "$storageKey.raw",
                            "$storageKey.status"
                        )
                    )
                    return Unit
                }
            }
            16 -> {
                return database.shopPayeeBillDao().getAll(token.shopId)
            }
            17 -> {
                run {
                    val dao = database.coreKeyValueDao()
                    val shopId = token.shopId
                    // Three keys are removed by three separate deleteByKey calls, the third built
                    // directly from the shop id, e.g. "shop_order_flow_publication:42" for shop
                    // 42. An exception partway leaves the later keys in place.
                    listOf(
                        ShopOrderFlowSettingsStore.storageKey(shopId),
                        ShopOrderFlowSettingsStore.versionKey(shopId),
                        "shop_order_flow_publication:$shopId"
                    ).forEach { key -> dao.deleteByKey(key) }
                    return Unit
                }
            }
            18 -> {
                run {
                    // Branches 18, 21 and 25 share this body, as do 19 and 22, and 20 and 23;
                    // editing one does not change its twins.
                    EmployeeInfoManager.refreshCache(database, token)
                    return Unit
                }
            }
            19 -> {
                run {
                    GoodsInfoManager.prepareCache(
                        database,
                        token,
                        false
                    )
                    return Unit
                }
            }
            20 -> {
                run {
                    GoodsInventoryManager.refreshCache(database, token)
                    return Unit
                }
            }
            21 -> {
                run {
                    EmployeeInfoManager.refreshCache(database, token)
                    return Unit
                }
            }
            22 -> {
                run {
                    GoodsInfoManager.prepareCache(
                        database,
                        token,
                        false
                    )
                    return Unit
                }
            }
            23 -> {
                run {
                    GoodsInventoryManager.refreshCache(database, token)
                    return Unit
                }
            }
            24 -> {
                run {
                    // The new instance with classId 26 lands in the fallback branch, so
                    // markSnapshotCommitted runs for this shop through ShopDataScope.withUnchanged
                    // rather than directly.
                    ShopDataScope.withUnchanged(
                        token,
                        ADManagerUtilLambda11(
                            database,
                            token,
                            26
                        )
                    )
                    return Unit
                }
            }
            25 -> {
                run {
                    EmployeeInfoManager.refreshCache(database, token)
                    return Unit
                }
            }
            else -> {
                run {
                    EmployeeInfoManager.markSnapshotCommitted(database, token.shopId)
                    return Unit
                }
            }
        }
    }
}
