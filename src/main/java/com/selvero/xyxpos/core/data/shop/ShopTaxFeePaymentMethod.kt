package com.selvero.xyxpos.core.data.shop

/**
 * How a tax fee's base is taken (ShopTaxFeeEntity.paymentMethod): from the order lines whose goods
 * carry one of the tax's labels, or from the whole order amount. The settlement calculator also
 * accepts the short forms in the alias sets.
 */
enum class ShopTaxFeePaymentMethod(val value: String) {
    BY_PRODUCT_TAG("BY_PRODUCT_TAG"),
    BY_ORDER_AMOUNT("BY_ORDER_AMOUNT");

    companion object {
        @JvmField
        val PRODUCT_TAG_ALIASES: Set<String> = setOf("PRODUCT_TAG", "TAG", "LABEL")

        @JvmField
        val ORDER_AMOUNT_ALIASES: Set<String> = setOf("ORDER_AMOUNT", "ORDER", "TOTAL_AMOUNT")
    }
}
