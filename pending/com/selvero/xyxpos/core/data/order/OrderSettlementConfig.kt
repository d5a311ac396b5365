package com.selvero.xyxpos.core.data.order

/**
 * Fee, erase, tax and payment channel settings read by one settlement calculation.
 */
data class OrderSettlementConfig(
    val additionalFees: List<AdditionalFeeConfigEntity>,
    val eraseConfigs: List<OrderEraseConfigEntity>,
    val payChannels: List<OrderPayChannelEntity>,
    val shopPayChannels: List<ShopPayChannelEntity>,
    val serviceFees: List<ServiceFeeConfigEntity>,
    val taxFees: List<TaxFeeConfigEntity>,
    val productPricesIncludeTax: Boolean
)
