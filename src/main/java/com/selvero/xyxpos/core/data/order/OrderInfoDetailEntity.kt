/*
 * Holds one order detail record whose constructor fields are all nullable; the two item lists are
 * declared outside the constructor, so the data class equals, hashCode, copy and toString ignore
 * them.
 */
package com.selvero.xyxpos.core.data.order

data class OrderInfoDetailEntity(
    val id: Long?,
    val orderId: Long?,
    val source: String?,
    val lotNum: Int?,
    val lotTime: String?,
    val action: String?,
    val remark: String?,
    val approveStatus: String?,
    val auditName: String?,
    val auditTime: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val sourceSn: String?,
) {
    var orderGoodsItems: List<Any?> = emptyList()

    var orderPackageItems: List<Any?> = emptyList()
}
