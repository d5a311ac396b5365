/*
 * Immutable record of one dining-queue ticket: its queue, number, guests, phone, status and call
 * count, with nullable close-time and desk fields.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueTicket(val id: String, val shopId: Long, val queueId: Long, val queueName: String, val number: String, val guests: Int, val phone: String, val issuedAt: Long, val selfService: Boolean, val status: String, val position: Long, val calls: Int, val closedAt: Long?, val deskId: Long?, val deskName: String?, val deskRecordId: Long?, val issuedAhead: Int, val issuedAvailableDeskCount: Int?)
