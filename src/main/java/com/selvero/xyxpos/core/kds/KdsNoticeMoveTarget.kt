package com.selvero.xyxpos.core.kds

/** Move target of a KDS notice: desk id and table name. */
data class KdsNoticeMoveTarget(val deskId: Long, val tableName: String)
