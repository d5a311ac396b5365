/*
 * Maps raw strings to shop configuration enums and runs shop configuration operations either
 * through a registered submitter or locally. The lookups differ in trimming, case handling and
 * fallback. remote and executeCaptured both recheck the data scope token after suspending, and
 * both tie each reply to the token's shopId.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ShopEraseRule {
    /**
     * remote throws when this is still null at the submit step.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null

    /**
     * Trims and uppercases with Locale.ROOT before comparing entry values; a null input stays
     * null.
     */
    fun fromValue(value: String?): ShopAdditionalFeeChargeType? =
        ShopAdditionalFeeChargeType.entries.firstOrNull { it.value == value?.trim()?.uppercase(Locale.ROOT) }

    fun requireCanonicalValue(value: String?): String =
        requireNotNull(scanConfigSourceFromValue(value)) { "订单来源不符合 CateringX 枚举: ${value.orEmpty()}" }.name

    fun fromOrderType(value: String?): ShopAdditionalFeeApplicableType? =
        when (OrderType.fromValue(value)) {
            OrderType.DINE_IN -> ShopAdditionalFeeApplicableType.DINE_IN
            OrderType.TAKE_OUT -> ShopAdditionalFeeApplicableType.TAKE_OUT
            OrderType.NO_TABLE_IN -> ShopAdditionalFeeApplicableType.NO_TABLE_IN
            null -> null
        }

    fun paymentTypeFromValue(value: String?): ShopAdditionalFeePaymentType? =
        ShopAdditionalFeePaymentType.entries.firstOrNull { it.value == value?.trim()?.uppercase(Locale.ROOT) }

    /**
     * Case-sensitive name match; null or unknown input gives PLAIN, not null.
     */
    fun resolve(value: String?): ShopCurrencyFormat =
        ShopCurrencyFormat.entries.firstOrNull { it.name == value } ?: ShopCurrencyFormat.PLAIN

    /**
     * Null becomes empty, and the input is trimmed and compared ignoring case; no match gives
     * ROUND.
     */
    fun resolveCalculation(value: String?): ShopCurrencyCalculation {
        val normalized = value?.trim() ?: ""
        return ShopCurrencyCalculation.values().firstOrNull { it.value.equals(normalized, ignoreCase = true) }
            ?: ShopCurrencyCalculation.ROUND
    }

    /**
     * Ignores case but does not trim; null is compared as empty, and no match gives UNKNOWN.
     */
    fun payChannelTypeFromValue(value: String?): ShopPayChannelType =
        ShopPayChannelType.entries.firstOrNull { it.value.equals(value.orEmpty(), ignoreCase = true) }
            ?: ShopPayChannelType.UNKNOWN

    fun scanConfigSourceFromValue(value: String?): ShopScanConfigSource? =
        ShopScanConfigSource.entries.firstOrNull { it.name == value }

    fun scanConfigModeFromValue(value: String?): ShopScanConfigMode? =
        ShopScanConfigMode.entries.firstOrNull { it.name == value }

    suspend fun remote(operation: String, token: ShopDataScopeToken): JSONObject? {
        ShopDataScope.requireUnchanged(token)
        // Authority ordinal 0 is handled locally, ordinal 1 is sent through the registered submitter
        when (OrderSyncBridge.resolveOrderMutationAuthority(token).ordinal) {
            0 -> return null
            1 -> Unit
            else -> throw IllegalStateException("MASTER_UNAVAILABLE")
        }
        // Reached only for ordinal 1, so a missing submitter fails instead of falling back to
        // local handling.
        val operate = submit ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        val result = operate(JSONObject().put("operation", operation), token)
        // The scope may change while submit suspends, so it is checked again.
        ShopDataScope.requireUnchanged(token)
        // A reply for another shop fails here, and a missing shopId makes getLong throw.
        require(result.getLong("shopId") == token.shopId)
        return result
    }

    suspend fun executeCaptured(
        payload: JSONObject,
        token: ShopDataScopeToken,
    ): JSONObject {
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) { "MASTER_UNAVAILABLE" }
        // Carries the token's shopId, which is the same shape remote requires of a submitter
        // reply.
        val result = JSONObject().put("shopId", token.shopId)
        // Only CASH_PRESETS is known; any other operation throws.
        when (payload.getString("operation")) {
            "CASH_PRESETS" ->
                result.put(
                    "amounts",
                    JSONArray(
                        withContext(Dispatchers.IO) { ShopCashDenominationRepository.fetchRemotePresets() }
                            .map { it.toPlainString() },
                    ),
                )
            else -> error("UNKNOWN_SHOP_CONFIGURATION_OPERATION")
        }
        // The IO fetch suspends, so scope and authority are rechecked; if either changed, this
        // throws and the fetched amounts are dropped.
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) { "MASTER_UNAVAILABLE" }
        return result
    }
}
