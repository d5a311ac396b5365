/*
 * Describes a desk-clearing command whose fields can be checked for consistency and written to and
 * read from an org.json object. encode writes missing optional values as JSON null and includes
 * forceReset only when it is true. decode reads the fields back without validation, so
 * requireValid must be called separately.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONObject

/**
 * 台位清台命令。
 *
 * `forceReset` 只允许人工发起，不得与 `automatic` 同时为 true。
 */
data class DeskCleaningCommand(
    val commandId: String,
    val shopId: Long,
    val sourceSn: String,
    val deskId: Long,
    val expectedRecordId: Long?,
    val automatic: Boolean,
    val operatorId: Long?,
    val operatorName: String?,
    val forceReset: Boolean
) {
    /**
     * Throws IllegalArgumentException on the first broken rule: a blank ID, a shop or desk that is
     * not positive, an optional ID that is not positive, an operator name without an operator ID,
     * or forceReset on an automatic command.
     */
    fun requireValid() {
        require(commandId.isNotBlank() && sourceSn.isNotBlank() && shopId > 0L && deskId > 0L)
        require(expectedRecordId == null || expectedRecordId > 0L)
        require(operatorId == null || operatorId > 0L)
        require(operatorName == null || operatorId != null)
        require(!forceReset || !automatic)
    }

    fun encode(): JSONObject {
        return JSONObject()
            .put("commandId", commandId)
            .put("shopId", shopId)
            .put("sourceSn", sourceSn)
            .put("deskId", deskId)
            .put("expectedRecordId", expectedRecordId ?: JSONObject.NULL)
            .put("automatic", automatic)
            .put("operatorId", operatorId ?: JSONObject.NULL)
            .put("operatorName", operatorName ?: JSONObject.NULL)
            .apply {
                // Leaving out a false value keeps the key absent, and decode reads an absent key
                // as false.
                if (forceReset) put("forceReset", true)
            }
    }

    companion object {
        /** Reads what encode writes; a missing forceReset reads as false. Nothing is validated here. */
        @JvmStatic
        fun decode(json: JSONObject): DeskCleaningCommand = DeskCleaningCommand(
            commandId = json.getString("commandId"),
            shopId = json.getLong("shopId"),
            sourceSn = json.getString("sourceSn"),
            deskId = json.getLong("deskId"),
            expectedRecordId = if (json.isNull("expectedRecordId")) null else json.getLong("expectedRecordId"),
            automatic = json.getBoolean("automatic"),
            operatorId = if (json.isNull("operatorId")) null else json.getLong("operatorId"),
            operatorName = if (json.isNull("operatorName")) null else json.getString("operatorName"),
            forceReset = json.optBoolean("forceReset", false),
        )
    }
}
