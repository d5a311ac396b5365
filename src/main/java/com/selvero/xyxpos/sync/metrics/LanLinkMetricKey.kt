/*
 * An immutable key for LAN link metrics. Equality and hashing cover all five fields.
 */
package com.selvero.xyxpos.sync.metrics

data class LanLinkMetricKey(
    val kind: String,
    val shopId: Long,
    val localSn: String,
    val peerSn: String,
    val address: String
)
