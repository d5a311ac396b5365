/*
 * Keeps one swappable provider that says, per shop, who may write inventory; requireCurrent
 * rechecks a held ServingMaster against a fresh provider answer.
 */
package com.selvero.xyxpos.core.data.goods

/**
 * 库存写入事务内最终权威来源。
 */
object GoodsInventoryWriteAuthorityRegistry {
    /**
     * The default provider answers Unavailable for every shop.
     */
    @Volatile
    var registration: Registration = Registration(
        ownerToken = "unavailable",
        provider = { shopId -> GoodsInventoryWriteAuthority.Unavailable(shopId, "authority_provider_not_installed") },
    )

    fun currentAuthority(shopId: Long): GoodsInventoryWriteAuthority {
        require(shopId > 0L) { "库存写权查询缺少有效店铺" }
        // Reads the volatile field once so one lookup uses one provider.
        val currentRegistration = registration
        // 提供者抛出的任何异常都降级为不可用权威
        val result = runCatching {
            currentRegistration.provider(shopId)
        }.getOrElse {
            GoodsInventoryWriteAuthority.Unavailable(shopId, "authority_provider_failed:${it.javaClass.simpleName}")
        }
        // A provider answering for another shop throws here rather than being downgraded.
        require(result.shopId == shopId) {
            "库存写权店铺不匹配 expected=$shopId actual=${result.shopId}"
        }
        return result
    }

    /**
     * Any field change, such as revision 3 becoming 4, throws.
     */
    fun requireCurrent(expected: GoodsInventoryWriteAuthority) {
        if (expected !is GoodsInventoryWriteAuthority.ServingMaster ||
            currentAuthority(expected.shopId) != expected
        ) {
            throw IllegalStateException("MASTER_WRITE_AUTHORITY_CHANGED")
        }
    }

    data class Registration(
        val ownerToken: String,
        val provider: (Long) -> GoodsInventoryWriteAuthority,
    )
}
