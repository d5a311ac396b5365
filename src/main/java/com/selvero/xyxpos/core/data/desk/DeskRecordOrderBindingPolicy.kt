/*
 * Combines an incoming desk record with the stored record it replaces before saving. First it
 * fills a missing diner number, then keeps the stored audit times and creator. Closed EMPTY
 * records and records waiting for cleaning stay that way. Inactive records pass through as they
 * are. For active records it settles the order id and the order and desk flow statuses from both
 * sides.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import java.util.Locale

object DeskRecordOrderBindingPolicy {
    val ACTIVE_ORDER_STATUSES = setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY)

    /**
     * Merges an incoming desk record with the stored record of the same id, desk and department,
     * filling in diner number, audit fields and the order/desk flow statuses.
     */
    fun normalizeIncoming(
        entity: DeskRecordEntity,
        previous: DeskRecordEntity?
    ): DeskRecordEntity {
        val deskId = entity.deskId
        val incomingDinerNumber = entity.dinerNumber
        // The stored record is used only when its id is non-null and its id, desk and department
        // all equal the incoming ones.
        val deskScopedPrevious = previous
            ?.takeIf {
                it.id != null && it.id == entity.id && it.deskId == deskId && it.deptId == entity.deptId
            }
        val previousDeskDinerNumber = deskScopedPrevious
            ?.dinerNumber
            ?.takeIf { it > 0 }
        // Example: incoming 0 with stored 4 gives 4. Incoming null, no stored value and an active
        // record with a desk gives 1. Otherwise the incoming value, even 0 or null, stays.
        val fallbackDinerNumber = incomingDinerNumber
            ?.takeIf { it > 0 }
            ?: previousDeskDinerNumber
            ?: if (deskId != null && entity.isRuntimeActive()) {
                1
            } else {
                incomingDinerNumber
            }
        // A copy is made only when the diner number changed.
        val normalizedEntity = if (fallbackDinerNumber == incomingDinerNumber) {
            entity
        } else {
            entity.copy(dinerNumber = fallbackDinerNumber)
        }

        val sameIdMatch = previous?.takeIf {
            it.id != null && it.id == normalizedEntity.id &&
                it.deskId == normalizedEntity.deskId && it.deptId == normalizedEntity.deptId
        }
        // Stored non-blank creator, create time and close time win over the incoming ones.
        val entityForAudit = if (sameIdMatch == null) {
            normalizedEntity
        } else {
            normalizedEntity.copy(
                createBy = sameIdMatch.createBy?.takeIf { it.isNotBlank() }
                    ?: normalizedEntity.createBy?.takeIf { it.isNotBlank() },
                createTime = sameIdMatch.createTime?.takeIf { it.isNotBlank() }
                    ?: normalizedEntity.createTime,
                closeTime = sameIdMatch.closeTime?.takeIf { it.isNotBlank() }
                    ?: normalizedEntity.closeTime
            )
        }

        val incomingDeskFlowStatus = normalizedEntity.deskFlowStatus

        // A stored EMPTY record with a close time cannot be reopened by an incoming update. It
        // keeps its order and is forced to status false.
        if (sameIdMatch?.deskFlowStatus == "EMPTY" &&
            !sameIdMatch.closeTime.isNullOrBlank()
        ) {
            return entityForAudit.copy(
                orderId = sameIdMatch.orderId,
                status = false,
                orderFlowStatus = sameIdMatch.orderFlowStatus,
                deskFlowStatus = "EMPTY"
            )
        }

        // TO_BE_CLEANED sticks unless the update sets status false or moves the desk to EMPTY.
        if (sameIdMatch?.deskFlowStatus == "TO_BE_CLEANED" &&
            normalizedEntity.status != false &&
            incomingDeskFlowStatus != "EMPTY"
        ) {
            return entityForAudit.copy(
                orderId = sameIdMatch.orderId,
                orderFlowStatus = sameIdMatch.orderFlowStatus,
                deskFlowStatus = "TO_BE_CLEANED"
            )
        }

        val activeMatch = sameIdMatch?.takeIf { it.isRuntimeActive() }

        // Deleted or non-active records skip order resolution.
        if (!entityForAudit.isRuntimeActive()) return entityForAudit

        val incomingValidOrderId = entityForAudit.orderId.validOrderId()
        val previousValidOrderId = activeMatch?.orderId.validOrderId()
        val resolvedOrderId = incomingValidOrderId ?: previousValidOrderId
        // Example: incoming order 0 against stored order 42 means the incoming order flow status
        // is ignored and 42 is kept.
        val cannotMergeOrderIds = incomingValidOrderId == null && previousValidOrderId != null
        val canMergeOrderIds = activeMatch != null &&
            (incomingValidOrderId == null || incomingValidOrderId == previousValidOrderId)
        val orderFlowStatus = entityForAudit.orderFlowStatus
            ?.takeIf(String::isNotBlank)
            ?.takeUnless { cannotMergeOrderIds }
            ?: activeMatch?.orderFlowStatus
                ?.takeIf(String::isNotBlank)
                ?.takeIf { canMergeOrderIds }
                ?: resolvedOrderId?.let { "INIT" }
        // When an order is bound, an incoming USING is dropped. The stored desk status is used if
        // mergeable, else DINING. An unrecognised value throws IllegalArgumentException.
        val deskFlowStatus = entityForAudit.deskFlowStatus
            ?.takeIf(String::isNotBlank)
            ?.takeUnless { value ->
                // A desk bound to an order is no longer merely in use
                if (resolvedOrderId == null) return@takeUnless false
                val normalizedValue = value.trim().uppercase(Locale.ROOT)
                val lifecycleStatus = DeskLifecycleStatus.entries
                    .firstOrNull { it.storageValue == normalizedValue }
                    ?: throw IllegalArgumentException(
                        "\u672a\u77e5\u684c\u53f0\u4e1a\u52a1\u72b6\u6001 value=$value"
                    )
                lifecycleStatus == DeskLifecycleStatus.USING
            }
            ?: activeMatch?.deskFlowStatus
                ?.takeIf(String::isNotBlank)
                ?.takeIf { canMergeOrderIds }
                ?: if (resolvedOrderId != null) {
                    "DINING"
                } else {
                    "USING"
                }

        // If neither side has a valid id, the raw incoming order id, such as 0, is kept.
        return entityForAudit.copy(
            orderId = resolvedOrderId ?: entityForAudit.orderId,
            orderFlowStatus = orderFlowStatus,
            deskFlowStatus = deskFlowStatus
        )
    }

    /**
     * Null, zero and negative ids all count as no order.
     */
    fun Long?.validOrderId(): Long? = this?.takeIf { it > 0L }

}
