/*
 * Bundles one order's header, detail rows, goods and package items, payments, tax, additional and
 * dish-return records, plus optional desk and flow-config data, into one report payload.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReportRequest(
    val orderInfo: OrderInfoEntity,
    val details: ArrayList<OrderInfoDetailEntity>,
    val goodsItems: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity>,
    val payments: List<OrderPaymentEntity>,
    val taxRecords: List<OrderTaxRecordEntity>,
    val additionalRecords: List<OrderAdditionalRecordEntity>,
    val deskRecord: OrderReportDeskRecord?,
    val orderFlowConfig: OrderFlowConfigEntity?,
    val dishReturnRecords: List<OrderReportDishReturnRecord>
)
