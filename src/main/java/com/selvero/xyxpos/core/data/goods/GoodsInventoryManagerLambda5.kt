/*
 * Builds a prepared local mutation that writes goods inventory settings for one store. It is
 * invoked with a scope token and the prepared mutation rows, checks the token against the expected
 * one, loads the current snapshots, turns each request into a new entity and hands pairs of old
 * and new entities to prepare. The loaded snapshot map and the computed entities are published
 * through entityMapRef and resultRef, which the caller shares. Scope and write authority are
 * checked again between these steps, so a change of store or writer aborts the mutation with an
 * exception.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.order.prepare
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

internal class GoodsInventoryManagerLambda5(
    private val expectedToken: ShopDataScopeToken,
    private val entityMapRef: Ref.ObjectRef<Any?>,
    private val database: CoreRoomDatabase,
    private val requestList: ArrayList<GoodsInventorySetRequest>,
    private val deptId: Long,
    private val clearAll: Boolean,
    private val resultRef: Ref.ObjectRef<Any?>,
    private val authority: GoodsInventoryWriteAuthority,
) : Function2<Any?, Any?, Any> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any {
        val token: ShopDataScopeToken = p1 as ShopDataScopeToken
        val rows: PreparedMutationRows = p2 as PreparedMutationRows
        // Both checks run before any read, and the scope check is repeated after prepare, so a
        // store switch at either point throws instead of writing.
        require(token == expectedToken)
        ShopDataScope.requireUnchanged(expectedToken)
        val dao = database.goodsInventoryDao()
        // Types and ids are filtered as two independent lists, so the query can return
        // combinations nobody asked for; the later lookups by entity key pick out only the
        // requested ones.
        val currentItems =
            dao.getByTargets(
                deptId,
                requestList.map { it.targetType.value }.distinct(),
                requestList.map { it.targetId }.distinct(),
            )
        val currentByKey =
            currentItems.associateBy { GoodsInventoryManager.entityKey(it.targetId, it.specId, it.targetType) }
        entityMapRef.element = currentByKey
        val selectedRequests =
            if (clearAll) {
                // 仅选择现有快照中总量非负、或周期模式下日限额非负的目标
                val eligibleSnapshotKeys =
                    currentByKey.values
                        .filter { item ->
                            (item.count?.signum() ?: -1) >= 0 ||
                                (
                                    item.inventoryMode in setOf("period", "both") &&
                                        (item.dailyLimit?.signum() ?: -1) >= 0
                                )
                        }.map { Triple(it.targetType, it.targetId, it.specId) }
                        .toSet()
                // A non-positive deptId, or any loaded row from another store, aborts the whole
                // clear before any request is examined.
                if (deptId <= 0L || currentByKey.values.any { it.deptId != deptId }) {
                    throw IllegalArgumentException("清除库存包含其它店铺的数据")
                }
                // Every request must name this store or no store, and must ask for a full clear,
                // or the whole batch throws; valid requests whose target has no eligible snapshot
                // are then dropped without being written.
                requestList.filter { request ->
                    if (request.deptId?.let { it != deptId } == true) {
                        throw IllegalArgumentException("清除库存请求店铺不匹配")
                    }
                    if (!(
                            request.count.compareTo(GoodsInventoryQuantity.UNLIMITED) == 0 &&
                                request.replacePeriodConfig &&
                                request.mode == null &&
                                request.dailyLimit == null &&
                                request.remainToday == null
                        )
                    ) {
                        throw IllegalArgumentException("清除库存必须完整移除总量和周期限制")
                    }
                    Triple(request.targetType.value, request.targetId, request.specId) in eligibleSnapshotKeys
                }
            } else {
                requestList
            }
        val updatedEntities =
            selectedRequests.map { request ->
                val targetType = request.targetType
                val count = request.count
                // The lookup goes through entityMapRef, which holds the map assigned above; null
                // means the target has no stored row yet.
                val current =
                    (entityMapRef.element as Map<String, GoodsInventoryEntity>)[
                        GoodsInventoryManager.entityKey(request.targetId, request.specId, targetType.value),
                    ]
                if (request.warningOnly) {
                    // 仅更新预警设置，对应库存必须已存在
                    if (current == null) {
                        throw IllegalArgumentException("预警设置对应库存已不存在")
                    }
                    val nextWarningEnabled = request.warningEnabled ?: current.warningEnabled
                    val nextWarningPercent = request.warningPercent ?: current.warningPercent
                    current.copy(
                        version = WindowCompat.nextGoodsInventoryVersion(current.version),
                        warningEnabled = nextWarningEnabled,
                        warningPercent = nextWarningPercent,
                    )
                } else {
                    // Replacing the period config resets an absent mode to total instead of
                    // inheriting the stored mode.
                    val nextInventoryMode =
                        if (request.replacePeriodConfig) {
                            request.mode ?: "total"
                        } else {
                            request.mode ?: current?.inventoryMode ?: "total"
                        }
                    val nextDailyLimit =
                        when {
                            // When the config is replaced, a null request limit clears the limit;
                            // otherwise null keeps the stored value.
                            request.replacePeriodConfig -> request.dailyLimit
                            else -> request.dailyLimit ?: current?.dailyLimit
                        }
                    // Worked cases: in total mode with count 10, a snapshot deduct count of 3 and
                    // no remainToday, the request gives 7, capped at 10, so 7. In period mode with
                    // daily limit 5 and a stored remainToday of 8, the value is capped to 5. A
                    // negative count skips this and stores unlimited.
                    val nextRemaining =
                        if (count < BigDecimal.ZERO) {
                            GoodsInventoryQuantity.UNLIMITED
                        } else {
                            val requestedRemaining =
                                request.remainToday
                                    ?: if (nextInventoryMode == "total") {
                                        count.subtract(
                                            current?.let { CursorUtil.snapshotDeductCount(it) } ?: GoodsInventoryQuantity.ZERO,
                                        )
                                    } else {
                                        current?.remainToday ?: nextDailyLimit ?: count
                                    }
                            // 周期模式有日限额时以日限额为上限，否则以总量为上限
                            val remainingCap =
                                if ((nextInventoryMode == "period" || nextInventoryMode == "both") && nextDailyLimit != null) {
                                    nextDailyLimit
                                } else {
                                    count
                                }
                            GoodsInventoryQuantity.normalize(
                                requestedRemaining.coerceIn(BigDecimal.ZERO, remainingCap.coerceAtLeast(BigDecimal.ZERO)),
                            )
                        }
                    // The used amount follows the mode. Total derives it from count minus
                    // remaining, so 10 and 7 give 3. Both keeps the snapshot deduct count clamped
                    // into 0..count. Period, any other mode, and a negative count store null.
                    val nextUsed =
                        if (count.signum() >= 0) {
                            when (nextInventoryMode) {
                                "total" ->
                                    GoodsInventoryQuantity.normalize(
                                        count.subtract(nextRemaining).coerceAtLeast(BigDecimal.ZERO),
                                    )
                                "both" ->
                                    GoodsInventoryQuantity.normalize(
                                        (current?.let { CursorUtil.snapshotDeductCount(it) } ?: BigDecimal.ZERO)
                                            .coerceIn(BigDecimal.ZERO, count),
                                    )
                                else -> null
                            }
                        } else {
                            null
                        }
                    // Warning settings fall back to enabled with percent 20 when neither the
                    // request nor a stored row supplies them.
                    val nextEntity =
                        GoodsInventoryEntity(
                            deptId = deptId,
                            targetType = request.targetType.value,
                            targetId = request.targetId,
                            specId = request.specId,
                            isSpec = request.isSpec,
                            goodsName = request.goodsName ?: current?.goodsName,
                            specName = request.specName ?: current?.specName,
                            count = count,
                            version = WindowCompat.nextGoodsInventoryVersion(current?.version),
                            deductCount = nextUsed,
                            remainToday = nextRemaining,
                            inventoryMode = nextInventoryMode,
                            dailyLimit = nextDailyLimit,
                            warningEnabled = request.warningEnabled ?: current?.warningEnabled ?: true,
                            warningPercent = request.warningPercent ?: current?.warningPercent ?: 20,
                        )
                    // Each new entity is validated alone as a one-item batch; a failure throws and
                    // abandons the whole mutation, because nothing has been written yet.
                    GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(4, listOf(nextEntity.toChangedItem()))
                    nextEntity
                }
            }
        resultRef.element = updatedEntities
        // This check sits after all entities are built and just before the writes are prepared, so
        // the authority state it sees is as late as possible before writing.
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
        // Each write pairs the stored snapshot, or null for a new target, with its replacement
        // entity, in the order of the selected requests.
        val writes =
            (resultRef.element as Iterable<GoodsInventoryEntity>).map { entity ->
                Pair(
                    (entityMapRef.element as Map<String, GoodsInventoryEntity>)[
                        GoodsInventoryManager.entityKey(entity.targetId, entity.specId, entity.targetType),
                    ],
                    entity,
                )
            }
        val changes = com.selvero.xyxpos.core.data.order.EdgeToEdgeBase.prepare(database, rows, token, writes)
        ShopDataScope.requireUnchanged(expectedToken)
        // rows.build() runs after prepare and the final scope check, and the result payload is
        // Unit.
        return PreparedLocalMutation(rows.build(), changes, Unit)
    }
}
