/*
 * Decides, for one shop payment channel and its linked system channel record, whether the channel
 * is usable, whether it counts as accounting, and whether it can settle offline.
 * canCompleteOfflinePayment builds on the other checks, and recordAccountingPayment stores the
 * accounting result in a copy.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import java.util.Locale

data class ShopPayChannelEntity(
    val id: Long,
    val channelId: Long?,
    val name: String?,
    val icon: String?,
    val status: Boolean?,
    val type: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val accountingPayment: Boolean
) {
    fun canCompleteOfflinePayment(payChannel: PayChannelEntity?): Boolean {
        if (!isAvailablePayment(payChannel)) return false
        if (ShopPayChannelType.fromValue(type) == ShopPayChannelType.CUSTOM) return true

        // A system channel with a missing or blank code cannot complete offline.
        val sysCode = payChannel?.code?.trim()?.takeIf(String::isNotEmpty) ?: return false
        return PaymentChannelCode.fromValue(sysCode) == PaymentChannelCode.CASH ||
            sysCode.equals("CASH_RMB", ignoreCase = true) ||
            isAccountingPayment(payChannel)
    }

    fun isAccountingPayment(payChannel: PayChannelEntity?): Boolean {
        return when (ShopPayChannelType.fromValue(type)) {
            ShopPayChannelType.SYSTEM -> {
                // Uppercasing makes matching case-insensitive, so " qris_v1 " is non-accounting;
                // any other code, even empty, counts as accounting.
                val sysCode = payChannel?.code.orEmpty().trim().uppercase(Locale.ROOT)
                sysCode !in NON_ACCOUNTING_SYS_CODES
            }
            ShopPayChannelType.CUSTOM -> true
            ShopPayChannelType.UNKNOWN -> false
        }
    }

    fun isAvailablePayment(payChannel: PayChannelEntity?): Boolean {
        // A null status counts as enabled; only an explicit false disables the channel.
        if (status == false) return false
        return when (ShopPayChannelType.fromValue(type)) {
            // System channels also need a linked record whose id equals channelId and whose own
            // status is true.
            ShopPayChannelType.SYSTEM -> channelId != null && payChannel != null && payChannel.id == channelId && payChannel.status == true
            ShopPayChannelType.CUSTOM -> true
            ShopPayChannelType.UNKNOWN -> false
        }
    }

    fun recordAccountingPayment(payChannel: PayChannelEntity?): ShopPayChannelEntity {
        return copy(accountingPayment = isAccountingPayment(payChannel))
    }

    companion object {
        @JvmField
        val NON_ACCOUNTING_SYS_CODES = setOf(
            "CASH",
            "CASH_RMB",
            "QRIS_V1",
            "CDCP_V1",
            "NFC_V1",
            "MEMBER_PAY"
        )
    }
}
