/*
 * Stores recharge facts and their publication entries in Room. insertRechargeFact merges a
 * candidate with any stored row of the same ID and shop, keeps the stored createTime and
 * handoverId, and writes only when the merge differs from what is stored. preparePublication makes
 * sure the fact exists, then creates the key-value publication entry once and returns it. Neither
 * function opens a transaction of its own.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 写入会员充值事实，返回是否写入及最终事实。
 *
 * @param entity 候选事实，Room 已有同 ID 时以 Room 为事实源。
 */
fun CoreRoomDatabase.insertRechargeFact(
    entity: MemberRechargeRecordEntity,
    shopScope: ShopDataScopeToken,
): Pair<Boolean, MemberRechargeRecordEntity> {
    val existing = memberRechargeRecordDao().getById(entity.id, shopScope.shopId)
    // A null or non-positive deptId, for example 0, is rejected before anything is written.
    val resolvedDeptId = entity.deptId?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("会员充值记录缺少有效门店")
    require(existing == null || existing.id == entity.id) {
        "会员充值记录 ID 不匹配"
    }
    // A stored row with a department must keep it; a stored null deptId accepts the candidate's
    // value.
    require(existing?.deptId == null || existing.deptId == resolvedDeptId) {
        "会员充值记录门店不匹配"
    }

    val candidate = entity.copy(
        deptId = resolvedDeptId,
        // 已有记录的非空 createTime 优先。
        createTime = existing?.createTime?.takeIf(String::isNotBlank) ?: entity.createTime,
        // 已有记录的 handoverId 优先。
        handoverId = existing?.handoverId ?: entity.handoverId,
    )
    // When the merged candidate equals the stored row, nothing is written and false is returned,
    // as on a repeated commit.
    val inserted = candidate != existing
    if (inserted) {
        memberRechargeRecordDao().insert(candidate)
    }
    // existing is non-null here, since a null existing always differs from the non-null candidate.
    val persisted = if (inserted) candidate else requireNotNull(existing)
    return inserted to persisted
}

fun CoreRoomDatabase.preparePublication(
    entity: MemberRechargeRecordEntity,
    shopScope: ShopDataScopeToken,
): CoreKeyValueEntity {
    val existing = memberRechargeRecordDao().getById(entity.id, shopScope.shopId)
    val fact = existing ?: insertRechargeFact(entity, shopScope).second
    val projectionKey = "member_recharge_publication:${shopScope.shopId}:${entity.id}"
    // An existing entry is returned unchanged, so a repeated call never overwrites the first
    // payload.
    return coreKeyValueDao().getByKey(projectionKey) ?: CoreKeyValueEntity(
        key = projectionKey,
        // 发布 payload 只在首次生成时写入。
        value = Trace.fromEntity(fact.copy()).encode(),
    ).also { coreKeyValueDao().insertOrReplace(it) }
}
