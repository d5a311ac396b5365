/*
 * Loads a shop's orders (mode 0) or desk records (any other mode) by id and returns them as a map
 * keyed by the Long id. Entities whose id is null are skipped.
 */
package com.selvero.xyxpos.core.data.order

class LocalTableOrderRepositoryExternalSyntheticLambda82(
    val repository: LocalTableOrderRepository,
    val ids: List<Long>,
    val shopId: Long,
    val mode: Int
) : () -> Any {

    override fun invoke(): Any {
        return when (mode) {
            // The ids given are only passed to the DAO; the map holds just the entities it
            // returned with a non-null id.
            0 -> repository.orderInfoDao.getByIdsForShop(shopId, ids)
                .mapNotNull { entity -> entity.id?.let { id -> id.toLong() to entity } }
                .toMap()
            else -> repository.deskRecordDao.getByIds(shopId, ids)
                .mapNotNull { entity -> entity.id?.let { id -> id.toLong() to entity } }
                .toMap()
        }
    }
}
