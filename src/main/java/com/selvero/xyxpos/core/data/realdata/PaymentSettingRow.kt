/*
 * Holds a shop's pay-channel relation together with its channel, which may be null.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity

internal data class PaymentSettingRow(
    val relation: ShopPayChannelEntity,
    val channel: PayChannelEntity?
)
