/*
 * Describes one desk edit, with validation rules for each kind and a JSON encoding in which
 * missing values are written as JSON null.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONObject

data class DeskEditingCommand(
    val commandId: String,
    val shopId: Long,
    val sourceSn: String,
    val deskId: Long,
    val recordId: Long,
    val kind: DeskEditingKind,
    val text: String,
    val number: Long?,
    val operatorId: Long?,
    val operatorName: String?,
    val targetRecordId: Long?,
) {
    fun requireValid() {
        require(commandId.isNotBlank() && sourceSn.isNotBlank() && shopId > 0L)
        require(deskId > 0L && recordId > 0L && text.length <= 4096)
        require(number == null || number > 0L)
        // DINERS needs a count from 1 to 9999; 0 already fails the check above, and 10000 fails
        // here.
        require(kind != DeskEditingKind.DINERS || number != null && number in 1L..9999L)
        require(kind != DeskEditingKind.CANCEL || text.isNotBlank())
        // MOVE needs number to differ from deskId and a positive targetRecordId; every other kind
        // must leave targetRecordId null.
        require(
            kind == DeskEditingKind.MOVE && number != null && number != deskId && (targetRecordId ?: 0L) > 0L ||
                kind != DeskEditingKind.MOVE && targetRecordId == null,
        )
        require(operatorId == null || operatorId > 0L)
        // An operatorName is accepted only together with an operatorId.
        require(operatorName == null || operatorId != null)
    }

    /**
     * number, operatorId and operatorName are always written, using JSONObject.NULL when absent,
     * while targetRecordId is left out entirely when null.
     */
    fun encode(): JSONObject = JSONObject()
        .put("commandId", commandId)
        .put("shopId", shopId)
        .put("sourceSn", sourceSn)
        .put("deskId", deskId)
        .put("recordId", recordId)
        .put("kind", kind.name)
        .put("text", text)
        .put("number", number ?: JSONObject.NULL)
        .put("operatorId", operatorId ?: JSONObject.NULL)
        .put("operatorName", operatorName ?: JSONObject.NULL)
        .also { json -> targetRecordId?.let { json.put("targetRecordId", it) } }
}
