package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.network.Preconditions

/**
 * Master-data row decoders that the shrinker had merged into the printer SDK's XLog. Rows are the
 * maps that MasterDataSyncCodec.toRowMap makes of the entities.
 */
internal object XLog {
    /**
     * ass_goods_specification row of the given shop, with the same shop and id checks as the
     * other goods relations.
     */
    fun decode(row: Map<String, Any?>, shopId: Long): AssGoodsSpecificationEntity {
        requireShop(row, shopId)
        return AssGoodsSpecificationEntity(
            id = requiredId(row),
            deptId = shopId,
            goodsId = requiredId(row, "goods_id", "goodsId"),
            cover = Preconditions.text(row, "cover"),
            specificationId = requiredId(row, "specification_id", "specificationId"),
            price = Preconditions.decimal(row, "price"),
            vipPrice = Preconditions.decimal(row, "vip_price", "vipPrice"),
            discountStatus = Preconditions.boolean_(row, "discount_status", "discountStatus"),
            discountRate = Preconditions.integer(row, "discount_rate", "discountRate"),
            costPrice = Preconditions.decimal(row, "cost_price", "costPrice"),
            status = Preconditions.boolean_(row, "status"),
            stockStrategy = Preconditions.text(row, "stock_strategy", "stockStrategy"),
            createBy = Preconditions.text(row, "create_by", "createBy"),
            createTime = Preconditions.text(row, "create_time", "createTime"),
        )
    }

    /** core_key_value row; key and value are required. */
    fun decode(row: Map<String, Any?>): CoreKeyValueEntity =
        CoreKeyValueEntity(
            key = requireNotNull(Preconditions.text(row, "key")) { "主数据键值缺少 key" },
            value = requireNotNull(Preconditions.text(row, "value")) { "主数据键值缺少 value" },
            updatedAt = Preconditions.long_(row, "updatedAt", "updated_at") ?: 0L,
        )
}
