/*
 * Applies pages of a per-shop goods reference snapshot (categories, units, labels, packages,
 * specifications, practices, ingredients) to Room through callbacks supplied by the caller. write
 * checks the target database and shop token and can clear the shop's rows on the first page. It
 * then passes the page to apply, which validates ids and shop ownership, groups category trees,
 * parses and saves each group, and can prune stored rows that the payload lacks. Each group
 * succeeds or fails as a whole: a bad row drops its group and adds an entry to failures, while the
 * other groups still go through. rowCount and failures belong to the instance and keep growing
 * across every page written with it.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class GoodsStandaloneSnapshotWriter(
    internal val database: CoreRoomDatabase,
    internal val token: ShopDataScopeToken,
    private val batchNo: String,
) {
    /**
     * Sum of rows saved plus rows deleted, whether by the reset in write or by pruning; it is
     * never cleared.
     */
    var rowCount: Int = 0
        private set

    /**
     * Each caught error, in order; apply compares the list's size before and after to decide
     * whether pruning may run.
     */
    val failures = mutableListOf<Exception>()

    companion object {
        // Only these table names pass the check in apply, and parseRow has a branch for each one.
        private val TABLES = setOf(
            "goods_category",
            "goods_unit",
            "goods_label",
            "goods_practice_category",
            "goods_ingredient_category",
            "goods_package",
            "goods_specification",
            "goods_practice",
            "goods_ingredient",
        )

        // Counts every id in the payload, walking nested children when tree is set, so parseNode
        // can reject an id that occurs twice anywhere in the page, for example a category repeated
        // under two parents. Non-object rows and unparseable ids are skipped here; parseNode
        // rejects them later.
        private fun countIds(counts: LinkedHashMap<Long, Int>, tree: Boolean, value: Any?) {
            val row = value as? JSONObject ?: return
            row.get("id")?.toString()?.toLongOrNull()?.let {
                counts[it] = (counts[it] ?: 0) + 1
            }
            if (tree) {
                (row.get("children") as? JSONArray)?.forEach { child -> countIds(counts, true, child) }
            }
        }

        // Validates one raw row and, in tree mode, its children depth-first, adding each parsed
        // row to target. Any violation throws, and apply then drops the whole group. The row needs
        // a positive id counted exactly once in the page, a deptId equal to the token's shop, and
        // a converted row that reports the same id and shop.
        private fun parseNode(
            writer: GoodsStandaloneSnapshotWriter,
            counts: LinkedHashMap<Long, Int>,
            rowOf: (JSONObject) -> Any,
            idOf: (Any) -> Long,
            shopOf: (Any) -> Long?,
            target: MutableList<Any>,
            tree: Boolean,
            raw: Any?,
        ) {
            val shopId = writer.token.shopId
            // The scope check runs for every node, not once per page.
            ShopDataScope.requireUnchanged(writer.token)
            val rawRow = raw as? JSONObject ?: error("商品资料行不是对象")
            val id = rawRow.get("id")?.toString()?.toLongOrNull()
            require(id != null && id > 0L) { "商品资料主键无效" }
            require(counts[id] == 1) { "商品资料主键重复 id=$id" }
            val deptId = rawRow.get("deptId")?.toString()?.toLongOrNull()
            require(deptId == shopId) { "商品资料店铺无效 id=$id deptId=$deptId" }
            val row = rowOf(rawRow)
            // Catches a converter that loses or changes the id or shop that the raw JSON carried.
            require(idOf(row) == id && shopOf(row) == shopId) { "商品资料解析身份不一致 id=$id" }
            target += row
            if (tree && rawRow.get("children") != null) {
                // A children value that is present but not an array is an error here, while
                // countIds and visitCategory simply ignore it.
                val children = rawRow.get("children") as? JSONArray ?: error("分类子节点不是数组 id=$id")
                children.forEach { child -> parseNode(writer, counts, rowOf, idOf, shopOf, target, tree, child) }
            }
        }

        // Depth-first walk of one root's subtree. It records each node with the index of its root
        // in the page and maps the node's id to that root. If the same id was already seen under
        // another root, the two roots are merged in the union-find array parent.
        private fun visitCategory(
            nodes: MutableList<Pair<JSONObject, Int>>,
            index: MutableMap<Long, Int>,
            parent: IntArray,
            rootIndex: Int,
            raw: Any?,
        ) {
            val row = raw as? JSONObject ?: return
            nodes += row to rootIndex
            row.get("id")?.toString()?.toLongOrNull()?.let { id ->
                index.put(id, rootIndex)?.let { previous ->
                    val a = rootIndex.findRoot(parent)
                    val b = previous.findRoot(parent)
                    parent[a] = b
                }
            }
            (row.get("children") as? JSONArray)?.forEach { child -> visitCategory(nodes, index, parent, rootIndex, child) }
        }

        // Follows parent links up to the set's representative; there is no path compression, so
        // each call is linear in the chain length.
        private fun Int.findRoot(parent: IntArray): Int {
            var current = this
            while (parent[current] != current) current = parent[current]
            return current
        }
    }

    fun apply(
        table: String,
        rows: JSONArray,
        tree: Boolean,
        idOf: (Any) -> Long,
        shopOf: (Any) -> Long?,
        rowOf: (JSONObject) -> Any,
        loadExisting: () -> List<Any>,
        save: (List<Any>) -> Unit,
        pruneMissing: Boolean,
        deleteRows: (List<Any>) -> Unit,
    ) {
        require(table in TABLES) { "非法商品独立资料表 $table" }
        // Failures from earlier pages or tables are already in the list, so only errors after this
        // point block pruning.
        val childFailureStart = failures.size
        val rawRows: List<Any?> = rows
        val idCounts = linkedMapOf<Long, Int>()
        rawRows.forEach { countIds(idCounts, tree, it) }

        val rootGroups = if (tree) {
            // 用并查集把 id 重复或通过 pid 相连的根节点合并到同一组
            val index = linkedMapOf<Long, Int>()
            val parent = IntArray(rawRows.size) { it }
            val visited = mutableListOf<Pair<JSONObject, Int>>()
            rawRows.forEachIndexed { rootIndex, root -> visitCategory(visited, index, parent, rootIndex, root) }
            // Second pass: a node whose pid names an id in the page pulls its root's set into the
            // parent's set. Example: roots A(id 1, child B id 2) and C(id 3, pid 2) give index
            // {1→0, 2→0, 3→1}; C's pid 2 maps to root 0, so parent[1]=0 and A and C form one
            // group.
            for ((node, treeRoot) in visited) {
                val pid = node.get("pid")?.toString()?.toLongOrNull()?.takeIf { it > 0L } ?: continue
                // A pid that names no id in this page is ignored, and the root stays in its own
                // group.
                val parentRoot = index[pid]?.findRoot(parent) ?: continue
                parent[treeRoot.findRoot(parent)] = parentRoot
            }
            // Root indices that share a representative become one group, kept in page order;
            // children travel inside their root row.
            rawRows.indices.groupBy { it.findRoot(parent) }.values.map { list -> list.map { rawRows[it] } }
        } else {
            rawRows.map { listOf(it) }
        }

        // A group whose parse throws is logged and dropped whole, so a child is never stored
        // without its parent.
        val parsedGroups = rootGroups.mapNotNull { group ->
            try {
                buildList<Any> { group.forEach { parseNode(this@GoodsStandaloneSnapshotWriter, idCounts, rowOf, idOf, shopOf, this, tree, it) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed("table=$table raw=${JSON.toJSONString(group)}", e)
                null
            }
        }
        val incomingRows = mutableListOf<Any>().also { all -> parsedGroups.forEach(all::addAll) }

        val existingById = loadExisting().associateBy { idOf(it) }
        for (group in parsedGroups) {
            try {
                // Rows equal to the stored row, by the row type's equals, are skipped; with no
                // existing rows, as write passes, every row is saved.
                val changedRows = group.filterNot { row -> existingById[idOf(row)]?.let { it == row } == true }
                if (changedRows.isNotEmpty()) {
                    // rowCount grows only after save returns inside the scope guard.
                    ShopDataScope.withUnchanged(token) { save(changedRows) }
                    rowCount += changedRows.size
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed("table=$table rows=${JSON.toJSONString(group)}", e)
            }
        }

        // 只有实际完成保存本批同步数据时才删除缺失记录。
        if (!pruneMissing || failures.size != childFailureStart) return
        val incomingIds = incomingRows.map { idOf(it) }.toSet()
        val missingRows = existingById.values.filter { idOf(it) !in incomingIds }
        val missingGroups = if (tree) {
            // In tree mode, missing rows are grouped by their topmost ancestor among existing
            // rows, so a subtree is deleted together. Example: existing 10 (pid 0), 11 (pid 10),
            // 12 (pid 11), all missing, all key to 10. The visited set stops a pid cycle, and a
            // row that is not a GoodsCategoryEntity keys to its own id.
            missingRows.groupBy { row ->
                var current = idOf(row)
                val visited = mutableSetOf<Long>()
                while (visited.add(current)) {
                    val item = existingById[current] as? GoodsCategoryEntity ?: break
                    val pid = item.pid ?: break
                    if (pid <= 0L || pid !in existingById) break
                    current = pid
                }
                current
            }.values
        } else {
            missingRows.map { listOf(it) }
        }
        for (group in missingGroups) {
            try {
                ShopDataScope.withUnchanged(token) { deleteRows(group) }
                rowCount += group.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed("delete table=$table rows=${JSON.toJSONString(group)}", e)
            }
        }
    }

    /**
     * Writes one page of a standalone goods snapshot into [tableName]: the first page of a reset
     * first deletes the shop's rows, then each valid row group of the page is parsed and upserted
     * (categories as a tree with their children). Failures are collected per group.
     */
    fun <T> write(
        tableName: String,
        payload: JSONArray,
        responseKey: String,
        storeRow: Boolean,
        relationShopId: (T) -> Long?,
        rowId: (T) -> Long,
        @Suppress("UNUSED_PARAMETER") itemId: (T) -> Any?,
        resetFirstPage: Boolean,
        copyShopId: (T, Long) -> T,
        runtime: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        upsertAll: (CoreRoomDatabase, List<T>) -> Unit,
        isLastPage: Boolean,
        deleteAllForShop: (CoreRoomDatabase, Long) -> Int,
    ) {
        // The database must be the very instance the writer was built with, and the token must be
        // equal to the writer's token.
        require(runtime === database && expectedShopToken == token) { "商品独立快照写入目标不一致" }
        if (resetFirstPage) {
            // The count returned by the reset delete is added to rowCount too.
            rowCount += ShopDataScope.withUnchanged(token) { deleteAllForShop(runtime, token.shopId) }
        }
        // apply works on Any, so the casts back to T are unchecked and rely on parseRow returning
        // T for tableName. rowOf stamps the token's shop id on each row before parseNode checks
        // identity.
        @Suppress("UNCHECKED_CAST")
        apply(
            table = tableName,
            rows = payload,
            tree = storeRow,
            idOf = { rowId(it as T) },
            shopOf = { relationShopId(it as T) },
            rowOf = { json -> copyShopId(parseRow(tableName, json) as T, token.shopId) as Any },
            loadExisting = { emptyList() },
            save = { rows -> upsertAll(runtime, rows.map { it as T }) },
            pruneMissing = false,
            deleteRows = {},
        )
        // rowCount and the failures size in this log are totals for the writer, not for this page
        // alone.
        CoreLogger.i(
            "RealDataPushApply",
            "商品独立快照页 batchNo=$batchNo shopId=${token.shopId} responseKey=$responseKey table=$tableName " +
                "reset=$resetFirstPage last=$isLastPage rows=${payload.size} written=$rowCount failures=${failures.size}",
        )
    }

    /** One row of [table] from its JSON (the goods converters where the manager has one). */
    private fun parseRow(table: String, json: JSONObject): Any = when (table) {
        "goods_category" -> json.toJavaObject(GoodsCategoryEntity::class.java)
        "goods_unit" -> json.toJavaObject(GoodsUnitEntity::class.java)
        "goods_label" -> json.toJavaObject(GoodsLabelEntity::class.java)
        "goods_specification" -> json.toJavaObject(GoodsSpecificationEntity::class.java)
        "goods_package" -> GoodsInfoManager.toGoodsPackageEntity(json)
        "goods_practice_category" -> GoodsInfoManager.toPracticeCategoryEntity(json)
        "goods_practice" -> GoodsInfoManager.toPracticeEntity(json)
        "goods_ingredient_category" -> GoodsInfoManager.toIngredientCategoryEntity(json)
        "goods_ingredient" -> GoodsInfoManager.toIngredientEntity(json)
        else -> error("非法商品独立资料表 $table")
    }

    /**
     * Records and logs the failure first, then runs the scope check, so the error is kept even if
     * that check ends the write.
     */
    internal fun failed(rows: String, throwable: Exception) {
        failures += throwable
        CoreLogger.e(
            "RealDataPushApply",
            "商品独立快照失败 batchNo=$batchNo shopId=${token.shopId} $rows",
            throwable,
        )
        ShopDataScope.requireUnchanged(token)
    }
}
