/*
 * Implements the (value, previous) function type, so an instance can be passed wherever such a
 * lambda is expected. Each call casts both arguments to the entity type fixed by kind and hands
 * them to KdsStateStore or, for payments, to rows.put directly.
 */
package com.selvero.xyxpos.core.data.order

/**
 * Puts a row and its previous state into [rows]; [kind] selects the entity type of the row.
 */
class PreparedRowPutLambda(
    private val rows: PreparedMutationRows,
    private val kind: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(value: Any?, previous: Any?) {
        // Kinds come in pairs that map to the same entity type. Any other kind, including 2, is
        // treated as an additional record, and an argument of the wrong type makes its cast throw
        // ClassCastException.
        when (kind) {
            // Payments are stored under order_payment. Previous fields are built only when a
            // previous row exists; otherwise null is passed.
            0 -> {
                val payment = value as OrderPaymentEntity
                val previousPayment = previous as OrderPaymentEntity?
                rows.put(
                    "order_payment",
                    with(KdsStateStore) { payment.fields() },
                    if (previousPayment != null) with(KdsStateStore) { previousPayment.fields() } else null,
                )
            }
            1, 9 -> KdsStateStore.put(rows, value as OrderTaxRecordEntity, previous as OrderTaxRecordEntity?)
            3, 6 -> KdsStateStore.put(rows, value as OrderInfoDetailEntity, previous as OrderInfoDetailEntity?)
            4, 7 -> KdsStateStore.put(rows, value as OrderGoodsItemEntity, previous as OrderGoodsItemEntity?)
            5, 8 -> KdsStateStore.put(rows, value as OrderPackageItemEntity, previous as OrderPackageItemEntity?)
            else -> KdsStateStore.put(rows, value as OrderAdditionalRecordEntity, previous as OrderAdditionalRecordEntity?)
        }
    }
}
