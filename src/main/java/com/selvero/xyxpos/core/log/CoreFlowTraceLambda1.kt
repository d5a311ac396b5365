/*
 * Saves one shop's order-flow settings together with a versioned snapshot, and only id 14 does
 * work; any other id returns Unit. It reads the current settings, applies the optional transform,
 * checks the delay and works out the sequence from the stored version record. It then writes the
 * settings, the version and a publication record. The casts expect p0 to p4 to hold the database,
 * scope, transform, term and source SN, in that order.
 */
package com.selvero.xyxpos.core.log

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import org.json.JSONObject

/**
 * A no-argument function whose body is selected by [id]; [p0] to [p4] hold the captured values.
 * Kind constructed: 14 (SettingActivity's table-clear settings write). The other kinds the first
 * commit merged here stand in CoreFlowTraceLambda1SpareBranches (pending/).
 */
class CoreFlowTraceLambda1(
    val p0: Any?,
    val p1: Any?,
    val p2: Any?,
    val p3: Any?,
    val p4: Any?,
    val id: Int,
) : Function0<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (id) {
        14 -> {
            val database = p0 as CoreRoomDatabase
            val shopScope = p1 as ShopDataScopeToken
            val transform = p2 as ((ShopOrderFlowSettings) -> ShopOrderFlowSettings?)?
            val currentTerm = p3 as String
            val sourceSn = p4 as String
            val current = ShopOrderFlowSettingsStore.read(database, shopScope)
            // A missing transform, or a transform that returns null, keeps the current settings.
            val next = transform?.invoke(current) ?: current
            // The delay must be between 0 and 99999 minutes, otherwise IllegalArgumentException is
            // thrown.
            require(next.autoTableClearDelayMinutes in 0 until 100000)
            val dao = database.coreKeyValueDao()
            val versionKey = ShopOrderFlowSettingsStore.versionKey(shopScope.shopId)
            val currentSnapshot = dao.getByKey(versionKey)?.value?.let(::JSONObject)
            // The count starts again from 0 when there is no record or its term differs. For
            // example, stored term "a" with sequence 4 and changed settings under term "a" gives
            // 5, while under term "b" it gives 1.
            val previousSequence = currentSnapshot
                ?.takeIf { it.getString("term") == currentTerm }
                ?.getLong("sequence")
                ?: 0L
            // Rejects a negative stored sequence and stops the increment from overflowing.
            check(previousSequence >= 0L && (next == current || previousSequence < Long.MAX_VALUE))
            val sequence = previousSequence + if (next == current) 0L else 1L
            val snapshot = ShopTableClearSettingsSnapshot(
                shopScope.shopId,
                sourceSn,
                next,
                currentTerm,
                sequence
            )
            // Settings and the publication record are written only when a transform is present,
            // but the version is always rewritten.
            if (transform != null) {
                ShopOrderFlowSettingsStore.putSettings(database, shopScope, next)
            }
            ShopOrderFlowSettingsStore.putVersion(database, snapshot)
            if (transform != null) {
                val key = "shop_order_flow_publication:" + shopScope.shopId
                dao.insertOrReplace(
                    CoreKeyValueEntity(
                        key = key,
                        value = JSONObject()
                            .put("shopId", shopScope.shopId)
                            .put("sourceSn", sourceSn)
                            .put("settings", JSONObject(ShopOrderFlowSettingsStore.encode(next)))
                            .put("term", currentTerm)
                            .put("sequence", sequence)
                            .toString()
                    )
                )
            }
            // The shared serial goes up on every call, even when the settings did not change.
            snapshot to ShopOrderFlowSettingsStore.publicationSerial.incrementAndGet()
        }
        else -> Unit
    }
}
