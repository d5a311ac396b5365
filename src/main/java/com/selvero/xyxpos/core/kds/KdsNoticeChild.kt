package com.selvero.xyxpos.core.kds

/** Child row of a KDS notice item. */
data class KdsNoticeChild(val name: String, val quantity: Int, val stallId: Long?)
