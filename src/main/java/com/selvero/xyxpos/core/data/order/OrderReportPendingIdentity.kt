/*
 * Pairs a version number with an optional task id; equality compares both.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderReportPendingIdentity(val version: Long, val taskId: String?)
