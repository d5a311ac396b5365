/*
 * Accepts an order process row when it is in the dept, has a positive id that is not excluded, and
 * has at least one link, with any link present being positive. It must also tie to the order in
 * one of three ways: by order id, by its id being in includedIds, or by lacking an order id but
 * sharing the bundle order's desk record id.
 */
package com.selvero.xyxpos.core.data.order

internal class ProcessCompletenessPredicate(
    private val excludedIds: Set<Long>,
    private val deptId: Long,
    private val orderId: Long,
    private val includedIds: HashSet<Long>,
    private val bundle: OrderSyncBundle,
) : (OrderProcessEntity) -> Boolean {
    override fun invoke(process: OrderProcessEntity): Boolean {
        val processOrderId = process.orderId
        val processRecordId = process.recordId
        val id = process.id
        return id > 0L &&
            id !in excludedIds &&
            process.deptId == deptId &&
            (processOrderId != null || processRecordId != null) &&
            (processOrderId == null || processOrderId > 0L) &&
            (processRecordId == null || processRecordId > 0L) &&
            (
                processOrderId == orderId ||
                    id in includedIds ||
                    (processOrderId == null && processRecordId == bundle.order.deskRecordId)
                )
    }
}
