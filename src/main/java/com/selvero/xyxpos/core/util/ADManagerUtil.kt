/*
 * Builds and serves a per-shop, in-memory advertising cache, and turns remote advertising JSON
 * into plan and material entities. refreshCache reads one shop's plans and materials from Room,
 * groups them by targetSrc in ascending key order, and publishes them as one ScopedAdCache before
 * notifying cacheChangeListeners. peekCacheList and isMemorySnapshotConsistent only read that
 * snapshot, and ignore it when its shopId differs from the shop asked about. parseRemoteSnapshot
 * does not touch the cache: it merges top-level and per-plan materials, fills columns from the
 * table schema, and keeps only materials whose plan was parsed.
 */
package com.selvero.xyxpos.core.util

import android.util.Log

import androidx.room.util.TableInfo

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope

import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 广告缓存管理工具
 * <p>
 * 核心功能：
 * 1. 全局唯一实例，管理广告内存缓存
 * 2. 缓存结构：按 targetSrc → 计划列表 → 每个计划对应素材列表
 * 3. 默认排序：targetSrc 字符串升序，计划 id 升序，素材 sortOrder 升序（空值在后）
 * 4. 提供刷新、缓存获取能力
 *
 * 使用方式：
 * ADManagerUtil.refreshCache()
 */
object ADManagerUtil {

    /**
     * 广告缓存变更监听器，每次刷新缓存后逐个通知。
     */
    val cacheChangeListeners = CopyOnWriteArraySet<() -> Unit>()

    /** 单一内存快照：发布时同时携带 shopId 与 target 结构。 */
    @Volatile var scopedCache: ScopedAdCache? = null

    /**
     * 仅返回当前门店的内存缓存快照；不触发刷新，也不查询数据库。
     * 没有当前门店、没有缓存或缓存属于其他门店时返回 null。
     */
    public fun peekCacheList(): List<ADTargetCache>? {
        // Without a current shop there is nothing to match the snapshot against, so null is
        // returned rather than another shop's data.
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return null
        // The volatile field is read once, so the shopId check and the returned targets come from
        // the same snapshot even while refreshCache publishes.
        return scopedCache?.takeIf { snapshot -> snapshot.shopId == shopId }?.targets
    }


    /**
     * 同步刷新缓存。
     * A. 从 Room 同步拉取广告计划和素材，并用纯内存索引组装缓存，避免 N+1 查询；
     * B. 确认门店作用域未变化后再发布完整缓存快照；
     * C. 逐个通知监听器，单个监听器失败只记录日志。
     */
    fun refreshCache(
        database: CoreRoomDatabase = CoreDatabaseManager.database,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<ADTargetCache> {
        // Both reads run synchronously on the calling thread.
        val plans = database.adPlanDao().getAll(shopId)
        val materials = database.adMaterialDao().getAll(shopId)
        // One in-memory index by planId replaces a query per plan; materials whose planId matches
        // no plan are never attached.
        val materialByPlanId = materials.groupBy { it.planId }
        // A null targetSrc joins the "" group, which sorts first; keys null, "b", "a" give groups
        // "", "a", "b". Materials with equal sortOrder keep a fixed order through the id tie-break.
        val targets = plans.groupBy { it.targetSrc.orEmpty() }.toSortedMap().map { (targetSrc, targetPlans) ->
            ADTargetCache(
                targetSrc = targetSrc,
                plans = targetPlans.sortedWith(compareBy<AdPlanEntity> { it.id }).map { plan ->
                    ADPlanCache(
                        plan = plan,
                        adMaterials = materialByPlanId[plan.id].orEmpty()
                            .sortedWith(compareBy<AdMaterialEntity> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.id })
                    )
                }
            )
        }
        // If this throws, the previous snapshot stays published and no listener is notified.
        ShopDataScope.requireUnchanged(shopId)
        // One write of a fully built snapshot means readers see either the old cache or the new
        // one, never a partial one.
        scopedCache = ScopedAdCache(shopId = shopId, targets = targets)
        // CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed during
        // notification do not disturb this loop.
        cacheChangeListeners.forEach { listener ->
            runCatching(listener).onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown; any other listener failure is logged and the remaining
                // listeners still run.
                Log.e("ADManagerUtil", "广告缓存监听失败 shopId=$shopId", throwable)
            }
        }
        return targets
    }

    /** @return 若内存快照与远端快照一致（按 id 比较），返回 true */
    fun isMemorySnapshotConsistent(
        shopId: Long,
        remotePlans: ArrayList<AdPlanEntity>,
        remoteMaterials: ArrayList<AdMaterialEntity>
    ): Boolean {
        // A missing snapshot, or one for another shop, counts as inconsistent.
        val memShop = scopedCache?.takeIf { snapshot -> snapshot.shopId == shopId } ?: return false
        // Plans are flattened in cache order (targetSrc, id) and then compared by id.
        val memPlans: ArrayList<AdPlanEntity> =
            memShop.targets.flatMapTo(arrayListOf()) { t -> t.plans.map { it.plan } }
        // A material whose planId had no plan never entered the cache, so it is absent from this
        // list.
        val memMaterials: ArrayList<AdMaterialEntity> =
            memShop.targets.flatMapTo(arrayListOf()) { t -> t.plans.flatMap { it.adMaterials } }
        // 按 id 比较
        return !HandlerCompat.compare(remotePlans, memPlans) { plan -> plan.id }.changed &&
            !HandlerCompat.compare(remoteMaterials, memMaterials) { material -> material.id }.changed
    }

    /** 解析远端广告快照 */
    fun parseRemoteSnapshot(root: JSONObject, database: CoreRoomDatabase): RemoteAdSnapshot {
        // A data field that is present but not an object is rejected, with the whole root in the
        // message; a missing data field means the root itself holds the arrays.
        val dataObj = root["data"]?.let { data ->
            if (data is JSONObject) data
            else throw IllegalArgumentException("广告 data 不是对象 raw=${JSON.toJSONString(root)}")
        } ?: root

        val plansArr = dataObj.requiredArray("adPlans")
        val config = plansArr.toList()
        val materialsArr = dataObj.requiredArray("adMaterials")
        val remoteMaterials = materialsArr.toList()
        // 收集各计划内嵌的素材列表
        val plansList = config.mapNotNull { it as? JSONObject }
            .flatMap { plan ->
                val objectArray = plan["adMaterialList"] as? JSONArray
                // A plan without an adMaterialList contributes nothing, and non-object entries in
                // that list are dropped.
                objectArray?.mapNotNull { it as? JSONObject }.orEmpty()
            }
        // 仅对 JSONObject 元素去重，其余元素原样保留
        val seen = LinkedHashSet<Any?>()
        // Top-level materials come first, so when an embedded material equals one already seen,
        // only the first copy is kept.
        val all = (remoteMaterials + plansList).filter { it !is JSONObject || seen.add(it) }

        val tables = mapOf("ad_plan" to config, "ad_material" to all)
        val shopId = ShopDataScope.requireCurrentShopId()
        val cleanMaterialIds = ArrayList<String>()
        // Ids come from the raw plan objects before preparation, and the planId predicate passed
        // to prepare checks against this set.
        val remotePlanIds = tables.getValue("ad_plan").mapNotNull { it as? JSONObject }
            .mapNotNull { DpKt.readableForSelection("id", it) }
            .toSet()
        // 字段补全 + 数据清洗
        val table = prepare(
            tables,
            { tableName ->
                TableInfo.read(database.openHelper.readableDatabase, tableName).columns.keys
                    .associateWith { column -> if (column == "shop_id") shopId else null }
            },
            { planId -> planId in remotePlanIds },
            { rowId -> cleanMaterialIds.add("shopId=$shopId id=$rowId") }
        )


        // The shop id is re-read from ShopDataScope for every row; plans are ordered by id.
        val plans = table.getValue("ad_plan").let { r -> r as Iterable<Map<String, Any?>> }
            .map { CursorUtil.plan(JSONObject(it), ShopDataScope.requireCurrentShopId()) }
            .sortedBy { it.id }
        // A hash set keeps the planId lookup in the material filter below constant-time.
        val validPlanIds = LinkedHashSet<Long>().apply { plans.forEach { add(it.id) } }

        // Materials whose plan was not parsed are dropped; a material with planId 7 is removed
        // when no parsed plan has id 7.
        val materials = table.getValue("ad_material").let { r -> r as Iterable<Map<String, Any?>> }
            .map { CursorUtil.material(JSONObject(it), ShopDataScope.requireCurrentShopId()) }
            .filter { it.planId in validPlanIds }
            .sortedBy { it.sortOrder ?: Int.MAX_VALUE }
        return RemoteAdSnapshot(plans = plans, materials = materials, cleanMaterialIds = cleanMaterialIds)
    }

    /** 远端解析结果：计划、素材及清洗记录。 */
    data class RemoteAdSnapshot(
        val plans: List<AdPlanEntity>,
        val materials: List<AdMaterialEntity>,
        val cleanMaterialIds: ArrayList<String>
    )

    /** 广告缓存快照，携带所属门店 shopId。 */
    data class ScopedAdCache(
        val shopId: Long,
        val targets: List<ADTargetCache>
    )
}

/**
 * 按 targetSrc 分组的缓存对象，持有该分组下的计划及其素材。
 */
data class ADTargetCache(val targetSrc: String, val plans: List<ADPlanCache>)

/** The array under [field]; anything else is rejected with the whole object in the message. */
internal fun JSONObject.requiredArray(field: String): JSONArray {
    val value = this[field]
    // The whole source object is included in the error to show what was received.
    require(value is JSONArray) {
        "\u5e7f\u544a\u5fc5\u9700\u6570\u7ec4\u7f3a\u5931\u6216\u7c7b\u578b\u9519\u8bef field=$field raw=${JSON.toJSONString(this)}"
    }
    return value
}

/**
 * Field completion and cleaning of remote advertising rows: each object row keeps only the
 * table's columns, starting from [columnDefaults] and taking the row's own values over them;
 * rows that are not objects are dropped. An ad_material row whose planId is missing or fails
 * [isKnownPlanId] is dropped and its id handed to [onCleaned].
 */
internal fun prepare(
    tables: Map<String, List<Any?>>,
    columnDefaults: (String) -> Map<String, Any?>,
    isKnownPlanId: (Long) -> Boolean,
    onCleaned: (Any?) -> Unit,
): Map<String, List<Map<String, Any?>>> = tables.mapValues { (tableName, rows) ->
    val defaults = columnDefaults(tableName)
    rows.mapNotNull { row ->
        val source = row as? Map<*, *> ?: return@mapNotNull null
        if (tableName == "ad_material") {
            val planId = DpKt.readableForSelection("planId", source)
            if (planId == null || !isKnownPlanId(planId)) {
                onCleaned(source["id"])
                return@mapNotNull null
            }
        }
        LinkedHashMap(defaults).apply {
            for (column in defaults.keys) {
                if (source.containsKey(column)) put(column, source[column])
            }
        }
    }
}
