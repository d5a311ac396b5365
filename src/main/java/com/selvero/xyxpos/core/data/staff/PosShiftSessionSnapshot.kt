/*
 * Holds the business state of the current POS shift. At construction it rejects a backend open
 * request or receipt id that does not match this shift.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import java.math.BigDecimal

/** 当前 POS 班次业务快照。 */
data class PosShiftSessionSnapshot(
    val shopId: Long,
    val shiftId: String,
    val staffId: Long,
    val staffName: String?,
    val staffRole: String?,
    val startAtMillis: Long,
    val handoverAtMillis: Long,
    val handedOver: Boolean,
    val sourceSn: String,
    val handoverId: Long?,
    val totalPayment: BigDecimal?,
    /** 后台开班请求参数，须与本班次的班次号和员工一致。 */
    val backendOpenRequest: HandoverShiftOpenRequest?,
    val backendOpenHandoverId: Long?,
) {
    init {
        if (backendOpenRequest != null) {
            // For example, shiftId "A1" with staffId 7 accepts a request whose sourceShiftId is
            // "A1" and whose empId is 7. Any other pair throws IllegalArgumentException.
            require(backendOpenRequest.sourceShiftId == shiftId && backendOpenRequest.empId == staffId) {
                "班次与后台开班身份不匹配"
            }
        }
        if (backendOpenHandoverId != null) {
            // A receipt id needs the request it answers and must be positive, so 0 or a negative
            // id throws even when a request is present.
            require(backendOpenRequest != null && backendOpenHandoverId > 0L) {
                "后台开班回执缺少有效原始身份"
            }
        }
    }
}
