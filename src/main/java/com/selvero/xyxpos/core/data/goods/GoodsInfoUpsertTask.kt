/*
 * Writes one package row through GoodsInfoManager.upsertChangedItems, which compares it with the
 * stored row of the same packageId and shopId. When withRelations is true, it also swaps the
 * package's goods relations through replaceRelations. Both results are added to ref rather than
 * assigned, so one IntRef can total several runs.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref

/**
 * Upserts a single package and, if requested, replaces its goods relations,
 * adding the number of changed rows to [ref].
 */
class GoodsInfoUpsertTask(
    private val shopId: Long,
    private val packageId: Long,
    private val database: CoreRoomDatabase,
    private val entity: GoodsPackageEntity,
    private val token: ShopDataScopeToken,
    private val relationItems: List<AssPackageGoodsEntity>,
    private val ref: Ref.IntRef,
    private val withRelations: Boolean
) : Runnable {
    override fun run() {
        ShopDataScope.requireUnchanged(token)
        // previousRows is empty when no package is stored yet, and rows are matched by their id.
        ref.element += GoodsInfoManager.upsertChangedItems(
            database = database,
            shopId = shopId,
            currentRows = listOf(entity),
            previousRows = listOfNotNull(database.goodsPackageDao().getById(packageId, shopId)),
            rowId = { it.id },
            false,
            persist = database.goodsPackageDao()::insertAll
        )
        // When withRelations is false, the stored relations stay untouched and relationItems is
        // ignored. The stored relations are sorted by goodsId before being passed, while
        // relationItems is passed in the order given.
        if (withRelations) {
            ref.element += GoodsInfoManager.replaceRelations(
                database = database,
                shopId = shopId,
                currentRows = relationItems,
                previousRows = database.assPackageGoodsDao().getByPackageIds(shopId, listOf(packageId))
                    .sortedBy { it.goodsId },
                insertRows = database.assPackageGoodsDao()::insertAll,
                deleteRows = database.assPackageGoodsDao()::delete
            )
        }
    }
}
