package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Writes inventory settings onto goods_inventory rows inside the caller's transaction. */
internal object GoodsInventoryBusinessWriter {

    /**
     * Applies each (request, current row): a target without a row of this shop gets a new row at
     * version 1, an existing row is rewritten with its version raised by one; a row equal to the
     * result is left alone. isUnlimited stores the count as unlimited (-1). The request's mode,
     * period limit and period remainder replace the row's only with replacePeriodConfig (a new row
     * always takes them); warningOnly changes nothing but the warning fields. Each written row gets
     * its dirty marker, as delta writes do. Returns "type:targetId:specId" of every written row.
     */
    fun commitInventorySettings(
        database: CoreRoomDatabase,
        currentRows: List<Pair<GoodsInventorySetRequest, GoodsInventoryEntity?>>,
        shopId: Long,
        isUnlimited: Boolean,
        expectedShopToken: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
    ): List<String> {
        check(database.inTransaction()) { "库存设置必须在事务内提交" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(shopId == expectedShopToken.shopId && authority.shopId == shopId) { "库存设置写入权威与店铺不一致" }
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
        val dao = database.goodsInventoryDao()
        val inserted = ArrayList<GoodsInventoryEntity>()
        val written = ArrayList<GoodsInventoryEntity>()
        val keys = ArrayList<String>()
        for ((request, current) in currentRows) {
            val row = current?.takeIf { it.deptId == shopId }
            val count = if (isUnlimited) GoodsInventoryQuantity.UNLIMITED else request.count
            val next = if (row == null) {
                GoodsInventoryEntity(
                    deptId = shopId,
                    targetType = request.targetType.value,
                    targetId = request.targetId,
                    specId = request.specId,
                    isSpec = request.isSpec,
                    goodsName = request.goodsName,
                    specName = request.specName,
                    count = count,
                    version = 1,
                    deductCount = null,
                    remainToday = request.remainToday,
                    inventoryMode = request.mode,
                    dailyLimit = request.dailyLimit,
                    warningEnabled = request.warningEnabled ?: false,
                    warningPercent = request.warningPercent ?: 0,
                )
            } else {
                val warned = row.copy(
                    warningEnabled = request.warningEnabled ?: row.warningEnabled,
                    warningPercent = request.warningPercent ?: row.warningPercent,
                )
                val candidate = when {
                    request.warningOnly -> warned
                    request.replacePeriodConfig -> warned.copy(
                        goodsName = request.goodsName ?: row.goodsName,
                        specName = request.specName ?: row.specName,
                        count = count,
                        inventoryMode = request.mode,
                        dailyLimit = request.dailyLimit,
                        remainToday = request.remainToday,
                    )
                    else -> warned.copy(
                        goodsName = request.goodsName ?: row.goodsName,
                        specName = request.specName ?: row.specName,
                        count = count,
                    )
                }
                if (candidate == row) continue
                candidate.copy(version = (row.version ?: 0) + 1)
            }
            if (row == null) inserted += next else dao.update(next)
            written += next
            keys += "${request.targetType.value}:${request.targetId}:${request.specId}"
        }
        if (inserted.isNotEmpty()) dao.insertAll(inserted)
        database.coreKeyValueDao().insertOrReplaceAll(GoodsInventoryManager.prepareDirtyMarkers(written))
        ShopDataScope.requireUnchanged(expectedShopToken)
        return keys
    }
}
