/*
 * Dispatches one of many small functions on a selectorId fixed at construction. One instance per
 * id can be passed wherever a (Any?) -> Any? is expected and reused freely, since it holds no
 * other state. Each branch casts its argument to the one type it handles and returns one of three
 * things: a key taken from it (an id, a deptId, a sort bucket or a time string), an entity mapped
 * from a fastjson JSONObject, or Unit after a side effect. Most goods entity types get a
 * JSONObject mapper, an id key and a deptId key.
 */
package com.selvero.xyxpos.core.data.ad

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Key selectors, JSON mappers and callbacks shared by the ad, desk, order and goods data code;
 * [selectorId] picks which one runs.
 */
class AdSnapshotSelector(private val selectorId: Int) : (Any?) -> Any? {
    /**
     * Only the cast ties the argument to selectorId. A null or wrongly typed argument throws at
     * the cast, before the branch does any work.
     */
    override fun invoke(o: Any?): Any? {
        when (selectorId) {
            0 -> {
                val entity = o as AdPlanEntity
                return entity.id
            }
            1 -> {
                val language = o as AppLanguage
                // The call is posted to CustomerDisplayManager.mainHandler rather than run inline,
                // so it executes on that handler's thread after invoke returns: the display takes
                // the language and its presentation is rebuilt.
                CustomerDisplayManager.mainHandler.post { CustomerDisplayManager.languageChangedListener(language) }
                return Unit
            }
            2 -> {
                val entity = o as AdMaterialEntity
                return entity.id
            }
            3 -> {
                val order = o as OrderInfoEntity
                // Groups the lifecycle status into three sort buckets
                return when (KdsStateStore.requireFromStorageValue(order.orderStatus).ordinal) {
                    // Ordinals 0 and 1 keep their own bucket and 2 through 6 share bucket 2. Any
                    // other ordinal throws NoWhenBranchMatchedException, so a new status constant needs a case
                    // here.
                    0 -> 0
                    1 -> 1
                    2, 3, 4, 5, 6 -> 2
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            4 -> {
                val order = o as OrderInfoEntity
                // A null order id becomes Long.MAX_VALUE, so an ascending sort puts such orders
                // after every order that has an id. For ids 5, null and 3 the keys are 5,
                // Long.MAX_VALUE and 3.
                return order.id ?: Long.MAX_VALUE
            }
            5 -> {
                val record = o as DeskRecordEntity
                val updateTime = record.updateTime ?: ""
                // A blank updateTime, including one made only of spaces, falls back to createTime.
                // A record with neither value yields the empty string. The key is a String, so
                // sorting on it compares text, not parsed times.
                return if (updateTime.isBlank()) record.createTime ?: "" else updateTime
            }
            6 -> {
                val record = o as DeskRecordEntity
                // Unlike selector 4, a null id maps to Long.MIN_VALUE, so an ascending sort puts
                // records without an id before all others.
                return record.id ?: Long.MIN_VALUE
            }
            7 -> {
                val entity = o as DeskModelEntity
                return entity.id
            }
            8 -> {
                val entity = o as DeskAreaEntity
                return entity.id
            }
            9 -> {
                val token = o as ShopDataScopeToken
                // Only logs a warning carrying the token's string form and returns Unit; nothing
                // is retried here.
                CoreLogger.w(
                    "DeskViewPublication",
                    "桌台视图恢复达到单轮上限，等待下次有效唤醒 token=" + token
                )
                return Unit
            }
            10 -> {
                val item = o as JSONObject
                // Selectors 10 through 28 work on goods data. JSON conversion is mostly left to
                // GoodsInfoManager, while 17 and 22 build their entities inline.
                return GoodsInfoManager.toPracticeCategoryEntity(item)
            }
            11 -> {
                val item = o as GoodsPracticeCategoryEntity
                return item.id
            }
            12 -> {
                val item = o as GoodsCategoryEntity
                return item.id
            }
            13 -> {
                val item = o as GoodsPracticeCategoryEntity
                return item.deptId
            }
            14 -> {
                val item = o as JSONObject
                return GoodsInfoManager.toIngredientCategoryEntity(item)
            }
            15 -> {
                val item = o as GoodsIngredientCategoryEntity
                return item.id
            }
            16 -> {
                val item = o as GoodsIngredientCategoryEntity
                return item.deptId
            }
            17 -> {
                val item = o as JSONObject
                // In fastjson, getLongValue yields 0 when id is missing or null. getLong,
                // getString, getBoolean and getInteger yield null instead, so only id is forced to
                // a value.
                return GoodsCategoryEntity(
                    item.getLongValue("id"), item.getLong("pid"),
                    item.getString("name"), item.getBoolean("status"), item.getInteger("sort"),
                    item.getInteger("level"), GoodsInfoManager.relationShopId(item)
                )
            }
            18 -> {
                val item = o as GoodsCategoryEntity
                return item.deptId
            }
            19 -> {
                val item = o as JSONObject
                return GoodsInfoManager.toGoodsPackageEntity(item)
            }
            20 -> {
                val item = o as GoodsPackageEntity
                return item.id
            }
            21 -> {
                val item = o as GoodsPackageEntity
                return item.deptId
            }
            22 -> {
                val item = o as JSONObject
                // As in selector 17, a missing id becomes 0 while the string fields stay null when
                // absent.
                return GoodsSpecificationEntity(
                    item.getLongValue("id"), item.getString("name"),
                    GoodsInfoManager.relationShopId(item), item.getString("createBy"),
                    item.getString("createTime")
                )
            }
            23 -> {
                val item = o as GoodsSpecificationEntity
                return item.id
            }
            24 -> {
                val item = o as GoodsSpecificationEntity
                return item.deptId
            }
            25 -> {
                val item = o as JSONObject
                return GoodsInfoManager.toPracticeEntity(item)
            }
            26 -> {
                val item = o as GoodsPracticeEntity
                return item.id
            }
            27 -> {
                val item = o as GoodsPracticeEntity
                return item.deptId
            }
            28 -> {
                val item = o as JSONObject
                return GoodsInfoManager.toIngredientEntity(item)
            }
            else -> {
                // Every selectorId outside 0 to 28, negative ones included, lands here. An unknown
                // id therefore fails at the cast unless the argument happens to be a
                // GoodsIngredientEntity.
                val item = o as GoodsIngredientEntity
                return item.id
            }
        }
    }
}
