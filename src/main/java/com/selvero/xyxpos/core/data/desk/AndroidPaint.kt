package com.selvero.xyxpos.core.data.desk

import androidx.sqlite.db.SimpleSQLiteQuery
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * The desk snapshot writer, which the shrinker had merged into Compose's `AndroidPaint`; its
 * callers keep those field names: [internalPaint] is the database, [internalShader] the shop
 * token, [_blendMode] the count of rows written and [internalColorFilter] the failures
 * (`step: message`). [apply] writes a backend desk snapshot (kind 2) into the shop's desk areas,
 * models and desks; each row is its own step, so one bad row fails alone.
 */
class AndroidPaint(database: CoreRoomDatabase, token: ShopDataScopeToken, @JvmField val kind: Int) {
    @JvmField
    var internalPaint: Any? = database

    @JvmField
    var internalShader: Any? = token

    @JvmField
    var _blendMode: Int = 0

    @JvmField
    var internalColorFilter: Any? = ArrayList<String>()

    private val database: CoreRoomDatabase get() = internalPaint as CoreRoomDatabase
    private val token: ShopDataScopeToken get() = internalShader as ShopDataScopeToken

    /**
     * Runs one step in the token's scope; an ordinary failure is logged and kept as
     * `context: message` and the write goes on (false). A scope change escapes.
     */
    @Suppress("UNCHECKED_CAST")
    fun step_2(context: String, block: () -> Any?): Boolean {
        try {
            ShopDataScope.requireUnchanged(token)
            block()
            ShopDataScope.requireUnchanged(token)
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DeskSnapshotWriter", "餐桌快照失败 shopId=${token.shopId} $context", e)
            (internalColorFilter as ArrayList<String>).add(context + ": " + (e.message ?: e.javaClass.simpleName))
            ShopDataScope.requireUnchanged(token)
            return false
        }
    }

    /**
     * Runs [block] in one transaction of the token's shop; when [counted], the rows it reports
     * (an Int) are added to the written count.
     */
    fun commit(block: () -> Any?, counted: Boolean) {
        val written = database.runInTransaction(java.util.concurrent.Callable<Any?> {
            ShopDataScope.requireUnchanged(token)
            block()
        })
        if (counted) _blendMode += written as? Int ?: 0
    }

    /** Whether a desk of the token's shop still names [id] in [column] (`modelId` or `areaId`). */
    fun hasDeskReference(id: Long, column: String): Boolean {
        require(column == "modelId" || column == "areaId") { "未知的餐桌引用列 column=$column" }
        database.query(
            SimpleSQLiteQuery("SELECT 1 FROM desk_info WHERE $column = ? AND deptId = ? LIMIT 1", arrayOf<Any?>(id, token.shopId)),
        ).use { return it.moveToFirst() }
    }

    /** A row [id] of [table] that is stored for another shop is refused: writing it would take it over. */
    fun requireOwnership(id: Long, table: String) {
        require(table in OWNED_TABLES) { "未知的快照表 table=$table" }
        database.query(SimpleSQLiteQuery("SELECT deptId FROM $table WHERE id = ?", arrayOf<Any?>(id))).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                require(cursor.getLong(0) == token.shopId) { "快照行属于其他店铺 table=$table id=$id" }
            }
        }
    }

    /**
     * Writes the desk snapshot [source] (its arrays `deskAreas`, `deskModels`, `deskInfos`; names
     * chosen): areas and models first, since desks name them, then desks; a table whose array was
     * present and whose rows all applied then loses the local rows the snapshot no longer lists
     * (desks first, an area or model that a desk still names is kept and fails).
     */
    fun apply(source: JSONObject) {
        val areas = rows(source, "deskAreas")
        val models = rows(source, "deskModels")
        val desks = rows(source, "deskInfos")
        upsert(areas, "desk_area") { json ->
            val area = DeskAreaEntity(json.getLongValue("id"), json.getString("name"), json.getString("remark"), token.shopId)
            val dao = database.deskAreaDao()
            if (dao.getById(area.id, token.shopId) == area) 0
            else 1.also { (dao as DeskAreaDao_Impl).__insertionAdapterOfDeskAreaEntity.insert(area) }
        }
        upsert(models, "desk_model") { json ->
            val model = DeskModelEntity(json.getLongValue("id"), json.getString("name"), json.getInteger("standard"), token.shopId, json.getString("remark"))
            val dao = database.deskModelDao()
            if (dao.getById(model.id, token.shopId) == model) 0 else 1.also { dao.insertAll(listOf(model)) }
        }
        upsert(desks, "desk_info") { json ->
            val id = json.getLongValue("id")
            val shopId = token.shopId
            val existing = database.deskInfoDao().getById(id, shopId)
            // The stored occupancy is kept; a new desk starts EMPTY.
            val desk = DeskInfoEntity(
                id, json.getString("name"), json.getInteger("sort"), json.getBoolean("status"),
                existing?.useStatus ?: DeskStatusEnum.EMPTY.remoteValue,
                json.getLong("areaId"), json.getLong("modelId"), shopId, json.getString("remark"),
            )
            desk.modelId?.let { require(database.deskModelDao().getById(it, shopId) != null) { "餐桌引用的桌型不存在 deskId=$id modelId=$it" } }
            desk.areaId?.let { require(database.deskAreaDao().getById(it, shopId) != null) { "餐桌引用的区域不存在 deskId=$id areaId=$it" } }
            if (existing == desk) 0 else 1.also { database.deskInfoDao().insert(desk) }
        }
        cleanup(desks, "desk_info") {
            database.deskInfoDao().getAll(token.shopId).filterNot { it.id in ids(desks) }
                .forEach { desk -> step_2("delete desk row=" + JSON.toJSONString(desk), DeskSnapshotWriterLambda3(this, desk, 0)) }
        }
        cleanup(models, "desk_model") {
            database.deskModelDao().getAll(token.shopId).filterNot { it.id in ids(models) }.forEach { model ->
                step_2("delete desk model row=" + JSON.toJSONString(model)) {
                    commit({
                        require(!hasDeskReference(model.id, "modelId")) { "仍被餐桌引用的桌型不能删除 modelId=${model.id}" }
                        (database.deskModelDao() as DeskModelDao_Impl).__deletionAdapterOfDeskModelEntity.handle(model)
                        1
                    }, true)
                }
            }
        }
        cleanup(areas, "desk_area") {
            database.deskAreaDao().getAll(token.shopId).filterNot { it.id in ids(areas) }.forEach { area ->
                step_2("delete desk area row=" + JSON.toJSONString(area)) {
                    commit({
                        require(!hasDeskReference(area.id, "areaId")) { "仍被餐桌引用的区域不能删除 areaId=${area.id}" }
                        (database.deskAreaDao() as DeskAreaDao_Impl).__deletionAdapterOfDeskAreaEntity.handle(area)
                        1
                    }, true)
                }
            }
        }
    }

    private fun rows(source: JSONObject, field: String): DeskSnapshotWriter.Rows {
        if (!source.containsKey(field)) return DeskSnapshotWriter.Rows(emptyList(), false, true)
        val values = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        val read = step_2("field=$field raw=" + JSON.toJSONString(source.get(field)), SnapshotFieldReader(values, source, field, 0))
        @Suppress("UNCHECKED_CAST")
        return DeskSnapshotWriter.Rows(values.element as? List<Any?> ?: emptyList(), true, read)
    }

    private fun ids(rows: DeskSnapshotWriter.Rows): Set<Long> = rows.values.mapNotNull { rawId(it) }.toSet()

    /** Each row is checked (an object with a positive id that occurs once) and written in its own transaction. */
    private fun upsert(rows: DeskSnapshotWriter.Rows, table: String, write: (JSONObject) -> Int) {
        val idCounts = rows.values.mapNotNull { rawId(it) }.groupingBy { it }.eachCount()
        for (row in rows.values) {
            val applied = step_2("upsert table=$table raw=" + JSON.toJSONString(row)) {
                val json = requireRow(row)
                val id = requireNotNull(rawId(json)) { "餐桌快照缺少有效主键 table=$table" }
                require(idCounts[id] == 1) { "餐桌资料主键重复 table=$table id=$id" }
                commit({
                    requireOwnership(id, table)
                    write(json)
                }, true)
            }
            if (!applied) rows.complete = false
        }
    }

    private fun cleanup(rows: DeskSnapshotWriter.Rows, table: String, block: () -> Unit) {
        if (rows.present && rows.complete) step_2("cleanup table=$table", block)
    }

    companion object {
        private val OWNED_TABLES = setOf("desk_area", "desk_model", "desk_info", "desk_record", "ad_plan", "ad_material")

        @JvmStatic
        fun requireRow(row: Any?): JSONObject = row as? JSONObject ?: throw IllegalStateException("餐桌快照行不是对象")

        /** The row's positive id; a missing, non-numeric, zero or negative id reads as null. */
        @JvmStatic
        fun rawId(row: Any?): Long? = (row as? JSONObject)?.get("id")?.toString()?.toLongOrNull()?.takeIf { it > 0L }
    }
}
