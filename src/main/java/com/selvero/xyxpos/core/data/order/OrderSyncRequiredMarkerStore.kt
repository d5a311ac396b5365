/*
 * Lists the sync-required markers stored for one shop, read from key-value rows whose key carries
 * the shop and order ids and whose value is a revision. The scan checks the shop binding through
 * the caller's callback and ShopDataScope both before and after reading, parses each row, and
 * splits the rows into valid markers and corruptions. Valid markers come back ordered by revision
 * then order id, and corruptions by key. The class cannot be instantiated, so all use goes through
 * the companion.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

abstract class OrderSyncRequiredMarkerStore private constructor() {
    companion object {
        @JvmField
        val suppressionDepth = ThreadLocal<Int>()

        /**
         * Builds the key layout that scan queries by prefix and that parseOrderSyncRequiredMarker
         * splits back into ids.
         */
        internal fun markerKey(shopId: Long, orderId: Long): String =
            "order_sync_required:$shopId:$orderId"

        fun scan(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
            verifyBinding: () -> Unit,
        ): OrderSyncRequiredMarkerScan {
            verifyBinding()
            ShopDataScope.requirePublishedBinding(token)
            val shopId = token.shopId
            val markers = mutableListOf<OrderSyncRequiredMarker>()
            val corruptions = mutableListOf<OrderSyncRequiredMarkerCorruption>()

            database.coreKeyValueDao()
                .getByKeyPrefix("order_sync_required:$shopId:")
                .forEach { entity ->
                    val key = entity.key
                    val marker = parseOrderSyncRequiredMarker(key, entity.value)
                    if (marker != null && marker.shopId == shopId) {
                        markers += marker
                    } else {
                        corruptions +=
                            OrderSyncRequiredMarkerCorruption(
                                orderId = key.substringAfterLast(':', key).toLongOrNull()
                                    ?.takeIf { it > 0L },
                                key = key,
                                rawValue = entity.value,
                            )
                    }
                }

            verifyBinding()
            ShopDataScope.requirePublishedBinding(token)
            return OrderSyncRequiredMarkerScan(
                markers = markers
                    .sortedWith(compareBy({ it.revision }, { it.orderId })),
                corruptions = corruptions
                    .sortedWith(compareBy { it.key }),
            )
        }

        private fun parseOrderSyncRequiredMarker(
            key: String,
            value: String,
        ): OrderSyncRequiredMarker? {
            if (!key.startsWith("order_sync_required:")) return null
            val identity = key.removePrefix("order_sync_required:")
                .split(':')
            if (identity.size != 2) return null
            val shopId = identity[0].toLongOrNull()?.takeIf { it > 0L }
                ?: return null
            val orderId = identity[1].toLongOrNull()?.takeIf { it > 0L }
                ?: return null
            // A value of '3' yields revision 3, while '-1' or non-numeric text makes the row a
            // corruption.
            val revision = value.toIntOrNull()?.takeIf { it >= 0 } ?: return null
            return OrderSyncRequiredMarker(
                revision,
                orderId,
                shopId,
            )
        }
    }
}
