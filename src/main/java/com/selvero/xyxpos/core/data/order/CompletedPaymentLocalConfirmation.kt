/*
 * Holds a payment's first local confirmation, stored as JSON in the core key-value table under one
 * key per shop and payment. encode writes every field, storing the two enum fields as their value
 * strings. decode parses them back, maps those strings to enum entries, checks that the stored ids
 * match the requested ones and hands the record to Toaster's validator. load looks up the key and
 * decodes any stored value.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.Toaster
import org.json.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation

internal data class CompletedPaymentLocalConfirmation(
    val shopId: Long,
    val orderId: Long,
    val paymentId: Long,
    val canonicalAmount: String,
    val currencyScale: Int,
    val currencyCalculation: ShopCurrencyCalculation,
    val amountMinorUnit: Long,
    val payTime: String,
    val source: PaymentRequestSource,
    val actor: String,
) {
    companion object {
        /** `completed_payment_local_confirmation:v1:<shop>:<payment>`, one record a payment. */
        @JvmStatic
        fun key(shopId: Long, paymentId: Long): String {
            // Zero or negative ids throw IllegalArgumentException, so no key is formed for an id
            // such as 0.
            require(shopId > 0L && paymentId > 0L)
            // For example, key(3, 7) gives "completed_payment_local_confirmation:v1:3:7".
            return "completed_payment_local_confirmation:v1:$shopId:$paymentId"
        }

        /**
         * currencyCalculation and source are written as their value strings, which decode matches
         * against the enum entries; a string with no matching entry throws on decode.
         */
        @JvmStatic
        fun encode(confirmation: CompletedPaymentLocalConfirmation): String = JSONObject()
            .put("shopId", confirmation.shopId)
            .put("orderId", confirmation.orderId)
            .put("paymentId", confirmation.paymentId)
            .put("canonicalAmount", confirmation.canonicalAmount)
            .put("currencyScale", confirmation.currencyScale)
            .put("currencyCalculation", confirmation.currencyCalculation.value)
            .put("amountMinorUnit", confirmation.amountMinorUnit)
            .put("payTime", confirmation.payTime)
            .put("source", confirmation.source.value)
            .put("actor", confirmation.actor)
            .toString()

        /** Reads what [encode] writes; a record of another shop or payment, or a broken one, throws. */
        @JvmStatic
        fun decode(shopId: Long, paymentId: Long, value: String): CompletedPaymentLocalConfirmation {
            // The constructor throws JSONException on malformed text, and each getter throws when
            // its key is missing or not convertible, so a broken record fails instead of yielding
            // defaults.
            val json = JSONObject(value)
            // This is read into a local so the failure message can quote the unmatched string.
            val sourceValue = json.getString("source")
            return CompletedPaymentLocalConfirmation(
                shopId = json.getLong("shopId"),
                orderId = json.getLong("orderId"),
                paymentId = json.getLong("paymentId"),
                canonicalAmount = json.getString("canonicalAmount"),
                currencyScale = json.getInt("currencyScale"),
                currencyCalculation = requireNotNull(
                    ShopCurrencyCalculation.entries.firstOrNull { it.value == json.getString("currencyCalculation") }
                ) { "支付首次确认币种规则无效" },
                amountMinorUnit = json.getLong("amountMinorUnit"),
                payTime = json.getString("payTime"),
                source = requireNotNull(PaymentRequestSource.entries.firstOrNull { it.value == sourceValue }) {
                    "支付首次确认来源无效 source=$sourceValue"
                },
                actor = json.getString("actor"),
            ).also {
                // The ids are checked after building, so a record stored under this key that
                // carries another shop or payment id throws.
                require(it.shopId == shopId && it.paymentId == paymentId) { "支付首次确认标记与支付身份不一致" }
                // This runs last, on a record whose ids already match the request.
                Toaster.requireValidCompletedPaymentLocalConfirmation(it)
            }
        }

        /** The stored first confirmation of the payment, or null when none is stored. */
        @JvmStatic
        fun load(database: CoreRoomDatabase, shopId: Long, paymentId: Long): CompletedPaymentLocalConfirmation? =
            database.coreKeyValueDao().getByKey(key(shopId, paymentId))?.value?.let { decode(shopId, paymentId, it) }
    }
}
