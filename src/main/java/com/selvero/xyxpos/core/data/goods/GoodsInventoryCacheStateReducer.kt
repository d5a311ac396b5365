package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager.GoodsInventoryCacheState
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

/**
 * The publish step of [GoodsInventoryManager]'s cache, done under its cacheLock as the compiled
 * publish dispatch (`OrderSyncTaskServiceLambda131`, kind 1) does it: a request older than the
 * published one never replaces the cache, and the revision moves on with each publication.
 */
internal object GoodsInventoryCacheStateReducer {

    /**
     * Publishes a full rebuild read under [expectedGeneration]; a refresh that started later has
     * taken a newer number and wins, so this one returns null without publishing.
     */
    fun publishSnapshot(
        lock: Any,
        current: () -> GoodsInventoryCacheState,
        publish: (GoodsInventoryCacheState) -> Unit,
        expectedToken: ShopDataScopeToken,
        sourceDatabase: CoreRoomDatabase,
        entities: List<GoodsInventoryEntity>,
        expectedGeneration: Long,
        currentGeneration: () -> Long,
        lockedTotals: Map<String, BigDecimal>,
        entitySnapshot: (GoodsInventoryEntity, Map<String, BigDecimal>) -> GoodsInventorySnapshot?,
        keyFor: (GoodsInventorySnapshot) -> String,
    ): GoodsInventoryCacheState? = synchronized(lock) {
        val state = current()
        if (expectedGeneration != currentGeneration() || expectedGeneration < state.request) {
            return@synchronized null
        }
        val next = GoodsInventoryCacheState(
            shopId = expectedToken.shopId,
            revision = state.revision + 1L,
            snapshots = entities.mapNotNull { entitySnapshot(it, lockedTotals) }.associateByTo(LinkedHashMap(), keyFor),
            entitiesByKey = entities.associateByTo(LinkedHashMap()) {
                GoodsInventoryManager.entityKey(it.targetId, it.specId, it.targetType)
            },
            targetEntitiesByKey = entities.associateByTo(LinkedHashMap()) {
                GoodsInventoryManager.cacheKey(it.targetId, it.targetType)
            },
            sourceToken = expectedToken,
            sourceDatabase = sourceDatabase,
            request = expectedGeneration,
        )
        publish(next)
        next
    }

    /**
     * Replaces only the snapshots of [anchor] with ones recomputed from new lock occupancy. Refused
     * (false) when another state was published since [anchor] was read, or by a newer request.
     */
    fun publishLockSnapshots(
        lock: Any,
        current: () -> GoodsInventoryCacheState,
        publish: (GoodsInventoryCacheState) -> Unit,
        anchor: GoodsInventoryCacheState,
        snapshots: Map<String, GoodsInventorySnapshot>,
        request: Long,
    ): Boolean = synchronized(lock) {
        val state = current()
        if (state !== anchor || request < state.request) return@synchronized false
        publish(anchor.copy(revision = anchor.revision + 1L, snapshots = snapshots, request = request))
        true
    }
}
