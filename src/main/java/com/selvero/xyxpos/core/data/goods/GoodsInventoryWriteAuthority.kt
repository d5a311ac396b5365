/*
 * Models who may commit inventory transactions for one shop: either a serving master carrying
 * proof fields, or an unavailable answer carrying a reason.
 */
package com.selvero.xyxpos.core.data.goods

/**
 * 可检查的库存写入权威。
 *
 * 它只描述“谁能提交库存事务”，不持有数据库连接。[ServingMaster] 携带运行机身份、
 * 修订和证明摘要；其他状态都无法获得提交资格。
 */
sealed interface GoodsInventoryWriteAuthority {
    val shopId: Long

    data class ServingMaster(
        override val shopId: Long,
        val leaderSn: String,
        val revision: Long,
        val proofDigest: String,
    ) : GoodsInventoryWriteAuthority {
        /**
         * Every field must be set and positive, because the registry compares whole values field
         * for field.
         */
        init {
            require(shopId > 0L) { "运行主机权威缺少有效店铺" }
            require(leaderSn.isNotBlank()) { "运行主机节点不能为空" }
            require(revision > 0L) { "运行主机修订无效" }
            require(proofDigest.isNotBlank()) { "运行主机证明摘要不能为空" }
        }
    }

    data class Unavailable(
        override val shopId: Long,
        val reason: String,
    ) : GoodsInventoryWriteAuthority {
        init {
            require(shopId > 0L) { "库存权威拒绝结果缺少有效店铺" }
            require(reason.isNotBlank()) { "库存权威拒绝原因不能为空" }
        }
    }
}
