/*
 * Models one KDS state for a root order item: order identity, a version triple (version, sourceSn,
 * eventId), per-item process rows, an optional transition and an optional notice. compareVersion
 * orders competing snapshots, and sameFact detects duplicates that differ only in routing.
 * routedTo moves a snapshot to another order. encodeState strips the notice, validates through
 * requireValid and serialises to JSON, so invalid state throws IllegalArgumentException instead of
 * being encoded.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.kds.KdsNotice
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

data class KdsStateSnapshot(
    val shopId: Long,
    val orderId: Long,
    val rootItemId: Long,
    val packageItem: Boolean,
    val version: Long,
    val sourceSn: String,
    val eventId: String,
    val rows: List<KdsStateRow>,
    val transition: KdsStateTransition?,
    val notice: KdsNotice?,
) {
    /** Same state apart from orderId and notice; row quantities are compared by value. */
    fun sameFact(other: KdsStateSnapshot): Boolean {
        // Blanking orderId, notice and rows makes data-class equality cover only the remaining
        // header fields and the transition.
        val a = copy(orderId = 0L, notice = null, rows = emptyList())
        val b = other.copy(orderId = 0L, notice = null, rows = emptyList())
        // Rows are paired by position, so the same rows in a different order are not the same
        // fact; quantities 1.0 and 1.00 match through compareTo, which plain equals would reject
        // because of scale.
        return a == b && rows.size == other.rows.size && rows.zip(other.rows).all { (left, right) ->
            left.copy(quantity = BigDecimal.ZERO) == right.copy(quantity = BigDecimal.ZERO) &&
                left.quantity.compareTo(right.quantity) == 0
        }
    }

    /**
     * The notice's orderId is rewritten too, keeping requireValid's notice check true after
     * rerouting.
     */
    fun routedTo(orderId: Long): KdsStateSnapshot = copy(
        orderId = orderId,
        notice = notice?.copy(orderId = orderId),
    )

    /**
     * Ordering is lexicographic: version 5 beats 4 regardless of the rest; on equal versions
     * sourceSn and then eventId decide by string comparison.
     */
    fun compareVersion(other: KdsStateSnapshot): Int {
        compareValues(version, other.version).takeIf { it != 0 }?.let { return it }
        compareValues(sourceSn, other.sourceSn).takeIf { it != 0 }?.let { return it }
        return compareValues(eventId, other.eventId)
    }

    /**
     * Validation runs on the notice-free copy, so the notice rules are not checked here.
     */
    fun encodeState(): String = copy(notice = null).also(KdsStateSnapshot::requireValid).let { value ->
        JSONObject()
            .put("shopId", value.shopId)
            .put("orderId", value.orderId)
            .put("rootItemId", value.rootItemId)
            .put("packageItem", value.packageItem)
            .put("version", value.version)
            .put("sourceSn", value.sourceSn)
            .put("eventId", value.eventId)
            .put(
                "rows",
                JSONArray().apply {
                    // toPlainString keeps quantities exact and avoids exponent notation.
                    value.rows.forEach { row ->
                        put(
                            JSONObject()
                                .put("itemId", row.itemId)
                                .put("quantity", row.quantity.toPlainString())
                                .put("process", row.process)
                                .put("changedAt", row.changedAt)
                                .put("completedEventId", row.completedEventId)
                                .put("pickupReadyAt", row.pickupReadyAt)
                                .put("operatorName", row.operatorName ?: JSONObject.NULL),
                        )
                    }
                },
            )
            .put(
                "transition",
                value.transition?.let {
                    // Processes are written by storageValue, the same strings requireValid accepts
                    // for rows.
                    JSONObject()
                        .put("itemId", it.itemId)
                        .put("fromProcess", it.fromProcess.storageValue)
                        .put("toProcess", it.toProcess.storageValue)
                        .put("rollback", it.rollback)
                },
            )
            .put("notice", value.notice?.let { JSONObject(it.encode()) })
            .toString()
    }

    fun requireValid() {
        // Every identifier and the version must be positive.
        require(shopId > 0 && orderId > 0 && rootItemId > 0 && version > 0)
        require(sourceSn.isNotBlank() && eventId.isNotBlank() && rows.isNotEmpty())
        // Item ids must be unique within one snapshot.
        require(rows.distinctBy(KdsStateRow::itemId).size == rows.size)
        rows.forEach { row ->
            require(row.itemId > 0 && row.quantity.signum() > 0 && row.changedAt.isNotBlank())
            val process = row.process
            require(process in OrderGoodsKdsProcess.entries.map(OrderGoodsKdsProcess::storageValue))
            // A completedEventId may only appear on rows in wait_pass or completed.
            require(row.completedEventId.isBlank() || process in setOf("wait_pass", "completed"))
            // Package items must carry whole quantities; throws ArithmeticException otherwise.
            if (packageItem) row.quantity.intValueExact()
        }
        transition?.let {
            require(it.fromProcess != it.toProcess)
            require(rows.any { row -> row.itemId == it.itemId && row.process == it.toProcess.storageValue })
            // rollback must be true exactly when the target process comes earlier in enum order,
            // for example moving from ordinal 3 to ordinal 1.
            require(it.rollback == (it.toProcess.ordinal < it.fromProcess.ordinal))
        }
        notice?.let {
            // A notice must belong to this snapshot's event, shop and order.
            require(it.eventId == eventId)
            require(it.shopId == shopId && it.orderId == orderId)
        }
    }
}
