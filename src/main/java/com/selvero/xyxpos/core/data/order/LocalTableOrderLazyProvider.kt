/*
 * Maps an integer index to a DAO from the repository's database, or to the cached device serial
 * number. Nothing is fetched until invoke runs, and each call resolves the value again.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

/** Lazily resolves one of the repository's DAOs, or the cached device serial number, by index. */
internal class LocalTableOrderLazyProvider(
    private val repository: LocalTableOrderRepository,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        // Any index outside 0 to 13, negatives included, falls through to orderPackageItemDao.
        return when (classId) {
            0 -> repository.database.orderPaymentDao()
            1 -> repository.database.orderPaymentTransactionDao()
            2 -> repository.database.orderProcessDao()
            3 -> repository.database.goodsInventoryDao()
            4 -> repository.database.holdOrderDao()
            // Index 5 is the only one that does not read from repository.database.
            5 -> DeviceIdentifierUtils.cachedDeviceSn()
            6 -> repository.database.deskAreaDao()
            7 -> repository.database.deskInfoDao()
            8 -> repository.database.deskRecordDao()
            9 -> repository.database.goodsInfoDao()
            10 -> repository.database.orderInfoDao()
            11 -> repository.database.orderInfoDetailDao()
            12 -> repository.database.orderApprovalContinuationDao()
            13 -> repository.database.orderGoodsItemDao()
            else -> repository.database.orderPackageItemDao()
        }
    }
}
