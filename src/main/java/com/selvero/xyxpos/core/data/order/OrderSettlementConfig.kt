/*
 * Groups the shop-level rule lists a settlement needs: additional, service and tax fees, erase
 * configs, general and shop pay channels, and whether product prices already include tax.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity

data class OrderSettlementConfig(
    val additionalFees: List<ShopAdditionalFeeEntity>,
    val eraseConfigs: List<ShopEraseConfigEntity>,
    val payChannels: List<PayChannelEntity>,
    val shopPayChannels: List<ShopPayChannelEntity>,
    val serviceFees: List<ShopServiceFeeEntity>,
    val taxFees: List<ShopTaxFeeEntity>,
    val productPricesIncludeTax: Boolean
)
