/*
 * Reconciles one owner's stored inventory locks in one department against a new set of requested
 * lock counts, run synchronously as a Callable. call() reads the owner's stored locks and the
 * summed locks of all other owners. It then walks every target key found in either the stored
 * locks or the positive requests, caps each increase at the stock still free after other owners'
 * locks, and collects entities to update or insert. Both lists are written only after the loop,
 * updates before inserts. The result pairs the conflicts raised by capping with a flag set when a
 * lock count was rewritten or fell to zero.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.concurrent.Callable

/**
 * keepZeroDelta decides whether a lock whose requested count equals its stored count still gets
 * rewritten with a fresh updateTime.
 */
class GoodsInventoryLockSync(
    private val deptId: Long,
    private val ownerId: String,
    private val requests: List<GoodsInventoryLockRequest>,
    private val keepZeroDelta: Boolean
) : Callable<Pair<List<GoodsInventoryLockConflict>, Boolean>> {

    /**
     * A getter, so the database is fetched from CoreDatabaseManager on every use.
     */
    private val db get() = CoreDatabaseManager.getDatabase()

    override fun call(): Pair<List<GoodsInventoryLockConflict>, Boolean> {
        val existingEntities = db.goodsInventoryLockDao().getLockBySourceBlocking(ownerId, deptId)
        // Keyed by cacheKey(targetId, targetType); if several stored rows give the same key,
        // associateBy keeps the last one.
        val existing = existingEntities.associateBy { entity ->
            GoodsInventoryManager.cacheKey(entity.targetId, entity.targetType)
        }
            // Requests with a zero or negative count are dropped, so their targets get a target
            // count of zero below; duplicate keys keep the last request. This key is built as
            // cacheKey(targetType, targetId).
            val requested = requests
                .filter { request -> GoodsInventoryQuantity.isPositive(request.count) }
                .associateBy { request -> GoodsInventoryManager.cacheKey(request.targetType, request.targetId) }
            // Other owners' locks are summed per target and clamped at zero, so a negative total
            // never adds free stock.
            val otherLocked = XLog.sumByInventoryTarget(
                db.goodsInventoryLockDao().getLockedSumExcluding(ownerId, deptId)
            )
                .associate { total ->
                    GoodsInventoryManager.cacheKey(total.targetId, total.targetType) to
                        total.lockedCount.coerceAtLeast(BigDecimal.ZERO)
                }
            val droppedLockConflicts = mutableListOf<GoodsInventoryLockConflict>()
            // One timestamp is shared by every entity written in this call.
            val now = CoreTimeManager.currentUtcDateTime()
            val entitiesToSave = mutableListOf<GoodsInventoryLockEntity>()
            val entitiesToInsert = mutableListOf<GoodsInventoryLockEntity>()
            var hasCountConflict = false

        (existing.keys + requested.keys).toSet().forEach { key ->
                val oldEntity = existing[key]
                val request = requested[key]
                val oldCount = oldEntity?.lockedCount ?: GoodsInventoryQuantity.ZERO
                // A var because capping below may lower it to what is actually lockable.
                var targetCount = request?.count ?: GoodsInventoryQuantity.ZERO
                val delta = targetCount.subtract(oldCount)

                when {
                    delta.signum() != 0 -> {
                        // Only increases are capped; a lowered but still positive request goes
                        // straight to the save step.
                        if (request != null && targetCount > oldCount) {
                            val limitedDelta = targetCount.subtract(oldCount)
                            val limitedRequest = request.copy(count = limitedDelta)
                            val targetType = limitedRequest.targetType.value
                            val otherLockedCount = otherLocked[key] ?: GoodsInventoryQuantity.ZERO
                            val targetId = limitedRequest.targetId
                            val inventory = db.goodsInventoryDao().getByTargetBlocking(targetType, targetId, deptId)
                            // Caps the lock at what is still available after other owners' locks
                            var cap: GoodsInventoryManager.LockCapResult? = null
                            // With no inventory row for the target, no cap is applied and the full
                            // increase is kept.
                            if (inventory != null) {
                                val setCount = inventory.count ?: GoodsInventoryQuantity.UNLIMITED
                                val available = EdgeToEdgeBase.available(
                                    setCount,
                                    inventory.inventoryMode,
                                    inventory.dailyLimit,
                                    inventory.deductCount,
                                    inventory.remainToday
                                )
                                // A negative available count also skips capping, leaving the
                                // increase unlimited.
                                if (available.signum() >= 0) {
                                    val availableIncludingSelf = GoodsInventoryQuantity.normalize(
                                        available.subtract(otherLockedCount).coerceAtLeast(BigDecimal.ZERO)
                                    )
                                    val desiredTotal = GoodsInventoryQuantity.normalize(oldCount.add(limitedRequest.count))
                                    // Example: available 10, other owners' locks 4, own stored 2,
                                    // requested 9 gives availableIncludingSelf 6 and desiredTotal
                                    // 9, so actualDelta is 6 - 2 = 4.
                                    if (desiredTotal > availableIncludingSelf) {
                                        val actualDelta = GoodsInventoryQuantity.normalize(
                                            availableIncludingSelf.subtract(oldCount).coerceAtLeast(BigDecimal.ZERO)
                                        )
                                        CoreLogger.w(
                                            "GoodsInv",
                                            "锁库存冲突 $targetType:$targetId" +
                                                " setCount=$setCount available=$available" +
                                                " selfLocked=$oldCount otherLocked=$otherLockedCount" +
                                                " availableIncludingSelf=$availableIncludingSelf desiredTotal=$desiredTotal" +
                                                " actualLockable=$availableIncludingSelf actualDelta=$actualDelta"
                                        )
                                        val conflict = GoodsInventoryLockConflict(
                                            limitedRequest.targetType,
                                            limitedRequest.targetId,
                                            desiredTotal,
                                            availableIncludingSelf,
                                            otherLockedCount
                                        )
                                        // The capped copy replaces the request's count with
                                        // actualDelta, and the conflict records desired, lockable
                                        // and others' totals.
                                        cap = GoodsInventoryManager.LockCapResult(
                                            limitedRequest.copy(count = actualDelta),
                                            conflict
                                        )
                                    }
                                }
                            }
                            if (cap != null) {
                                droppedLockConflicts.add(cap.lockConflict)
                            }
                            // Continuing the example, targetCount becomes 2 + 4 = 6; without a cap
                            // it becomes old plus the full increase, i.e. the requested count.
                            targetCount = oldCount.add((cap?.request ?: limitedRequest).count)
                        }

                        // Recomputed because capping may have shrunk or erased the original delta.
                        val saveDelta = targetCount.subtract(oldCount)
                        when {
                            // Zero when capping used up the whole increase, e.g. the stock left
                            // after other owners' locks equals the stored count.
                            saveDelta.signum() == 0 -> {
                                if (keepZeroDelta && oldEntity != null && request != null) {
                                    entitiesToInsert.add(
                                        oldEntity.copy(updateTime = now)
                                    )
                                }
                            }

                            // Reached when no positive request exists for the key; the stored
                            // entity is passed to the update list as loaded and the flag is set.
                            !GoodsInventoryQuantity.isPositive(targetCount) -> {
                                if (oldEntity != null) {
                                    entitiesToSave.add(oldEntity)
                                    hasCountConflict = true
                                }
                            }

                            else -> {
                                // The type comes from the request, else from the enum entry
                                // matching the stored raw type; if neither resolves, this key is
                                // skipped entirely.
                                val targetTypeRaw = request?.targetType?.value
                                    ?: GoodsInventoryTargetType.entries.firstOrNull { it.value == oldEntity?.targetType }?.value
                                    ?: return@forEach
                                val targetId = request?.targetId ?: oldEntity?.targetId ?: return@forEach
                                // createTime is kept from the stored lock, so only updateTime
                                // shows the rewrite.
                                entitiesToInsert.add(
                                    GoodsInventoryLockEntity(
                                        deptId = deptId,
                                        ownerId = ownerId,
                                        targetType = targetTypeRaw,
                                        targetId = targetId,
                                        lockedCount = targetCount,
                                        createTime = oldEntity?.createTime ?: now,
                                        updateTime = now
                                    )
                                )

                                // Set for every rewritten count, whether increased, capped or
                                // lowered.
                                hasCountConflict = true
                            }
                        }
                    }

                    // Delta is zero here, so the count is unchanged and only updateTime is
                    // refreshed when keepZeroDelta is set.
                    keepZeroDelta && oldEntity != null && request != null -> {
                        entitiesToInsert.add(
                            oldEntity.copy(updateTime = now)
                        )
                    }
                }
            }

        // Updates run before inserts, and each DAO call is skipped when its list is empty.
        if (entitiesToSave.isNotEmpty()) {
            db.goodsInventoryLockDao().updateMultipleBlocking(entitiesToSave)
        }
        if (entitiesToInsert.isNotEmpty()) {
            db.goodsInventoryLockDao().insertBlocking(entitiesToInsert)
        }
        // Conflicts list only targets whose increase was capped; the boolean covers changed or
        // dropped counts.
        return droppedLockConflicts to hasCountConflict
    }
}
