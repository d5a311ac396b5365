/*
 * Compares values so that decimals differing only in trailing zeros count as equal, and reads
 * typed sync fields out of fastjson objects. same walks lists and maps recursively and, for any
 * other pair, compares the results of normalized, which rebuilds listed entities with their
 * decimal fields stripped. The sync readers look a field up by name, return null when it is
 * missing or JSON null, and throw IllegalArgumentException naming the field when the stored value
 * has the wrong type. syncLong and syncInt share one integral conversion, so both accept and
 * reject the same value types.
 */
@file:JvmName("MathKt")

package com.selvero.xyxpos.sync.order

import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.drawscope.scale
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshot
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.sync.order.OrderPaymentResultDurabilityPolicy
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Volatile, so a value set on one thread is seen by reads on any other thread; it starts as null.
 */
@Volatile
internal var coordinator: OrderPaymentResultDurabilityPolicy? = null

/**
 * Zero of any scale becomes 0 with scale 0, and other decimals lose trailing zeros. So 1.50
 * becomes 1.5 and 0.000 becomes 0. BigDecimal equality counts the scale, so without this 1.5 and
 * 1.50 differ. Listed entities get the same treatment on their decimal fields, and any other value
 * is returned unchanged.
 */
internal fun normalized(value: Any?): Any? {
    // Every zero is rebuilt explicitly so that all zeros share scale 0. Stripping can give a
    // negative scale: 100.00 and 100 both become 1E+2, so they still compare equal. A
    // GoodsInfoEntity with price 12.00 and taxes 0.00 comes back with price 12 and taxes 0; a null
    // field stays null.
    return when (value) {
        is BigDecimal -> if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()
        is GoodsInfoEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            taxes = value.taxes?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            vipPrice = value.vipPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is GoodsPackageEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )
        is GoodsPracticeEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )
        is GoodsIngredientEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            costPrice = value.costPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is AssGoodsSpecificationEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            vipPrice = value.vipPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            costPrice = value.costPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is AssPackageGoodsEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is GoodsInventoryEntity -> value.copy(
            count = value.count?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            deductCount = value.deductCount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            remainToday = value.remainToday?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            dailyLimit = value.dailyLimit?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is OrderGoodsItemEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            discountPrice = value.discountPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            vipPrice = value.vipPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            quantity = value.quantity?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            mealedCount = value.mealedCount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            refundCount = value.refundCount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            practiceAmount = value.practiceAmount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            ingredientAmount = value.ingredientAmount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is OrderPackageItemEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )
        is GoodsInventorySnapshot -> value.copy(
            setCount = if (value.setCount.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.setCount.stripTrailingZeros(),
            remainToday = if (value.remainToday.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.remainToday.stripTrailingZeros(),
        )

        is MemberRechargeRecordEntity -> value.copy(
            amount = if (value.amount.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.amount.stripTrailingZeros(),
        )

        else -> value
    }
}

/** Deep comparison that treats decimals equal when they differ only in trailing zeros. */
fun same(left: Any?, right: Any?): Boolean {
    // Equal values, or two nulls, match without normalizing.
    if (left == right) {
        return true
    }
    // When exactly one side is null they cannot match, and normalized returns null only for null,
    // so skipping it loses nothing.
    if (left == null || right == null) {
        return false
    }
    // Lists match only element by element in the same order.
    if (left is List<*> && right is List<*>) {
        // [1.50, 2] matches [1.5, 2.0], but [1.5] never matches [1.5, 0] because the sizes differ.
        // A List paired with a non-List falls through to plain equality.
        return left.size == right.size && left.indices.all { same(left[it], right[it]) }
    }
    // Maps must have identical key sets, and values are compared recursively.
    if (left is Map<*, *> && right is Map<*, *>) {
        // Keys use plain equality, not same, so maps keyed by 1.5 and 1.50 differ even when their
        // values match.
        return left.keys == right.keys && left.keys.all { same(left[it], right[it]) }
    }
    // Other values compare with equals after decimal normalization.
    return normalized(left) == normalized(right)
}

/**
 * fastjson's get returns the parsed value as it is stored, so the type check happens in the shared
 * reader. BigDecimal 12.0 gives 12, while 12.5, a BigInteger beyond the Long range, a Double and
 * the string "12" all throw.
 */
fun JSONObject.syncLong(name: String): Long? =
    get(name).builtInSyncLong(name)

/**
 * Only an integral number is accepted (a decimal with a fraction or a string throws); null stays
 * null.
 */
private fun Any?.builtInSyncLong(name: String): Long? = when (this) {
    // Each branch that yields null for a non-null value (a fraction, an overflow, an unlisted
    // type) reaches the elvis below and throws. Only a null value returns null.
    null -> null
    is Long -> this
    is Int, is Short, is Byte -> (this as Number).toLong()
    is BigInteger -> runCatching { longValueExact() }.getOrNull()
    is BigDecimal -> runCatching { longValueExact() }.getOrNull()
    else -> null
} ?: if (this == null) null else throw IllegalArgumentException("Invalid sync long field=$name value=$this")

/**
 * A missing field reads as 0.
 */
fun JSONObject.syncLongValue(name: String): Long =
    syncLong(name) ?: 0L

internal fun JSONObject.syncInt(name: String): Int? {
    val value = get(name)

    // A wrong type throws here, from the Long reader with its "sync long" message, before the Int
    // range is checked; so the string "5" is reported as an invalid long.
    val longValue = value.builtInSyncLong(name)
        ?: return null
    // A value outside the Int range throws, e.g. 2147483648.
    if (longValue !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
        throw IllegalArgumentException("Invalid sync integer field=$name value=$value")
    }
    // The range check above makes this conversion exact.
    return longValue.toInt()
}

internal fun JSONObject.syncBoolean(name: String): Boolean? {
    // A missing key and an explicit JSON null both give null.
    val value = get(name)
        ?: return null
    // Only a real Boolean is accepted; the string "true" throws.
    if (value !is Boolean) {
        throw IllegalArgumentException("Invalid sync boolean field=$name value=$value")
    }
    return value
}

/**
 * Nested JSON objects are held as JSONObject, so only a real object passes. An array, string or
 * number under the name throws, and a missing key or JSON null gives null.
 */
internal fun JSONObject.syncObject(name: String): JSONObject? {
    val value = get(name)
        ?: return null
    if (value !is JSONObject) {
        throw IllegalArgumentException("Invalid sync object field=$name value=$value")
    }
    return value
}

/**
 * The same rule applies here: only a JSONArray passes, and a JSON object or a string under the
 * name throws.
 */
internal fun JSONObject.syncArray(name: String): JSONArray? {
    val value = get(name)
        ?: return null
    if (value !is JSONArray) {
        throw IllegalArgumentException("Invalid sync array field=$name value=$value")
    }
    return value
}
