package com.selvero.xyxpos.core.data.shop

/** How amounts are written: the thousands grouping mark, if any, and the decimal mark. */
enum class ShopCurrencyFormat(val groupingSeparator: Char?, val decimalSeparator: Char) {
    PLAIN(null, '.'),
    COMMA(',', '.'),
    DOT('.', ','),
    SPACE(' ', ',');

    companion object {
        /** Matched by name; a missing or unknown value is PLAIN. */
        @JvmStatic
        fun resolve(value: String?): ShopCurrencyFormat =
            entries.firstOrNull { it.name == value } ?: PLAIN
    }
}
