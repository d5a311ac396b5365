/*
 * Holds the shop's currency settings in Compose state and uses them to format, round and convert
 * money amounts. publishCurrencyConfiguration reads shop info from ShopInfoManager and derives
 * decimal places, rounding, symbol and separator format. It replaces the state only when the
 * result differs; until it runs, the defaults are two places, ROUND, "$" and PLAIN. The other
 * functions take decimalPlaces() and currencyCalculation() as default arguments, so callers can
 * override either per call. All scaling passes through normalizeDecimalPlaces, which keeps places
 * between zero and three.
 */
package com.selvero.xyxpos.core.util

import androidx.compose.runtime.mutableStateOf
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Currency
import java.util.Locale
import java.util.regex.Pattern

object CoreMoneyFormatter {

    private data class CurrencyConfiguration(
        val decimalPlaces: Int,
        val calculation: ShopCurrencyCalculation,
        val symbol: String,
        val format: ShopCurrencyFormat
    ) {
        /**
         * Fallback used before shop info exists: two places, a "$" symbol and PLAIN formatting
         * with the given rounding.
         */
        constructor(
            calculation: ShopCurrencyCalculation
        ) : this(2, calculation, "$", ShopCurrencyFormat.PLAIN)
    }

    /**
     * Compose state, so composables that read it through format or the getters recompose when a
     * new configuration is published.
     */
    private val currencyConfigurationState = mutableStateOf(
        CurrencyConfiguration(ShopCurrencyCalculation.ROUND)
    )

    /**
     * Preferred symbols by code; codes missing here fall back to java.util.Currency.
     */
    private val CODE_SYMBOLS = mapOf(
        "USD" to "$",
        "CNY" to "¥",
        "JPY" to "¥",
        "EUR" to "€",
        "GBP" to "£",
        "KRW" to "₩",
        "TWD" to "NT$",
        "HKD" to "HK$",
        "MYR" to "RM",
        "SGD" to "S$",
        "THB" to "฿",
        "PHP" to "₱",
        "AED" to "د.إ",
        "SAR" to "ر.س",
        "VND" to "₫",
        "RUB" to "₽",
        "IDR" to "Rp"
    )

    fun publishCurrencyConfiguration() {
        val shopInfo = ShopInfoManager.peekShopInfo()
        // With no shop info the configuration returns to the defaults.
        val nextConfiguration = if (shopInfo == null) {
            CurrencyConfiguration(ShopCurrencyCalculation.ROUND)
        } else {
            val decimalPlaces = normalizeDecimalPlaces(shopInfo.currencyPoint)
            val calculation = ShopCurrencyCalculation.resolve(shopInfo.currencyCalculation)
            val currencyType = shopInfo.currencyType
            // A custom symbol is used only when it does not look like an ISO currency code.
            val explicitSymbol = currencyType?.originCurrency
                ?.trim()
                .orEmpty()
                .takeIf { symbol ->
                    symbol.isNotBlank() && (
                        Pattern.compile("[A-Z]{3}").matcher(symbol.uppercase(Locale.ROOT)).matches() ||
                            symbol.length > 4
                        ).not()
                }
            // explicitSymbol survives only when it has one to four characters and is not three
            // letters after uppercasing: "RM" and "NT$" are kept, while "usd" and "Dollar" are
            // not. Otherwise the symbol comes from the first field that yields a code, and "$" is
            // used when there is no currency type.
            val symbol = explicitSymbol ?: currencyType?.let { type ->
                val code = toCurrencyCode(type.standardCurrency)
                    ?: toCurrencyCode(type.originCurrency)
                    ?: toCurrencyCode(type.name)
                    ?: toCurrencyCode(type.chineseName)
                // With no code found, the first non-blank name or Chinese name is shown as the
                // symbol, or "$" if both are blank.
                if (code.isNullOrBlank()) {
                    sequenceOf(type.name, type.chineseName)
                        .mapNotNull { it?.trim()?.takeIf { text -> text.isNotBlank() } }
                        .firstOrNull()
                        .orEmpty()
                        .ifBlank { "$" }
                } else {
                    // Lookup order is the fixed table, then the JDK symbol for the default locale
                    // if it differs from the code, then the code itself. runCatching covers codes
                    // that Currency.getInstance rejects.
                    CODE_SYMBOLS[code]
                        ?: runCatching {
                            Currency.getInstance(code).getSymbol(Locale.getDefault())
                                .takeIf { it != code }
                        }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: code
                }
            } ?: "$"
            val format = ShopCurrencyFormat.resolve(shopInfo.currencyFormat)
            CurrencyConfiguration(
                decimalPlaces = decimalPlaces,
                calculation = calculation,
                symbol = symbol,
                format = format
            )
        }
        // Data-class equality compares all four fields, so the state is written only on a real
        // change.
        if (currencyConfigurationState.value != nextConfiguration) {
            currencyConfigurationState.value = nextConfiguration
        }
    }

    fun currencyCalculation(): ShopCurrencyCalculation =
        currencyConfigurationState.value.calculation

    fun decimalPlaces(): Int =
        currencyConfigurationState.value.decimalPlaces

    fun format(
        amount: BigDecimal,
        spaceAfterSymbol: Boolean = false,
        decimalPlaces: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): String {
        // Read once so that symbol and format come from the same configuration.
        val currency = currencyConfigurationState.value
        val value = amount
            .setScale(
                normalizeDecimalPlaces(decimalPlaces),
                calculation.roundingMode
            )
        // The sign comes from the rounded value, so an amount that rounds to zero, such as -0.004
        // at two places, prints with no minus.
        val sign = if (value.signum() < 0) "-" else ""
        val symbol = currency.symbol
        val separator = if (spaceAfterSymbol) " " else ""
        val absoluteValue = value.abs()
        // Absolute value with trailing zeros stripped, e.g. 1234.50 becomes "1234.5".
        val plainNumber = formatNumber(
            amount = absoluteValue,
            stripZeros = true,
            decimalPlaces = decimalPlaces,
            calculation = calculation
        )
        val format = currency.format
        val groupedNumber = if (format == ShopCurrencyFormat.PLAIN) {
            plainNumber
        } else {
            // Example: for "1234567.5" decimalIndex is 7, so a grouping separator goes before
            // indices 1 and 4, giving "1,234,567.5" when the separator is a comma. The dot itself
            // is swapped for the format's decimal separator. With no dot, decimalIndex equals the
            // length and every digit counts toward grouping.
            val decimalIndex = plainNumber.indexOf('.').takeIf { it >= 0 } ?: plainNumber.length
            val hasSign = plainNumber.startsWith('-') || plainNumber.startsWith('+')
            buildString(plainNumber.length + decimalIndex / 3) {
                plainNumber.forEachIndexed { index, char ->
                    val shouldGroup = index > (if (hasSign) 1 else 0) &&
                        index < decimalIndex &&
                        (decimalIndex - index) % 3 == 0
                    if (shouldGroup) {
                        format.groupingSeparator?.let { append(it) }
                    }
                    append(if (index == decimalIndex) format.decimalSeparator else char)
                }
            }
        }
        return sign + symbol + separator + groupedNumber
    }

    fun formatNumber(
        amount: BigDecimal,
        stripZeros: Boolean = false,
        decimalPlaces: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): String {
        var value = amount
            .setScale(
                normalizeDecimalPlaces(decimalPlaces),
                calculation.roundingMode
            )
        // Zero is rebuilt with scale 0 so that it prints "0"; other values drop trailing zeros,
        // and toPlainString keeps 100 as "100" rather than exponent form.
        if (stripZeros) {
            value = if (value.signum() == 0) {
                BigDecimal(BigInteger.ZERO, 0)
            } else {
                value.stripTrailingZeros()
            }
        }
        return value.toPlainString()
    }


    fun round(
        amount: BigDecimal,
        decimalPlaces: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): BigDecimal {
        return amount.setScale(normalizeDecimalPlaces(decimalPlaces), calculation.roundingMode)
    }

    /**
     * Example at two places: 12.345 becomes 1234.5 and is then rounded to a whole number by the
     * rounding mode. longValueExact throws ArithmeticException when the result falls outside the
     * Long range.
     */
    fun toMinorUnit(
        amount: BigDecimal,
        decimalPlaces: Int,
        calculation: ShopCurrencyCalculation
    ): Long {
        return amount
            .movePointRight(normalizeDecimalPlaces(decimalPlaces))
            .setScale(0, calculation.roundingMode)
            .longValueExact()
    }

    /**
     * Each operand is rounded before subtracting, so the result is the difference of the rounded
     * values: under a half-up mode, 1.005 − 0.004 at two places is 1.01 − 0.00 = 1.01.
     */
    fun subtractRounded(
        amount: BigDecimal,
        value: BigDecimal,
        decimalPlaces: Int,
        calculation: ShopCurrencyCalculation
    ): BigDecimal {
        val scale = normalizeDecimalPlaces(decimalPlaces)
        val roundingMode = calculation.roundingMode
        return amount
            .setScale(scale, roundingMode)
            .subtract(
                value.setScale(scale, roundingMode)
            )
    }

    /**
     * Accepts only three letters after trimming and uppercasing, so "usd" gives "USD" and "US$"
     * gives null; "RMB" is mapped to "CNY".
     */
    private fun toCurrencyCode(value: String?): String? {
        val code = value.orEmpty().trim().uppercase(Locale.ROOT)
        if (
            code.isBlank() ||
            Pattern.compile("[A-Z]{3}").matcher(code).matches().not()
        ) {
            return null
        }
        return if (code == "RMB") "CNY" else code
    }

    /**
     * Null means two places, and other values are clamped, so 5 becomes 3 and -1 becomes 0.
     */
    internal fun normalizeDecimalPlaces(decimalPlaces: Int?): Int =
        (decimalPlaces ?: 2).coerceIn(0, 3)

}
