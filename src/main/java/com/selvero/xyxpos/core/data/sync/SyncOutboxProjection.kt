/*
 * An outbox group's keyed states, facts, notification flag and commit order.
 */
package com.selvero.xyxpos.core.data.sync

data class SyncOutboxProjection(val group: String, val states: Map<String, Pair<Long, Any?>>, val facts: Set<*> = emptySet<Any>(), val notification: Boolean = false, val commitOrder: Long = 0L)
