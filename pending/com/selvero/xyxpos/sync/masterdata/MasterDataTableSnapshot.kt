package com.selvero.xyxpos.sync.masterdata

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Every field but tableName defaults to empty or null.
 */
internal data class MasterDataTableSnapshot(
    val tableName: String,
    val rows: List<JsonObject> = emptyList(),
    val rowSelector: MasterDataRowSelector? = null,
    val malformedRows: List<JsonElement> = emptyList(),
    val unreadableTableJson: String? = null,
)
