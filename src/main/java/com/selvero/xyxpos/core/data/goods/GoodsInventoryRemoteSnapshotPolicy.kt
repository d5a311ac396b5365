/*
 * Checks a batch of absolute inventory snapshots and then hands it to the apply step.
 * requireValidBatch stops at the first bad item with IllegalArgumentException. It checks protocol
 * version 4, each item's fields, the rules for each inventory mode, and that no target identity
 * repeats. apply calls it first, so an invalid batch reaches no write. resolvedSpecId is used both
 * by the spec check and by the identity key, so they agree on which spec an item names.
 * UNLIMITED_COUNT, minus one, marks unlimited stock in both setCount and remainToday.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda131
import java.math.BigDecimal

object GoodsInventoryRemoteSnapshotPolicy {
    /**
     * Minus one is a marker, not a quantity. It is always matched with compareTo, so a value such
     * as -1.00 with another scale still counts as unlimited.
     */
    @JvmField
    val UNLIMITED_COUNT: BigDecimal = BigDecimal.ONE.negate()

    /**
     * Throws through require on the first failing check, and the message carries the item index.
     * An empty list passes as long as the version is 4.
     */
    fun requireValidBatch(
        snapshotProtocolVersion: Int,
        items: List<GoodsInventoryChangedItem>,
    ) {
        require(
            snapshotProtocolVersion == 4,
        ) {
            "库存绝对快照协议版本无效 expected=4 actual=$snapshotProtocolVersion"
        }
        // Each item is checked and mapped to its identity. The identities are used only for the
        // duplicate check at the end.
        val identities = items.mapIndexed { index, item ->
            require(item.warningPercent in 1..100) {
                "库存预警比例无效 index=$index"
            }
            // An unknown targetType string gives null, which fails the next check.
            val targetType = GoodsInventoryTargetType.entries
                .firstOrNull { it.value == item.targetType }
            require(targetType != null) {
                "库存绝对快照目标类型无效 index=$index"
            }
            // specId 0 passes here. It means no spec unless the item is a spec target.
            require(item.targetId > 0L && item.specId >= 0L) {
                "库存绝对快照目标身份无效 index=$index"
            }
            if (
                targetType == GoodsInventoryTargetType.SPEC || item.isSpec
            ) {
                // A spec target with specId 0 and isSpec false resolves to 0 and fails. With
                // isSpec true it falls back to targetId, which is already known to be positive.
                require(resolvedSpecId(item) > 0L) {
                    "规格库存快照缺少规格身份 index=$index"
                }
            }
            // A null version counts as 0 and fails.
            require((item.version ?: 0) > 0) {
                "库存绝对快照缺少单调版本 index=$index"
            }
            val mode = GoodsInventoryMode.fromValue(item.inventoryMode)
                ?: throw IllegalArgumentException(
                    "库存绝对快照模式无效 index=$index",
                )
            val setCount = item.setCount ?: UNLIMITED_COUNT // a null count is unlimited stock
            val remainToday = item.remainToday
            require(remainToday != null) {
                "库存绝对快照缺少余额 index=$index"
            }
            // Only exactly minus one by value or a non-negative count passes, so -2 or -0.5 fails.
            require(
                setCount.compareTo(UNLIMITED_COUNT) == 0 ||
                    setCount >= BigDecimal.ZERO,
            ) {
                "库存绝对快照设置数量无效 index=$index"
            }
            // A null deductCount or dailyLimit passes here. The mode branches below decide whether
            // it is required.
            require(item.deductCount?.let { it >= BigDecimal.ZERO } != false) {
                "库存绝对快照扣减数量无效 index=$index"
            }
            require(item.dailyLimit?.let { it >= BigDecimal.ZERO } != false) {
                "库存绝对快照周期上限无效 index=$index"
            }
            // Unlimited stock is valid only in TOTAL mode, with remainToday also minus one and a
            // deduction that is null or zero.
            if (setCount.compareTo(UNLIMITED_COUNT) == 0) {
                require(
                    mode == GoodsInventoryMode.TOTAL &&
                        remainToday.compareTo(UNLIMITED_COUNT) == 0 &&
                        item.deductCount.let { it == null || it.signum() == 0 },
                ) {
                    "无限库存快照字段不一致 index=$index"
                }
            } else {
                require(remainToday >= BigDecimal.ZERO) {
                    "库存绝对快照余额不能为负 index=$index"
                }
                when (mode) {
                    GoodsInventoryMode.TOTAL -> {
                        val deducted = item.deductCount ?: throw IllegalArgumentException(
                            "总量库存快照缺少累计扣减 index=$index",
                        )
                        require(
                            deducted <= setCount &&
                                remainToday <= setCount,
                        ) {
                            "总量库存快照超出设置数量 index=$index"
                        }
                        // Example: setCount 10 and deducted 3.5 give 6.5, which must equal
                        // remainToday by value after normalize. A remainToday of 7 fails.
                        require(
                            GoodsInventoryQuantity.normalize(setCount - deducted)
                                .compareTo(remainToday) == 0,
                        ) {
                            "总量库存快照累计扣减与余额不一致 index=$index"
                        }
                    }

                    // This mode does not check setCount against deductCount. Only the remainder is
                    // bounded, by dailyLimit.
                    GoodsInventoryMode.PERIOD_LIMIT -> {
                        val dailyLimit = item.dailyLimit ?: throw IllegalArgumentException(
                            "周期库存快照缺少周期上限 index=$index",
                        )
                        require(remainToday <= dailyLimit) {
                            "周期库存快照余额超限 index=$index"
                        }
                    }

                    // Deductions are bounded by setCount and the remainder by dailyLimit.
                    // remainToday is not tied to setCount minus deducted here.
                    GoodsInventoryMode.COMBINED -> {
                        val deducted = item.deductCount ?: throw IllegalArgumentException(
                            "组合库存快照缺少累计扣减 index=$index",
                        )
                        val dailyLimit = item.dailyLimit ?: throw IllegalArgumentException(
                            "组合库存快照缺少周期上限 index=$index",
                        )
                        require(deducted <= setCount && remainToday <= dailyLimit) {
                            "组合库存快照余额超限 index=$index"
                        }
                    }
                }
            }
            // The key uses the raw targetType string and the resolved spec id. An item with specId
            // 0, isSpec true and targetId 5 therefore repeats one with specId 5 and the same
            // target.
            InventoryIdentity(item.targetType, item.targetId, resolvedSpecId(item))
        }
        // Data class equality lets distinct() fold equal identities, so any repeat rejects the
        // whole batch.
        require(identities.distinct().size == identities.size) {
            "库存绝对快照包含重复目标"
        }
    }

    /**
     * Imports one checked batch of absolute snapshots with the merge of the compiled apply step
     * (`OrderSyncTaskServiceLambda131`, kind 2) and returns the rows it wrote.
     */
    fun apply(
        database: CoreRoomDatabase,
        items: List<GoodsInventoryChangedItem>,
        schema: Int,
        authority: GoodsInventoryWriteAuthority.ServingMaster,
        expectedShopToken: ShopDataScopeToken,
        validateAuthority: () -> Unit,
    ): List<GoodsInventoryEntity> {
        // Validation runs before the apply step is built, so an invalid batch throws before the
        // database is touched.
        requireValidBatch(schema, items)
        // Passed to the apply step together with the DAO and the shop id from expectedShopToken.
        // Whatever it holds once invoke returns is the result.
        val written = ArrayList<GoodsInventoryEntity>()
        OrderSyncTaskServiceLambda131(
            expectedShopToken,
            validateAuthority,
            database,
            items,
            database.goodsInventoryDao(),
            expectedShopToken.shopId,
            written,
            authority,
        ).invoke()
        return written
    }

    // A positive spec id wins; spec targets otherwise use their own target id.
    fun resolvedSpecId(item: GoodsInventoryChangedItem): Long {
        // Example: specId 7 gives 7 whatever isSpec is. specId 0 with isSpec true and targetId 42
        // gives 42. specId 0 with isSpec false gives 0.
        return item.specId.takeIf { it > 0L } ?: if (item.isSpec) item.targetId else 0L
    }

    /**
     * Key for the duplicate check, also held in a report receipt's acceptedItems. Equality covers
     * all three fields.
     */
    data class InventoryIdentity(
        val targetType: String,
        val targetId: Long,
        val specId: Long,
    )
}
