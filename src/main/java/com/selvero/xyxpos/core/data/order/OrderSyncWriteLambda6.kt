/*
 * Writes a synced order bundle into local storage for one shop and order id. Each stored piece is
 * replaced with the bundle's version, or removed when the bundle has none. Held order, flow config
 * and inventory consumption JSON are handled together; tax and additional records are replaced
 * separately.
 */
package com.selvero.xyxpos.core.data.order



internal fun LocalTableOrderRepository.replaceOrderTaxAndAdditionalRecords(
    shopId: Long,
    holdId: Long,
    bundle: OrderSyncBundle,
) {
    // Deleting before inserting makes the bundle's records fully replace the stored ones; the
    // inserted records are not checked against holdId.
    database.orderTaxRecordDao().deleteByOrderId(holdId, shopId)
    database.orderTaxRecordDao().insertAll(bundle.taxRecords)
    database.orderAdditionalRecordDao().deleteByOrderId(holdId, shopId)
    database.orderAdditionalRecordDao().insertAll(bundle.additionalRecords)
}

internal fun LocalTableOrderRepository.commitOrderSyncBundleForShop(
    shopId: Long,
    holdId: Long,
    bundle: OrderSyncBundle,
) {
    val heldOrder = bundle.heldOrder
    if (heldOrder != null) {
        // The held order must belong to this order and shop.
        require(heldOrder.id == holdId && heldOrder.deptId == shopId)
        holdOrderDao.insert(heldOrder)
    } else {
        // A bundle without a held order soft-deletes any local hold.
        holdOrderDao.markDeleted(holdId, shopId, System.currentTimeMillis())
    }
    val flowConfigDao = database.orderFlowConfigDao()
    // The stored flow config is removed even when the bundle brings none.
    flowConfigDao.getById(holdId, shopId)?.let { flowConfigDao.delete(it) }
    bundle.orderFlowConfig?.let { flowConfigDao.insert(it) }
    val inventoryConsumptionJson = bundle.inventoryConsumptionJson
    val inventoryKey = WindowCompat.key(shopId, holdId)
    if (inventoryConsumptionJson == null) {
        database.coreKeyValueDao().deleteByKey(inventoryKey)
    } else {
        // The decoded value is discarded; if decode throws, the stored key is left unchanged.
        WindowCompat.decode(shopId, holdId, inventoryConsumptionJson)
        database.coreKeyValueDao().insertOrReplace(
            com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(
                key = inventoryKey,
                value = inventoryConsumptionJson,
            ),
        )
    }
}
