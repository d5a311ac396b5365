/*
 * Runs one of two actions chosen by classId. One records a distribution metric sample for a
 * business message; the other writes a serving master's number for a key into the core key-value
 * table inside an already open transaction. Both constructors map their arguments into the same
 * first, second and third slots plus number and key, and invoke casts them back by classId.
 */
package com.selvero.xyxpos.sync.message

import androidx.core.view.WindowCompat
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics

/**
 * classId 0 records distribution metrics for a message,
 * classId 1 stores the serving master's value for a key in the shop's key-value table.
 */
class BusinessMessageManagerLambda18 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val number: Int,
    private val key: Long
) : Function0<Unit> {

    /**
     * Sets classId 1: repository, token and serving master fill the first, second and third slots.
     */
    constructor(
        repository: LocalTableOrderRepository,
        token: ShopDataScopeToken,
        key: Long,
        number: Int,
        master: GoodsInventoryWriteAuthority.ServingMaster
    ) : this(1, repository, token, master, number, key)

    /**
     * Sets classId 0: the message and both lists fill the slots, and only the sizes of the lists
     * are used.
     */
    constructor(
        message: BusinessMessage,
        list: List<*>,
        list1: ArrayList<*>,
        number: Int,
        key: Long
    ) : this(0, message, list, list1, number, key)

    override fun invoke() {
        when (classId) {
            0 -> {
                val message = first as BusinessMessage
                val list = second as List<*>
                val list1 = third as ArrayList<*>
                // The sample takes both list sizes, number widened to Long, key and a constant 1.
                SyncDistributionMetrics.record(
                    message.toDistributionMetricDescriptor(),
                    SyncDistributionMetricSample(
                        list.size,
                        list1.size,
                        number.toLong(),
                        key,
                        1
                    )
                )
            }
            else -> {
                val repository = first as LocalTableOrderRepository
                val token = second as ShopDataScopeToken
                val master = third as GoodsInventoryWriteAuthority.ServingMaster
                val roomDb = repository.database
                val shopId = token.shopId
                // This must run inside an existing transaction on the repository's database.
                // Otherwise check throws IllegalStateException before anything is written.
                check(roomDb.inTransaction())
                ShopDataScope.requirePublishedBinding(token)
                // The master must belong to the token's shop, key must be positive and number must
                // not be negative. Otherwise require throws IllegalArgumentException and nothing
                // is stored.
                require(master.shopId == shopId && key > 0L && number >= 0)
                // Id 0L is passed. The key is the shop prefix plus the key, and the value is the
                // master's prefix followed by number and a closing brace, so number 5 gives a
                // value ending in 5}.
                roomDb.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        0L,
                        WindowCompat.prefix(shopId) + key,
                        WindowCompat.valuePrefix(master) + number + "}"
                    )
                )
            }
        }
    }
}
