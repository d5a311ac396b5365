/*
 * Checks that an incoming process-upload boundary matches one already stored, and throws
 * IllegalArgumentException when it does not.
 */
@file:JvmName("MathKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON

/**
 * Both checks must pass, so a boundary counts as the same only when its owner, receipt and
 * execution scope all agree.
 */
fun requireSameOrderProcessBoundary(
    existing: OrderProcessUploadBoundaryEntity,
    incoming: OrderProcessUploadBoundaryEntity,
) {
    // A differing department, boundary id, type, owner or receipt fails here first.
    require(
        existing.deptId == incoming.deptId &&
            existing.boundaryId == incoming.boundaryId &&
            existing.boundaryType == incoming.boundaryType &&
            existing.ownerSn == incoming.ownerSn &&
            existing.businessReceipt == incoming.businessReceipt,
    ) { "流程边界归属或成功凭据冲突" }
    // Process ids are compared as sets of Long, so order and duplicates are ignored: [1,2,2]
    // equals [2,1].
    require(
        Toaster.parseOrderProcessBoundaryDependencies(existing.requiredOrderRevisionsJson, existing.boundaryType) ==
            Toaster.parseOrderProcessBoundaryDependencies(incoming.requiredOrderRevisionsJson, incoming.boundaryType) &&
            JSON.parseArray(existing.processIdsJson).map { it.toString().toLong() }.toSet() ==
            JSON.parseArray(incoming.processIdsJson).map { it.toString().toLong() }.toSet(),
    ) { "流程边界的原执行范围发生变化" }
}
