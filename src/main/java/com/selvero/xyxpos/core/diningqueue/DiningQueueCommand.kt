/*
 * Describes one command sent to the dining queue, which encode turns into a JSON object.
 */
package com.selvero.xyxpos.core.diningqueue

import org.json.JSONObject

data class DiningQueueCommand(
    val action: DiningQueueCommandAction,
    val ticketId: String,
    val guests: Int,
    val phone: String,
    val selfService: Boolean,
    val id: String,
    val confirmedQueueClear: Boolean
) {
    /**
     * action is written by its enum name. The confirmedQueueClear key is added only when it is
     * true, so false leaves the key out.
     */
    fun encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("action", action.name)
        .put("ticketId", ticketId)
        .put("guests", guests)
        .put("phone", phone)
        .put("selfService", selfService)
        .also { root -> if (confirmedQueueClear) root.put("confirmedQueueClear", true) }
}
