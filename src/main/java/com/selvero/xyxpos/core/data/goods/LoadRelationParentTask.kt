/*
 * Resolves a relation's parent from the local database when the current remote batch does not
 * already carry it. params.text must hold a CoreRoomDatabase and params.style a
 * ShopDataScopeToken, or the casts throw ClassCastException. The found entity replaces
 * rowsByParent's list for parentId with a single JSON row.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.hjq.toast.ToastParams

// Loads a relation's parent (mode 0: goods, otherwise: package) from the database into rowsByParent.
internal class LoadRelationParentTask(
    private val rows: GoodsAggregateSnapshotWriter.Rows,
    private val params: ToastParams,
    private val parentId: Long,
    private val rowsByParent: LinkedHashMap<Long, MutableList<Any?>>,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                // With rows.present set, the parent had to be in the remote rows, so a miss is an
                // error instead of a database fallback.
                if (rows.present) throw IllegalArgumentException("关系父项不在本轮完整菜品列表 goodsId=$parentId")
                val database = params.text as CoreRoomDatabase
                // Both parentId and the token's shopId go to getById, and a null result throws
                // rather than leaving the key empty.
                val entity = database.goodsInfoDao().getById(parentId, (params.style as ShopDataScopeToken).shopId)
                    ?: throw IllegalArgumentException("商品关系父项不存在 goodsId=$parentId")
                // Converting to JSON makes the parent look like a remote row, and put replaces any
                // list already under parentId.
                JSON.toJSON(entity, SerializeConfig.getGlobalInstance())
                    .let { rowsByParent.put(parentId, mutableListOf(it)) }
            }
            else -> {
                // Any mode other than 0 lands here and repeats the same checks against
                // goodsPackageDao.
                if (rows.present) throw IllegalArgumentException("关系父项不在本轮完整套餐列表 packageId=$parentId")
                val database = params.text as CoreRoomDatabase
                val entity = database.goodsPackageDao().getById(parentId, (params.style as ShopDataScopeToken).shopId)
                    ?: throw IllegalArgumentException("套餐关系父项不存在 packageId=$parentId")
                JSON.toJSON(entity, SerializeConfig.getGlobalInstance())
                    .let { rowsByParent.put(parentId, mutableListOf(it)) }
            }
        }
    }
}
