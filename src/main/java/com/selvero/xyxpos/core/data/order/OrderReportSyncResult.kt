package com.selvero.xyxpos.core.data.order

/**
 * How the backend took one order report: stored, refused as conflicting with its own copy, or not
 * delivered.
 */
enum class OrderReportSyncResult {
    SYNCED,
    CONFLICT,
    FAILED
}
