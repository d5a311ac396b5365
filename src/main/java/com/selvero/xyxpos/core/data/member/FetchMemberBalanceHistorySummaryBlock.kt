/*
 * Totals a member's stored-value history into recharge and gift sums. Balance records are fetched
 * in pages of 200 up to page 100, and after each page a check confirms that the current shop is
 * unchanged. Incoming entries are then summed by their type.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.math.BigDecimal
import java.util.Locale

/** 会员历史储值流水汇总（充值/赠送） */
internal class FetchMemberBalanceHistorySummaryBlock(private val memberId: Long) {
    suspend operator fun invoke(): MemberBalanceHistorySummary {
        val shopId = ShopDataScope.requireCurrentShopId()
        val allRecords = mutableListOf<MemberBalanceRecordEntity>()
        for (page in 1..100) {
            val pageItems = MemberRemoteRepository.fetchMemberBalanceList(
                page,
                200,
                memberId,
                null,
                null,
                null,
                null
            )
            ShopDataScope.requireUnchanged(shopId)
            allRecords += pageItems
            // A short page marks the end, so 450 records stop after pages of 200, 200 and 50.
            if (pageItems.size < 200) break
            // A full page 100 means exactly 20000 records with possibly more left, so this throws
            // an error instead of returning a partial sum.
            if (page == 100 && allRecords.size >= 20000) {
                error("会员历史储值流水超过安全分页上限")
            }
        }
        var rechargeTotal = java.math.BigDecimal.ZERO
        var giftTotal = java.math.BigDecimal.ZERO
        allRecords.forEach { record ->
            if (record.action?.trim()?.uppercase(Locale.ROOT) != "IN") return@forEach
            val amount = record.amount?.coerceAtLeast(java.math.BigDecimal.ZERO) ?: return@forEach
            // Types other than "RECHARGE" and "GIFT" are ignored.
            when (record.type?.trim()?.uppercase(Locale.ROOT)) {
                "RECHARGE" -> rechargeTotal = rechargeTotal.add(amount)
                "GIFT" -> giftTotal = giftTotal.add(amount)
            }
        }
        return MemberBalanceHistorySummary(rechargeTotal, giftTotal)
    }
}
