/*
 * Holds the fields needed to open a desk and converts them to and from JSONObject, with a separate
 * check of value ranges. encode and decode use the same keys. Nullable fields are written as
 * JSONObject.NULL so that decode can read them back with isNull. decode does no checking, so
 * requireValid has to be called separately to reject bad values.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONObject

data class DeskOpeningCommand(
    val commandId: String,
    val shopId: Long,
    val sourceSn: String,
    val recordId: Long,
    val deskId: Long,
    val dinerNumber: Int,
    val memberId: Long?,
    val memberText: String,
    val serviceStaffText: String,
    val remark: String,
    val operatorId: Long?,
    val operatorName: String?,
    val diningQueueTicketId: String?,
) {

    /** Serialises the command; the queue ticket id is written only when present. */
    fun encode(): JSONObject = JSONObject()
        .put("commandId", commandId)
        .put("shopId", shopId)
        .put("sourceSn", sourceSn)
        .put("recordId", recordId)
        .put("deskId", deskId)
        .put("dinerNumber", dinerNumber)
        .put("memberId", memberId ?: JSONObject.NULL)
        .put("memberText", memberText)
        .put("serviceStaffText", serviceStaffText)
        .put("remark", remark)
        .put("operatorId", operatorId ?: JSONObject.NULL)
        .put("operatorName", operatorName ?: JSONObject.NULL)
        .apply {
            // Leaving the key out instead of writing NULL still decodes to null, because isNull is
            // also true for a missing key.
            diningQueueTicketId?.let { put("diningQueueTicketId", it) }
        }

    /**
     * Throws IllegalArgumentException at the first rule that fails. For example, dinerNumber 0 or
     * deskId -1 fails, and a null memberId passes while a memberId of 0 does not.
     */
    fun requireValid() {
        require(commandId.isNotBlank() && sourceSn.isNotBlank())
        require(shopId > 0L && recordId > 0L && deskId > 0L && dinerNumber > 0)
        require(memberId == null || memberId > 0L)
        require(operatorId == null || operatorId > 0L)
        // A blank ticket id is rejected, so when an id is present it always carries non-blank
        // text.
        require(diningQueueTicketId == null || diningQueueTicketId.isNotBlank())
    }

    companion object {
        /** Reads what encode writes; a missing ticket id reads as null. Nothing is validated here. */
        @JvmStatic
        fun decode(json: JSONObject): DeskOpeningCommand = DeskOpeningCommand(
            commandId = json.getString("commandId"),
            shopId = json.getLong("shopId"),
            sourceSn = json.getString("sourceSn"),
            recordId = json.getLong("recordId"),
            deskId = json.getLong("deskId"),
            dinerNumber = json.getInt("dinerNumber"),
            memberId = if (json.isNull("memberId")) null else json.getLong("memberId"),
            memberText = json.getString("memberText"),
            serviceStaffText = json.getString("serviceStaffText"),
            remark = json.getString("remark"),
            operatorId = if (json.isNull("operatorId")) null else json.getLong("operatorId"),
            operatorName = if (json.isNull("operatorName")) null else json.getString("operatorName"),
            diningQueueTicketId = if (json.isNull("diningQueueTicketId")) null else json.getString("diningQueueTicketId"),
        )
    }
}
