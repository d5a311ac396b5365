/*
 * Normalizes BigDecimal inventory quantities to at most three decimals with trailing zeros
 * stripped, and turns any negative snapshot value into the -1 unlimited marker. format yields the
 * canonical text that the idempotency key hashes.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

internal object GoodsInventoryQuantity {
    val UNLIMITED: BigDecimal = BigDecimal(-1)
    val ZERO: BigDecimal = BigDecimal.ZERO

    // 上报给服务端的库存快照允许 -1 表示不限量，其它数量最多保留三位并去掉无意义零。
    fun normalize(value: BigDecimal): BigDecimal {
        if (value < ZERO) return UNLIMITED
        return normalizeDelta(value)
    }

    // 工作数量允许负数，同样最多保留三位并去掉无意义零。
    fun normalizeDelta(value: BigDecimal): BigDecimal {
        // Rounding is half-up, so 1.23456 becomes 1.235, and any zero result becomes a plain
        // scale-0 zero.
        return value.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().let { normalized ->
            if (normalized.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else normalized
        }
    }

    fun isPositive(value: BigDecimal): Boolean = value.signum() > 0

    fun format(value: BigDecimal): String {
        if (value < ZERO) return "-1"
        val normalized = normalize(value)
        return if (normalized.signum() == 0) "0" else normalized.stripTrailingZeros().toPlainString()
    }
}
