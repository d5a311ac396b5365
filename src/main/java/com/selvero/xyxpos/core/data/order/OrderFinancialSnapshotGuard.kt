/*
 * Rejects an incoming order snapshot that would move local financial state backwards, throwing
 * IllegalArgumentException from require at the first violation. requireNoRegression checks in a
 * fixed order: first the lifecycle transition against a per-status allow-list, then each local
 * payment, then each local transaction, matched by id to the incoming lists. Matching starts from
 * local rows, so incoming rows with no local counterpart are only checked for duplicate ids.
 * Statuses are compared through rank functions, so a row may stay equal or move forward but never
 * back.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentTransactionState

internal object OrderFinancialSnapshotGuard {
    /**
     * Local payments in these statuses must carry an id and must reappear in the snapshot.
     */
    private val TERMINAL_PAY_STATUSES = setOf(PayStatus.PAID, PayStatus.REFUND, PayStatus.CANCEL)
    private val TERMINAL_TRANSACTION_STATES = setOf(
        PaymentTransactionState.PAY,
        PaymentTransactionState.REFUND
    )

    fun requireNoRegression(
        localStatus: OrderLifecycleStatus,
        incomingStatus: OrderLifecycleStatus,
        localPayments: List<OrderPaymentSyncFact>,
        incomingPayments: List<OrderPaymentSyncFact>,
        localTransactions: List<OrderPaymentTransactionSyncFact>,
        incomingTransactions: List<OrderPaymentTransactionSyncFact>
    ) {
        // Every local status allows itself, and VOID is reachable from all of them, while local
        // VOID accepts only VOID.
        val allowedStatuses = when (localStatus) {
            OrderLifecycleStatus.INIT -> setOf(
                OrderLifecycleStatus.INIT,
                OrderLifecycleStatus.PAY,
                OrderLifecycleStatus.SETTLE,
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            )
            OrderLifecycleStatus.PAY -> {
                // Merges both lists by id, with incoming entries replacing local ones that share
                // an id, so the PAID check below sees the snapshot's view; rows with a null id
                // collapse into one entry.
                val supportedPayments = (localPayments + incomingPayments).associateByTo(linkedMapOf()) { it.id }.values
                setOf(
                    OrderLifecycleStatus.PAY,
                    OrderLifecycleStatus.SETTLE,
                    OrderLifecycleStatus.RETURN,
                    OrderLifecycleStatus.CANCEL,
                    OrderLifecycleStatus.REFUSE,
                    OrderLifecycleStatus.VOID
                ) + if (
                    supportedPayments.any { PayStatus.fromValue(it.status) == PayStatus.PAID }
                ) {
                    // PAY may fall back to INIT only when no merged payment is PAID; for example,
                    // one PAID payment with id 5 removes INIT from the allowed set.
                    emptySet<OrderLifecycleStatus>()
                } else {
                    setOf(OrderLifecycleStatus.INIT)
                }
            }
            OrderLifecycleStatus.SETTLE -> setOf(OrderLifecycleStatus.SETTLE, OrderLifecycleStatus.RETURN, OrderLifecycleStatus.VOID)
            OrderLifecycleStatus.REFUSE -> setOf(OrderLifecycleStatus.REFUSE, OrderLifecycleStatus.VOID)
            OrderLifecycleStatus.CANCEL -> setOf(OrderLifecycleStatus.CANCEL, OrderLifecycleStatus.VOID)
            OrderLifecycleStatus.RETURN -> setOf(OrderLifecycleStatus.RETURN, OrderLifecycleStatus.VOID)
            OrderLifecycleStatus.VOID -> setOf(OrderLifecycleStatus.VOID)
        }
        require(incomingStatus in allowedStatuses) {
            "订单快照不能回退账务生命周期 local=${localStatus.storageValue}, incoming=${incomingStatus.storageValue}"
        }

        // Runs before the map is built because toMap keeps only the last entry per key and would
        // silently drop a duplicate incoming payment.
        requireUniqueIds("paymentId", incomingPayments.mapNotNull { it.id })
        val incomingPaymentsById = incomingPayments.mapNotNull { payment -> payment.id?.let { it to payment } }.toMap()
        localPayments.forEach { payment ->
            val paymentId = payment.id
            val localStatus = PayStatus.fromValue(payment.status)
            // A local payment without an id cannot be matched, so it is tolerated only while its
            // status is not terminal.
            if (paymentId == null) {
                require(localStatus !in TERMINAL_PAY_STATUSES) {
                    "本机终态支付缺少稳定 paymentId，拒绝快照覆盖"
                }
                return@forEach
            }
            val incoming = incomingPaymentsById[paymentId]
            // A terminal local payment that is absent from the snapshot would be lost, so only
            // non-terminal payments may be missing.
            require(incoming != null || localStatus !in TERMINAL_PAY_STATUSES) {
                "订单快照缺少本机终态支付 paymentId=$paymentId"
            }
            if (incoming == null) return@forEach
            val incomingStatus = incoming.status
            // The same payment id must still point at the same order and shop.
            require(
                incoming.orderId == payment.orderId && incoming.shopId == payment.shopId
            ) { "支付身份绑定冲突 paymentId=$paymentId" }
            // Example: local rank 1 against incoming rank 0 fails, while equal ranks pass; a
            // status that fromValue cannot resolve ranks -1 and only passes against another
            // unresolved one.
            require(
                payStatusRank(PayStatus.fromValue(incomingStatus)) >= payStatusRank(localStatus)
            ) {
                "订单快照不能回退支付状态 paymentId=$paymentId, local=${payment.status}, incoming=$incomingStatus"
            }
        }

        // Transactions go through the same checks as payments, keyed by row id, plus an extra
        // payStatus comparison.
        requireUniqueIds("transactionRowId", incomingTransactions.mapNotNull { it.id })
        val incomingTransactionsById = incomingTransactions
            .mapNotNull { transaction -> transaction.id?.let { it to transaction } }
            .toMap()
        localTransactions.forEach { transaction ->
            val transactionId = transaction.id
            val localState = PaymentTransactionState.fromValue(transaction.status)
            if (transactionId == null) {
                require(localState !in TERMINAL_TRANSACTION_STATES) {
                    "本机终态支付流水缺少稳定 transaction row id，拒绝快照覆盖"
                }
                return@forEach
            }
            val incoming = incomingTransactionsById[transactionId]
            require(incoming != null || localState !in TERMINAL_TRANSACTION_STATES) {
                "订单快照缺少本机终态支付流水 transactionRowId=$transactionId"
            }
            val incomingTransaction = incoming ?: return@forEach
            // A transaction row id must keep its payment and shop binding.
            require(
                incomingTransaction.paymentId == transaction.paymentId &&
                    incomingTransaction.shopId == transaction.shopId
            ) { "支付流水身份绑定冲突 transactionRowId=$transactionId" }
            require(
                transactionStateRank(PaymentTransactionState.fromValue(incomingTransaction.status)) >=
                    transactionStateRank(localState)
            ) {
                "订单快照不能回退支付流水状态 transactionRowId=$transactionId, " +
                    "local=${transaction.status}, incoming=${incomingTransaction.status}"
            }
            // The transaction's own payStatus must also not regress, measured on the payment rank
            // scale.
            require(
                payStatusRank(PayStatus.fromValue(incomingTransaction.payStatus)) >=
                    payStatusRank(PayStatus.fromValue(transaction.payStatus))
            ) {
                "订单快照不能回退流水支付状态 transactionRowId=$transactionId, " +
                    "local=${transaction.payStatus}, incoming=${incomingTransaction.payStatus}"
            }
        }
    }

    private fun requireUniqueIds(field: String, ids: List<Long>) {
        // Example: ids [3, 3, 7] give size 3 against 2 distinct values, so the snapshot is
        // rejected; null ids were filtered out by the callers and are never counted.
        require(ids.size == ids.distinct().size) { "订单快照包含重复金融身份 field=$field" }
    }

    // Ranks follow the enum's declaration order; the last two pay statuses share the top rank.
    private fun payStatusRank(status: PayStatus?): Int = when (status?.ordinal) {
        // An unresolved status ranks below every known status.
        null -> -1
        0 -> 0
        1 -> 1
        2, 3 -> 2
        else -> throw NoWhenBranchMatchedException()
    }

    // Ranks follow the enum's declaration order.
    private fun transactionStateRank(status: PaymentTransactionState?): Int = when (status?.ordinal) {
        // An unresolved transaction state ranks below every known state.
        null -> -1
        0 -> 0
        1 -> 1
        2 -> 2
        3 -> 3
        else -> throw NoWhenBranchMatchedException()
    }
}
