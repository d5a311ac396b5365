/*
 * Parses an order item's stored ingredient value into per-ingredient counts and renders them as
 * display text. formatSelectedIngredients accepts a JSON array, a bracketed-id text form or a
 * plain separated list, and merges duplicates by summing their counts. The two build methods then
 * add lookup names, prices and a quantity on top of that parsed result.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import org.json.JSONArray

internal object OrderItemOptionDisplayFormatter {
    fun formatSelectedIngredients(ingredientValue: String?): List<IngredientSelection> {
        val value = ingredientValue.orEmpty().trim()
        if (value.isEmpty()) return emptyList()

        // Keyed by ingredient id or token; a repeated key adds its count to the existing total
        // rather than replacing it.
        val selections = linkedMapOf<String, Int>()

        when {
            value.startsWith("[") -> {
                // A JSON parse error is caught here, so text that is not valid JSON yields no
                // selections instead of an exception.
                runCatching {
                    val array = JSONArray(value)
                    for (index in 0 until array.length()) {
                        val obj = array.optJSONObject(index) ?: continue
                        val ingredientId = obj.optString("ingredientId").trim()
                        if (ingredientId.isEmpty()) continue
                        // A missing quantity counts as 1, and zero or negative values are raised
                        // to 1; for example, quantities 0 and 2 for the same id sum to 3.
                        val quantity = obj.optInt("quantity", 1).coerceAtLeast(1)
                        selections[ingredientId] = (selections[ingredientId] ?: 0) + quantity
                    }
                }
            }

            value.contains("[") && value.contains("]:") -> {
                // Group 1 is the text inside the brackets, and group 2 is the text inside the
                // first parentheses after the colon.
                val regex = Regex("\\[(.+?)]\\s*:[^(]*\\(([^)]*)\\)")
                regex.findAll(value).forEach { match ->
                    val ingredientId = match.groupValues[1].trim()
                    if (ingredientId.isEmpty()) return@forEach
                    val details = match.groupValues[2]
                    val quantityRegex = Regex("说话用:\\s*(\\d+)份|份:\\s*(\\d+)")
                    // Takes the first non-blank capture from either alternative; no match or an
                    // unparsable number counts as 1.
                    val quantity = quantityRegex.find(details)?.groupValues
                        ?.drop(1)
                        ?.firstOrNull { it.isNotBlank() }
                        ?.toIntOrNull()
                        ?.coerceAtLeast(1)
                        ?: 1
                    selections[ingredientId] = (selections[ingredientId] ?: 0) + quantity
                }
            }

            else -> {
                // Each non-empty token counts once per occurrence, so "a,b.a" gives a=2 and b=1.
                value.split(Regex("[。,，.]"))
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .forEach { token ->
                        selections[token] = (selections[token] ?: 0) + 1
                    }
            }
        }

        // Sorting uses plain string order, so a key of "10" comes before "9".
        return selections.entries
            .sortedBy { it.key }
            .map { (name, count) -> IngredientSelection(name = name, count = count) }
    }

    fun buildIngredientDisplayText(
        ingredientValue: String?,
        optionLookup: Map<String, GoodsIngredientEntity>,
    ): String {
        // Each selection is looked up by its key, and a blank or missing option name falls back to
        // that key. Only a price above zero adds a two-decimal surcharge suffix.
        return formatSelectedIngredients(ingredientValue).joinToString(" ") { selection ->
            val option = optionLookup[selection.name]
            val displayName = option?.name?.takeIf { it.isNotBlank() } ?: selection.name
            val price = option?.price
            if (price != null && price > BigDecimal.ZERO) {
                "$displayName ${selection.count}份 (+${CoreMoneyFormatter.formatNumber(price, decimalPlaces = 2)})"
            } else {
                "$displayName ${selection.count}份"
            }
        }
    }

    fun buildMaterialDisplayText(
        ingredientValue: String?,
        quantity: BigDecimal?,
        optionLookup: Map<String, GoodsIngredientEntity>,
    ): String {
        // Blank ingredient text is replaced by a fixed default label. The quantity is shown
        // without trailing zeros, so 2.50 appears as 2.5, and a null quantity appears as 1.
        val base = buildIngredientDisplayText(ingredientValue, optionLookup).ifBlank { "默认配置" }
        return "$base x ${quantity?.stripTrailingZeros()?.toPlainString() ?: "1"}"
    }

    data class IngredientSelection(
        val name: String,
        val count: Int,
    )
}
