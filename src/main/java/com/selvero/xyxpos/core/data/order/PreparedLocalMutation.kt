/*
 * Pairs a mutation's SQL rows and request array with its result value. By default the change
 * affects the payment basis and does not change inventory.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray

data class PreparedLocalMutation<out R>(val rows: MutationSqlPlan, val requests: JSONArray, val value: R, val affectsPaymentBasis: Boolean = true, val affectedOrderIds: Set<Long> = emptySet(), val deskPublications: JSONArray = JSONArray(), val inventoryChanged: Boolean = false, val committedOrderSnapshot: OrderSyncBundle? = null, val diningQueueTicketId: String? = null)
