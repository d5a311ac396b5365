/*
 * Stores goods-status snapshot versions in the core key-value table: one per changed target, one
 * per recorded absence, and one running sequence per shop. A version is a (sequence, term) pair
 * held as JSON. The term comes from the currentTerm callback, and each read or write first checks
 * the version against it, so a version of another term never counts as accepted. next hands out
 * the following sequence and records it for each item. isAlreadyAccepted and absentAtOrAfter let a
 * caller skip versions that are no newer than the stored one.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    /**
     * Volatile, so a callback set on one thread is seen by the others. While it is null, or when
     * it returns a blank term, requireTerm throws MASTER_UNAVAILABLE.
     */
    @Volatile
    @JvmField
    var currentTerm: ((ShopDataScopeToken) -> String?)? = null

    /**
     * For shop 5, type X and goods 9 the key is "goods_status_snapshot:5:absent:X:goods:9". A null
     * goodsId leaves off the ":goods:" suffix.
     */
    @JvmStatic
    fun absenceKey(type: GoodsStatusTargetType, scopeToken: ShopDataScopeToken, goodsId: Long?): String =
        "goods_status_snapshot:${scopeToken.shopId}:absent:${type.name}${goodsId?.let { ":goods:$it" }.orEmpty()}"

    @JvmStatic
    fun absentAtOrAfter(
        type: GoodsStatusTargetType,
        scopeToken: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion,
        goodsId: Long?
    ): Boolean {
        validate(scopeToken, version)
        // A stored value that fails to decode throws here rather than reading as absent.
        val stored = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(absenceKey(type, scopeToken, goodsId))?.value?.let(::decode)
        return stored != null && stored.term == version.term && stored.sequence >= version.sequence
    }

    @JvmStatic
    fun decode(json: String): GoodsStatusSnapshotVersion {
        val root = JSON.parseObject(json)
        // A missing "term" fails at this assignment, because the non-null declaration makes Kotlin
        // check the platform value for null.
        val term: String = root.getString("term")
        // A missing sequence reads as 0, which the require below rejects.
        val sequence = root.getLongValue("sequence")
        val version = GoodsStatusSnapshotVersion(sequence, term)
        require(term.isNotBlank() && sequence > 0) { "GOODS_STATUS_VERSION_INVALID" }
        return version
    }

    @JvmStatic
    fun isAlreadyAccepted(
        item: GoodsStatusChangedItem,
        scopeToken: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion
    ): Boolean {
        validate(scopeToken, version)
        val stored = CoreDatabaseManager.database.coreKeyValueDao().getByKey(key(item, scopeToken))
            ?.value?.let(::decode)
        // A stored (A, 4) accepts an incoming (A, 3) or (A, 4) but not (A, 5). A stored version of
        // term B never accepts an incoming version of term A.
        return stored != null && stored.term == version.term && stored.sequence >= version.sequence
    }

    @JvmStatic
    fun key(item: GoodsStatusChangedItem, scopeToken: ShopDataScopeToken): String =
        "goods_status_snapshot:${scopeToken.shopId}:${item.targetType.name}:${item.targetId}"

    @JvmStatic
    fun next(
        items: List<GoodsStatusChangedItem>,
        scopeToken: ShopDataScopeToken,
        expectedTerm: String
    ): GoodsStatusSnapshotVersion {
        // The term check runs before anything is read, so a change of term throws MASTER_CHANGED
        // instead of continuing an old sequence.
        requireTerm(scopeToken).let { currentTerm -> check(currentTerm == expectedTerm) { "MASTER_CHANGED" } }
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        val sequenceKey = "goods_status_snapshot:${scopeToken.shopId}:sequence"
        // A stored sequence of another term is ignored, so the count restarts. Stored (A, 6) with
        // expectedTerm A gives (A, 7), while stored (B, 6) gives (A, 1).
        val current = dao.getByKey(sequenceKey)
            ?.value?.let(::decode)
            ?.takeIf { it.term == expectedTerm }
            ?.sequence ?: 0L
        // Keeps the +1 below from overflowing.
        check(current >= 0L && current < Long.MAX_VALUE) { "GOODS_STATUS_SEQUENCE_INVALID" }
        val version = GoodsStatusSnapshotVersion(current + 1L, expectedTerm)
        dao.insertOrReplace(CoreKeyValueEntity(sequenceKey, JSON.toJSONString(version)))
        // The sequence is written before the items, and record validates the version against the
        // term again for each item.
        items.forEach { record(it, scopeToken, version) }
        return version
    }

    @JvmStatic
    fun record(
        item: GoodsStatusChangedItem,
        scopeToken: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion
    ) {
        validate(scopeToken, version)
        CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(key(item, scopeToken), JSON.toJSONString(version))
        )
    }

    @JvmStatic
    fun recordAbsence(
        type: GoodsStatusTargetType,
        scopeToken: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion,
        goodsId: Long?
    ) {
        // Writes only when the stored absence is missing, of another term, or older. This way a
        // late, older version never replaces a newer absence.
        if (!absentAtOrAfter(type, scopeToken, version, goodsId)) {
            CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    absenceKey(type, scopeToken, goodsId),
                    JSON.toJSONString(version)
                )
            )
        }
    }

    @JvmStatic
    fun requireTerm(scopeToken: ShopDataScopeToken): String {
        // The scope check comes first, so a scope switch is reported before the term is looked up.
        ShopDataScope.requireUnchanged(scopeToken)
        return currentTerm?.invoke(scopeToken)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    }

    @JvmStatic
    fun validate(scopeToken: ShopDataScopeToken, version: GoodsStatusSnapshotVersion) {
        // A malformed version throws IllegalArgumentException, while a term that has moved on
        // throws IllegalStateException MASTER_CHANGED.
        require(version.term.isNotBlank() && version.sequence > 0) { "GOODS_STATUS_VERSION_INVALID" }
        check(requireTerm(scopeToken) == version.term) { "MASTER_CHANGED" }
    }
}
