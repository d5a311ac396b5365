@file:JvmName("HexFormatKt")

package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import java.util.UUID
import org.json.JSONObject

/**
 * Reads the fields with the strict JSONObject getters, so a missing action, ticketId, guests,
 * phone, selfService or id throws JSONException. Only confirmedQueueClear is optional and defaults
 * to false. action must exactly match an enum constant name, or valueOf throws
 * IllegalArgumentException.
 */
fun decode(body: JSONObject): DiningQueueCommand {
    val action = DiningQueueCommandAction.valueOf(body.getString("action"))
    val ticketId = body.getString("ticketId")
    val guests = body.getInt("guests")
    val phone = body.getString("phone")
    val selfService = body.getBoolean("selfService")
    val id = body.getString("id")
    val confirmedQueueClear = body.optBoolean("confirmedQueueClear")
    return DiningQueueCommand(
        action,
        ticketId,
        guests,
        phone,
        selfService,
        id,
        confirmedQueueClear
    ).also {
        // Parsing the id and formatting it back must reproduce the exact input, so only canonical
        // lower-case UUID text passes. An upper-case UUID parses but fails this check. An empty
        // ticketId is accepted without a check.
        require(UUID.fromString(id).toString() == id)
        require(ticketId.isEmpty() || UUID.fromString(ticketId).toString() == ticketId)
    }
}
