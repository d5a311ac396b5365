package com.selvero.xyxpos.core.diningqueue

import org.json.JSONArray
import org.json.JSONObject

/**
 * The queue rules of a `setting` object, as the backend sends it and as the config manager stores
 * it. The rules must belong to [shopId]. Switched-off features read as empty or null: no skipped
 * numbers without `skipEnabled`, no reset times without `autoResetEnabled`, no average wait
 * without `showEstimatedWait`, and no defer count unless `overNumberRule` is DEFER.
 */
fun JSONObject.decodeDiningQueueRules(shopId: Long): DiningQueueRules {
    val deptId = getLong("deptId")
    require(deptId == shopId) { "排队设置不属于当前门店 deptId=$deptId shopId=$shopId" }
    return DiningQueueRules(
        deptId = deptId,
        startNumber = optString("startNumber", "1").ifBlank { "1" },
        skippedNumbers = if (optBoolean("skipEnabled")) optJSONArray("skippedNumbers").strings() else emptySet(),
        deferCount = if (optString("overNumberRule") == "DEFER" && has("deferCount") && !isNull("deferCount")) {
            getInt("deferCount")
        } else {
            null
        },
        resetTimes = if (optBoolean("autoResetEnabled")) optJSONArray("resetTimes").strings() else emptySet(),
        timeZone = optString("timeZone"),
        averageWaitMinutes = if (optBoolean("showEstimatedWait") && has("averageWaitMinutes") && !isNull("averageWaitMinutes")) {
            getInt("averageWaitMinutes")
        } else {
            null
        },
        announcementTemplate = optString("announcementTemplate"),
        ticketNote = optString("ticketNote"),
    )
}

/**
 * One queue group (table size class) of [shopId]: its number prefix, the guest range it takes and
 * the tables of its desk model. A group of another shop or one not configured is refused.
 */
fun JSONObject.decodeDiningQueueGroup(shopId: Long): DiningQueueGroup {
    val deptId = getLong("deptId")
    require(deptId == shopId) { "排队分组不属于当前门店 deptId=$deptId shopId=$shopId" }
    require(optBoolean("configured", true)) { "排队分组未配置 id=${optLong("id")}" }
    val deskIds = optJSONArray("deskIds")
    return DiningQueueGroup(
        id = getLong("id"),
        deskModelId = getLong("deskModelId"),
        name = getString("name"),
        prefix = getString("prefix"),
        minPeople = getInt("minPeople"),
        maxPeople = getInt("maxPeople"),
        deskIds = buildSet {
            if (deskIds != null) for (index in 0 until deskIds.length()) add(deskIds.getLong(index))
        },
    )
}

private fun JSONArray?.strings(): Set<String> = buildSet {
    if (this@strings != null) {
        for (index in 0 until this@strings.length()) {
            this@strings.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    }
}
