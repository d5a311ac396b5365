/*
 * Both mappers build one entity straight from a raw map row through the Preconditions readers, and
 * they share no state, so either can be called alone. Only a missing or unreadable id stops the
 * mapping: requireNotNull throws IllegalArgumentException with the whole raw row in its message.
 * Every other field takes whatever its reader returns. deptId always comes from the caller's
 * shopId, and any deptId key in the row is never read.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.network.Preconditions

/**
 * Project code that callers reach as `CursorUtil.plan`/`CursorUtil.material` (not Room's
 * `androidx.room.util.CursorUtil`): one backend advertising row to its entity, the shop id
 * stored as the row's deptId.
 */
object CursorUtil {
    /**
     * status and publish go through boolean_, and materialCount is read as a Long. For example, a
     * row whose id is 7, mapped with shopId 3, gives a plan with id 7 and deptId 3.
     */
    @JvmStatic
    fun plan(row: Map<String, Any?>, shopId: Long): AdPlanEntity = AdPlanEntity(
        id = requireNotNull(Preconditions.long(row, "id")) { "广告计划缺少 id raw=$row" },
        positionCode = Preconditions.text(row, "positionCode"),
        positionName = Preconditions.text(row, "positionName"),
        terminalType = Preconditions.text(row, "terminalType"),
        targetSrc = Preconditions.text(row, "targetSrc"),
        planName = Preconditions.text(row, "planName"),
        planCode = Preconditions.text(row, "planCode"),
        coverUrl = Preconditions.text(row, "coverUrl"),
        playType = Preconditions.text(row, "playType"),
        playStartTime = Preconditions.text(row, "playStartTime"),
        playEndTime = Preconditions.text(row, "playEndTime"),
        status = Preconditions.boolean_(row, "status"),
        deptId = shopId,
        publish = Preconditions.boolean_(row, "publish"),
        materialCount = Preconditions.long(row, "materialCount"),
        createBy = Preconditions.text(row, "createBy"),
        createTime = Preconditions.text(row, "createTime"),
        updateBy = Preconditions.text(row, "updateBy"),
        updateTime = Preconditions.text(row, "updateTime"),
    )

    /**
     * planId is copied as read and never checked against any stored plan. duration and sortOrder
     * go through integer rather than long, and positionCode is taken from the material row itself.
     */
    @JvmStatic
    fun material(row: Map<String, Any?>, shopId: Long): AdMaterialEntity = AdMaterialEntity(
        id = requireNotNull(Preconditions.long(row, "id")) { "广告素材缺少 id raw=$row" },
        planId = Preconditions.long(row, "planId"),
        name = Preconditions.text(row, "name"),
        type = Preconditions.text(row, "type"),
        url = Preconditions.text(row, "url"),
        thumbnailUrl = Preconditions.text(row, "thumbnailUrl"),
        duration = Preconditions.integer(row, "duration"),
        linkType = Preconditions.text(row, "linkType"),
        linkUrl = Preconditions.text(row, "linkUrl"),
        linkParam = Preconditions.text(row, "linkParam"),
        sortOrder = Preconditions.integer(row, "sortOrder"),
        status = Preconditions.boolean_(row, "status"),
        deptId = shopId,
        positionCode = Preconditions.text(row, "positionCode"),
        createBy = Preconditions.text(row, "createBy"),
        createTime = Preconditions.text(row, "createTime"),
        updateBy = Preconditions.text(row, "updateBy"),
        updateTime = Preconditions.text(row, "updateTime"),
    )
}
