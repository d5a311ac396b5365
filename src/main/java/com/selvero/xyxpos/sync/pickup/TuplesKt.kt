/*
 * Builds a DiningQueueTicket from a fastjson object by passing its fields by position in
 * constructor order.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSONObject as FastJsonObject
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

/**
 * The get…Value calls give 0 or false for missing keys. getLong and getInteger give null, so
 * closedAt, deskId, deskRecordId and issuedAvailableDeskCount stay nullable.
 */
fun FastJsonObject.ticket(): DiningQueueTicket = DiningQueueTicket(
    getString("id"),
    getLongValue("shopId"),
    getLongValue("queueId"),
    getString("queueName"),
    getString("number"),
    getIntValue("guests"),
    getString("phone"),
    getLongValue("issuedAt"),
    getBooleanValue("selfService"),
    getString("status"),
    getLongValue("position"),
    getIntValue("calls"),
    getLong("closedAt"),
    getLong("deskId"),
    getString("deskName"),
    getLong("deskRecordId"),
    getIntValue("issuedAhead"),
    getInteger("issuedAvailableDeskCount")
)
