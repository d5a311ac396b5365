/*
 * Keeps a per-shop, in-memory snapshot of the goods catalogue read from the Room database, and
 * turns backend JSON rows into entities and database writes. Readers get the snapshot through
 * getCacheState or ensureCacheReady. prepareCache builds it with buildCacheSnapshot and stores it
 * in the volatile publishedCacheState only if the mutation counters did not move during the read.
 * Each write made through withCacheMutation bumps those counters, so a read that overlaps it is
 * thrown away and retried. Remote standalone payloads go through applyRemoteStandalonePayload,
 * which picks per-table lambdas and hands them to a writer inside withCacheMutation, while
 * replaceRelations checks that referenced definitions exist in the same shop before it rewrites
 * relation rows.
 */
package com.selvero.xyxpos.core.data.goods


import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.same

object GoodsInfoManager {

    /**
     * Guards activeMutations and mutationRevision; in this object it is taken only around reading
     * or bumping those two counters, never around a database read.
     */
    internal val cacheLock = Any()
    /**
     * Serializes prepareCache and clear, so only one snapshot build-and-publish runs at a time and
     * a clear cannot interleave with a publish.
     */
    private val cachePreparationLock = Any()
    /**
     * Held by withCacheMutation for the whole block, so mutations made through it run one at a
     * time.
     */
    private val cacheMutationLock = Any()
    /**
     * Number of withCacheMutation blocks now running; prepareCache publishes only when it is 0
     * both before and after a read.
     */
    internal var activeMutations = 0
    /**
     * Raised once when a mutation starts and once when it ends, so any mutation that overlaps a
     * snapshot read changes it; for example, one complete mutation moves it from 4 to 6.
     */
    internal var mutationRevision = 0L

    /**
     * Last published snapshot together with the token it was built for; it is written under
     * cachePreparationLock and read without a lock, and the volatile makes the newest value
     * visible to every thread.
     */
    @Volatile
    internal var publishedCacheState: GoodsInfoCacheState = GoodsInfoCacheState()

    /**
     * Returns the published state only when it was built for the token ShopDataScope currently
     * captures; with no token, or with a snapshot built for another token, a freshly constructed
     * GoodsInfoCacheState is returned, so callers never get another binding's data.
     */
    fun getCacheState(): GoodsInfoCacheState {
        val token = ShopDataScope.captureTokenOrNull()
            ?: return GoodsInfoCacheState()
        val cache = publishedCacheState
        if (cache.sourceToken != token) return GoodsInfoCacheState()
        return cache
    }

    /** Drops the published snapshot; the next ensureCacheReady builds it again. */
    fun clear() {
        // Taking the preparation lock makes the reset wait for any build in progress, so that
        // build's publish cannot land after the reset and bring the old snapshot back.
        synchronized(cachePreparationLock) {
            publishedCacheState = GoodsInfoCacheState()
        }
    }

    /**
     * Lock-free fast path when the published snapshot already matches the token; otherwise
     * prepareCache rechecks under its lock with useWhenFresh = true, so a thread that lost the
     * race reuses the snapshot another thread just built instead of reading the tables again.
     */
    fun ensureCacheReady(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        if (publishedCacheState.sourceToken == token) {
            // The matching snapshot is kept only after the token also passes
            // ShopDataScope.requireUnchanged.
            ShopDataScope.requireUnchanged(token)
            return
        }
        prepareCache(database, token, useWhenFresh = true)
    }

    /**
     * Always rebuilds (useWhenFresh = false), even when a snapshot for this token is already
     * published, then logs the batch number and the sizes of six of the snapshot's lists; if
     * prepareCache throws, nothing is logged.
     */
    fun publishCacheSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        batchNo: String
    ) {
        val snapshot = prepareCache(database, token, useWhenFresh = false)
        CoreLogger.i(
            tag = "RealDataPushApply",
            message = buildString {
                append("stage=cache_published batchNo=")
                append(batchNo)
                append(" shopId=")
                append(token.shopId)
                append(" categories=")
                append(snapshot.categories.size)
                append(" goods=")
                append(snapshot.goods.size)
                append(" packages=")
                append(snapshot.packages.size)
                append(" specifications=")
                append(snapshot.specifications.size)
                append(" practices=")
                append(snapshot.practices.size)
                append(" ingredients=")
                append(snapshot.ingredients.size)
                append(" ")
            }
        )
    }

    /**
     * Builds and publishes the snapshot for token while holding cachePreparationLock; with
     * useWhenFresh set, a snapshot already published for the same token is returned without
     * reading the database.
     */
    fun prepareCache(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        useWhenFresh: Boolean
    ): GoodsInfoCacheSnapshot = synchronized(cachePreparationLock) {
        ShopDataScope.requirePublishedBinding(token)
        if (useWhenFresh) {
            publishedCacheState
                .takeIf { it.sourceToken == token }
                ?.let { return it.snapshot }
        }
        // A snapshot is only published when no mutation ran while it was read; otherwise read again.
        repeat(3) {
            ShopDataScope.requirePublishedBinding(token)
            // Counters captured before the read, as (revision, active). Example: with (4, 0)
            // captured, a mutation that starts and ends during buildCacheSnapshot leaves the
            // revision at 6 and the attempt is discarded; if a mutation was already running,
            // active is 1 and that attempt can never publish.
            val witness = synchronized(cacheLock) { mutationRevision to activeMutations }
            val snapshot = buildCacheSnapshot(database, token.shopId)
            // The stability check and the write of publishedCacheState happen together inside
            // ShopDataScope.withPublishedBinding for this token, and only a stable attempt writes.
            val published = ShopDataScope.withPublishedBinding(token) {
                val stable = synchronized(cacheLock) {
                    // Requires that no mutation is running now, that none was running at the
                    // start, and that none started or ended in between.
                    activeMutations == 0 && activeMutations == witness.second && mutationRevision == witness.first
                }
                if (stable) {
                    publishedCacheState = GoodsInfoCacheState(snapshot = snapshot, sourceToken = token)
                }
                stable
            }
            if (published) return snapshot
        }
        // Reached only when all 3 attempts failed the stability check; this call leaves the
        // published state as it was and throws IllegalStateException.
        error("商品快照读取期间持续变动 token=$token，保留正式数据等待下一次读取")
    }

    // Counts the mutation so that concurrent snapshot reads notice it and retry.
    fun withCacheMutation(token: ShopDataScopeToken, block: () -> Unit) {
        // Lock order is the token check, then cacheMutationLock, then the short cacheLock
        // sections; block runs holding cacheMutationLock but not cacheLock, so snapshot readers
        // can still check the counters while it runs.
        ShopDataScope.withUnchanged(token) {
            synchronized(cacheMutationLock) {
                synchronized(cacheLock) {
                    activeMutations += 1
                    mutationRevision += 1
                }
                try {
                    block()
                } finally {
                    synchronized(cacheLock) {
                        activeMutations -= 1
                        mutationRevision += 1
                    }
                }
            }
        }
    }

    /**
     * Reads all ten definition tables for shopId, then loads each association table and keeps only
     * rows whose two ends both appear among the definitions just read, grouped by the owning goods
     * or package id. Example: a goods-specification row with goodsId 7 and specificationId 12 is
     * dropped when specification 12 is not in this shop's specifications. The reads are separate
     * DAO calls, and prepareCache checks the mutation counters around the whole build.
     */
    fun buildCacheSnapshot(
        database: CoreRoomDatabase,
        shopId: Long
    ): GoodsInfoCacheSnapshot {
        val categories = database.goodsCategoryDao().getAll(shopId)
        val units = database.goodsUnitDao().getAll(shopId)
        val labels = database.goodsLabelDao().getAll(shopId)
        val goods = database.goodsInfoDao().getAll(shopId)
        val packages = database.goodsPackageDao().getAll(shopId)
        val specifications = database.goodsSpecificationDao().getAll(shopId)
        val practiceCategories = database.goodsPracticeCategoryDao().getAll(shopId)
        val practices = database.goodsPracticeDao().getAll(shopId)
        val ingredientCategories = database.goodsIngredientCategoryDao().getAll(shopId)
        val ingredients = database.goodsIngredientDao().getAll(shopId)
        // The id sets turn each relation filter into a hash lookup instead of a scan of the list.
        val goodsIds = goods.map(GoodsInfoEntity::id).toHashSet()
        val packageIds = packages.map(GoodsPackageEntity::id).toHashSet()
        val specificationIds = specifications.map(GoodsSpecificationEntity::id).toHashSet()
        val practiceIds = practices.map(GoodsPracticeEntity::id).toHashSet()
        val ingredientIds = ingredients.map(GoodsIngredientEntity::id).toHashSet()
        val labelIds = labels.map(GoodsLabelEntity::id).toHashSet()
        return GoodsInfoCacheSnapshot(
            categories = categories,
            units = units,
            labels = labels,
            goods = goods,
            packages = packages,
            specifications = specifications,
            practiceCategories = practiceCategories,
            practices = practices,
            ingredientCategories = ingredientCategories,
            ingredients = ingredients,
            specificationsByGoodsId = database.assGoodsSpecificationDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.specificationId in specificationIds }
                .groupBy(AssGoodsSpecificationEntity::goodsId),
            practicesByGoodsId = database.assGoodsPracticeDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.practiceId in practiceIds }
                .groupBy(AssGoodsPracticeEntity::goodsId),
            ingredientsByGoodsId = database.assGoodsIngredientDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.ingredientId in ingredientIds }
                .groupBy(AssGoodsIngredientEntity::goodsId),
            packageGoodsByPackageId = database.assPackageGoodsDao().getAll(shopId)
                .filter { item ->
                    val packageId = item.packageId ?: return@filter false
                    // Package-goods rows have nullable ends; a row with either end null is dropped
                    // before grouping.
                    val goodsId = item.goodsId ?: return@filter false
                    packageId in packageIds && goodsId in goodsIds
                }
                .groupBy { item -> item.packageId ?: 0L },
            labelsByGoodsId = database.assGoodsLabelDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.labelId in labelIds }
                .groupBy(AssGoodsLabelEntity::goodsId)
        )
    }

    /**
     * Returns the array stored at key, or a new empty JSONArray when the value is missing or null,
     * so callers can iterate without a null check.
     */
    fun array(obj: JSONObject, key: String): JSONArray = obj.getJSONArray(key) ?: JSONArray()

    /**
     * Visits only the elements that are JSONObject; null entries and values of other types are
     * skipped without notice.
     */
    inline fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        for (index in 0 until size) (get(index) as? JSONObject)?.let(block)
    }

    /**
     * Maps a responseKey to its table-specific lambdas and calls applyRemoteStandaloneSnapshot.
     * Every branch uses deptId as the relation shop id, uses id as both the row id and the item
     * id, and copies the row with the resolved shop id. Only goodsCategories passes storeRow =
     * true, and an unknown key throws IllegalStateException before anything is written.
     */
    fun applyRemoteStandalonePayload(
        payload: JSONArray, responseKey: String, batchNo: String,
        expectedShopToken: ShopDataScopeToken, resetFirstPage: Boolean = true, isLastPage: Boolean = false
    ): GoodsInfoApplyResult =
        when (responseKey) {
            "goodsCategories" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "categories",
                batchNo,
                expectedShopToken,
                true,
                resetFirstPage,
                isLastPage,
                { row: GoodsCategoryEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_category",
                { database, shopId -> database.goodsCategoryDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsCategoryDao().upsertAll(rows) }
            )

            "goodsUnits" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "units",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsUnitEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_unit",
                { database, shopId -> database.goodsUnitDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsUnitDao().upsertAll(rows) }
            )

            "labels" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "labels",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsLabelEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_label",
                { database, shopId -> database.goodsLabelDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsLabelDao().upsertAll(rows) }
            )

            "goodsPackagesStandalone" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "packages",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsPackageEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_package",
                { database, shopId -> database.goodsPackageDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsPackageDao().upsertAll(rows) }
            )

            "goodsSpecifications" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "specifications",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsSpecificationEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_specification",
                { database, shopId -> database.goodsSpecificationDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsSpecificationDao().upsertAll(rows) }
            )

            "practiceCategories" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "practice_categories",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsPracticeCategoryEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_practice_category",
                { database, shopId -> database.goodsPracticeCategoryDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsPracticeCategoryDao().upsertAll(rows) }
            )

            "goodsPractices" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "practices",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsPracticeEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_practice",
                { database, shopId -> database.goodsPracticeDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsPracticeDao().upsertAll(rows) }
            )

            "ingredientCategories" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "ingredient_categories",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsIngredientCategoryEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_ingredient_category",
                { database, shopId -> database.goodsIngredientCategoryDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsIngredientCategoryDao().upsertAll(rows) }
            )

            "goodsIngredients" -> applyRemoteStandaloneSnapshot(
                payload,
                responseKey,
                "ingredients",
                batchNo,
                expectedShopToken,
                false,
                resetFirstPage,
                isLastPage,
                { row: GoodsIngredientEntity -> row.deptId },
                { row -> row.id },
                { row -> row.id },
                { row, shopId -> row.copy(deptId = shopId) },
                "goods_ingredient",
                { database, shopId -> database.goodsIngredientDao().deleteAllForShop(shopId) },
                { database, rows -> database.goodsIngredientDao().upsertAll(rows) }
            )

            else -> error("不支持的商品独立快照 responseKey=$responseKey")
        }

    /**
     * Applies one page of a standalone table snapshot. It builds a GoodsStandaloneSnapshotWriter
     * on CoreDatabaseManager.database and runs its write inside withCacheMutation, so any snapshot
     * read that overlaps it retries. The result carries the writer's rowCount, a copy of its
     * failures, and changed = rowCount > 0; a rowCount of 0 gives changed = false.
     */
    fun <T> applyRemoteStandaloneSnapshot(
        payload: JSONArray,
        responseKey: String,
        domainKey: String,
        batchNo: String,
        expectedShopToken: ShopDataScopeToken,
        storeRow: Boolean,
        resetFirstPage: Boolean,
        isLastPage: Boolean,
        relationShopId: (T) -> Long?,
        rowId: (T) -> Long,
        itemId: (T) -> Any?,
        copyShopId: (T, Long) -> T,
        tableName: String,
        deleteAllForShop: (CoreRoomDatabase, Long) -> Int,
        upsertAll: (CoreRoomDatabase, List<T>) -> Unit
    ): GoodsInfoApplyResult {
        // The token is checked before the writer is built, and withCacheMutation runs the write
        // under ShopDataScope.withUnchanged for the same token.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val runtime = CoreDatabaseManager.database
        val changeSet =
            GoodsStandaloneSnapshotWriter(runtime, expectedShopToken, batchNo)
        withCacheMutation(expectedShopToken) {
            changeSet.write(
                tableName, payload, responseKey, storeRow, relationShopId, rowId, itemId,
                resetFirstPage, copyShopId, runtime, expectedShopToken, upsertAll, isLastPage, deleteAllForShop
            )
        }
        val rowCount = changeSet.rowCount
        val changed = rowCount > 0
        // toList copies failures, so the result does not share the writer's collection.
        return GoodsInfoApplyResult(rowCount, changeSet.failures.toList(), changed)
    }

    /**
     * Removes duplicate ids and queries them in chunks of 300, keeping each IN list under SQLite's
     * bound-parameter limit; 650 distinct ids make three queries of 300, 300 and 50. An empty ids
     * list makes no query and returns an empty list, and rows come back in chunk order.
     */
    inline fun <T> loadDefinitionRows(
        ids: List<Long>,
        crossinline query: (List<Long>) -> Collection<T>
    ): MutableList<T> {
        val rows = mutableListOf<T>()
        ids.distinct().chunked(300).forEach { chunk ->
            rows += query(chunk)
        }
        return rows
    }

    /**
     * Maps a backend package object to a row; getLongValue turns a missing id into 0 while getLong
     * leaves a missing categoryId null, and deptId goes through relationShopId.
     */
    fun toGoodsPackageEntity(item: JSONObject): GoodsPackageEntity {
        return GoodsPackageEntity(
            id = item.getLongValue("id"),
            cover = item.getString("cover"),
            code = item.getString("code"),
            name = item.getString("name"),
            status = item.getBoolean("status"),
            price = item.getBigDecimal("price"),
            categoryId = item.getLong("categoryId"),
            description = item.getString("description"),
            stockStrategy = item.getString("stockStrategy"),
            deptId = relationShopId(item),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime")
        )
    }

    /**
     * A missing goodsId or labelId becomes 0 rather than null.
     */
    fun toAssGoodsLabelEntity(item: JSONObject): AssGoodsLabelEntity =
        AssGoodsLabelEntity(
            deptId = relationShopId(item),
            goodsId = item.getLongValue("goodsId"),
            labelId = item.getLongValue("labelId"),
            labelName = item.getString("labelName")
        )

    /**
     * Accepts deptId as a number or a string by parsing its toString, so 12 and "12" both give 12;
     * a missing or non-numeric value passes null to ShopDataScope.resolveIncomingShopId, which
     * decides the shop id.
     */
    fun relationShopId(item: JSONObject): Long =
        ShopDataScope.resolveIncomingShopId(item.get("deptId")?.toString()?.toLongOrNull())

    /**
     * A missing name becomes an empty string and a missing categoryId becomes 0.
     */
    fun toIngredientEntity(item: JSONObject): GoodsIngredientEntity {
        val id = item.getLongValue("id")
        val name = item.getString("name").orEmpty()
        // An inventory value in the payload is only logged, with appliedToLocalInventory=false; it
        // is not copied into the returned entity.
        if (item.containsKey("inventory")) {
            val inventoryPayload = item.get("inventory")
            val stockStrategy = item.getString("stockStrategy").orEmpty()
            CoreLogger.i(
                tag = "GoodsInvTrace",
                message = buildString {
                    append("stage=backend_ingredient_payload")
                    append(" id=")
                    append(id)
                    append(" name=")
                    append(name)
                    append(" inventory=")
                    append(inventoryPayload)
                    append(" stockStrategy=")
                    append(stockStrategy)
                    append(" appliedToLocalInventory=false")
                }
            )
        }
        return GoodsIngredientEntity(
            id = id,
            name = name,
            categoryId = item.getLongValue("categoryId"),
            categoryName = item.getString("categoryName"),
            price = item.getBigDecimal("price"),
            costPrice = item.getBigDecimal("costPrice"),
            remark = item.getString("remark"),
            stallId = item.getLong("stallId"),
            tempPriceChange = item.getBoolean("tempPriceChange"),
            manualDiscount = item.getBoolean("manualDiscount"),
            status = item.getBoolean("status"),
            image = item.getString("image"),
            deptId = relationShopId(item),
            stockStrategy = item.getString("stockStrategy"),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime"),
            updateBy = item.getString("updateBy"),
            updateTime = item.getString("updateTime")
        )
    }

    /**
     * Adds one association row per item, plus a GoodsSpecificationEntity built from the same
     * item's name when specificationId is present. A missing specificationId gives an association
     * row with 0 and no definition, and status defaults to true when absent. When several goods
     * use one specification, spec receives one copy per item.
     */
    fun parseAssSpecification(
        item: JSONObject,
        spec: MutableList<GoodsSpecificationEntity>,
        goodsSpecifications: MutableList<AssGoodsSpecificationEntity>,
    ) {
        goodsSpecifications += AssGoodsSpecificationEntity(
            id = item.getLongValue("id"),
            deptId = relationShopId(item),
            goodsId = item.getLongValue("goodsId"),
            cover = item.getString("cover"),
            specificationId = item.getLongValue("specificationId"),
            price = item.getBigDecimal("price"),
            vipPrice = item.getBigDecimal("vipPrice"),
            discountStatus = item.getBoolean("discountStatus"),
            discountRate = item.getInteger("discountRate"),
            costPrice = item.getBigDecimal("costPrice"),
            status = item.getBoolean("status") ?: true,
            stockStrategy = item.getString("stockStrategy"),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime"),
        )
        item.getLong("specificationId")?.let { specId ->
            spec += GoodsSpecificationEntity(
                id = specId,
                name = item.getString("name"),
                deptId = relationShopId(item),
                createBy = item.getString("createBy"),
                createTime = item.getString("createTime"),
            )
        }
    }

    /**
     * The association row is always added; the nested goodsPractice and goodsPracticeCategory
     * objects add definitions only when present.
     */
    fun parseAssPractice(
        item: JSONObject,
        practiceCategories: MutableList<GoodsPracticeCategoryEntity>,
        practices: MutableList<GoodsPracticeEntity>,
        goodsPractices: MutableList<AssGoodsPracticeEntity>,
    ) {
        goodsPractices += AssGoodsPracticeEntity(
            id = item.getLongValue("id"),
            deptId = relationShopId(item),
            goodsId = item.getLongValue("goodsId"),
            practiceId = item.getLongValue("practiceId"),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime")
        )
        item.getJSONObject("goodsPractice")?.let { practices += toPracticeEntity(it) }
        item.getJSONObject("goodsPracticeCategory")?.let {
            practiceCategories += toPracticeCategoryEntity(
                it
            )
        }
    }

    /**
     * Follows the same pattern as parseAssPractice; the nested ingredient goes through
     * toIngredientEntity, including its inventory logging.
     */
    fun parseAssIngredient(
        item: JSONObject,
        ingredientCategories: MutableList<GoodsIngredientCategoryEntity>,
        ingredients: MutableList<GoodsIngredientEntity>,
        goodsIngredients: MutableList<AssGoodsIngredientEntity>,
    ) {
        goodsIngredients += AssGoodsIngredientEntity(
            id = item.getLongValue("id"),
            deptId = relationShopId(item),
            goodsId = item.getLongValue("goodsId"),
            ingredientId = item.getLongValue("ingredientId"),
            maxCount = item.getInteger("maxCount")
        )
        item.getJSONObject("goodsIngredient")?.let { ingredients += toIngredientEntity(it) }
        item.getJSONObject("goodsIngredientCategory")?.let {
            ingredientCategories += toIngredientCategoryEntity(
                it
            )
        }
    }

    /**
     * name and priceType fall back to empty strings, and a missing categoryId becomes 0.
     */
    fun toPracticeEntity(item: JSONObject): GoodsPracticeEntity {
        return GoodsPracticeEntity(
            id = item.getLongValue("id"),
            name = item.getString("name").orEmpty(),
            categoryId = item.getLongValue("categoryId"),
            categoryName = item.getString("categoryName"),
            priceType = item.getString("priceType").orEmpty(),
            price = item.getBigDecimal("price"),
            status = item.getBoolean("status"),
            deptId = relationShopId(item),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime"),
            updateBy = item.getString("updateBy"),
            updateTime = item.getString("updateTime")
        )
    }

    /**
     * sort stays null when absent, while a missing id becomes 0.
     */
    fun toPracticeCategoryEntity(item: JSONObject): GoodsPracticeCategoryEntity {
        return GoodsPracticeCategoryEntity(
            id = item.getLongValue("id"),
            name = item.getString("name").orEmpty(),
            sort = item.getInteger("sort"),
            deptId = relationShopId(item),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime")
        )
    }

    /**
     * Unlike the other definition mappers, this one keeps name nullable.
     */
    fun toIngredientCategoryEntity(item: JSONObject): GoodsIngredientCategoryEntity {
        return GoodsIngredientCategoryEntity(
            id = item.getLongValue("id"),
            name = item.getString("name"),
            deptId = relationShopId(item),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime")
        )
    }

    /**
     * Rewrites one set of relation rows. Each row is mapped to the definition table and id it
     * points at, and unsupported row types throw. When same(currentRows, previousRows) holds it
     * returns 0 without writing. Otherwise it deletes every previous row, inserts the current
     * ones, and returns previousRows.size + currentRows.size, so 2 deleted and 3 inserted give 5.
     */
    fun <T> replaceRelations(
        database: CoreRoomDatabase,
        shopId: Long,
        currentRows: List<T>,
        previousRows: List<T>,
        insertRows: (List<T>) -> Unit,
        deleteRows: (T) -> Unit,
    ): Int {
        // Runs first, so a failure there stops the method before any row is deleted or inserted.
        WindowInsetsControllerCompat.Impl23.requireSameOwners(database, shopId, currentRows)
        val references = currentRows.map { row ->
            when (row) {
                is AssGoodsSpecificationEntity ->
                    GoodsRowOwnership.Reference("goods_specification", row.specificationId, row)

                is AssGoodsPracticeEntity ->
                    GoodsRowOwnership.Reference("goods_practice", row.practiceId, row)

                is AssGoodsIngredientEntity ->
                    GoodsRowOwnership.Reference("goods_ingredient", row.ingredientId, row)

                is AssGoodsLabelEntity ->
                    GoodsRowOwnership.Reference("goods_label", row.labelId, row)

                is AssPackageGoodsEntity ->
                    GoodsRowOwnership.Reference("goods_info", row.goodsId, row)

                else -> error("未登记的商品关系类型 ${row!!::class.java.name}")
            }
        }
        // Every referenced definition must exist in the same shop before the relations are written.
        references.groupBy(GoodsRowOwnership.Reference::table).forEach { (table, tableReferences) ->
            val ownedIds = mutableSetOf<Long>()
            // Ids are deduplicated and queried 300 at a time; each query binds shopId first and
            // then the chunk, matching the dept_id placeholder that comes before the IN list.
            tableReferences.mapNotNull(GoodsRowOwnership.Reference::id)
                .distinct()
                .chunked(300)
                .forEach { chunk ->
                    val placeholders: String = chunk.joinToString { "?" }
                    database.openHelper.readableDatabase.query(
                        "SELECT id FROM `$table` WHERE dept_id = ? AND id IN ($placeholders)",
                        (listOf(shopId) + chunk).toTypedArray()
                    ).use { cursor ->
                        while (cursor.moveToNext()) ownedIds += cursor.getLong(0)
                    }
                }
            // A null id was left out of the query, so it fails here, as does an id owned by
            // another shop; require throws IllegalArgumentException before any write.
            tableReferences.forEach { reference ->
                require(reference.id != null && reference.id in ownedIds) {
                    "商品关系引用的正式资料缺失 row=${reference.item}"
                }
            }
        }
        if (same(currentRows, previousRows)) return 0
        // Deletes run before the insert, so a row present in both lists is removed and then
        // written again.
        previousRows.forEach(deleteRows)
        if (currentRows.isNotEmpty()) insertRows(currentRows)
        return previousRows.size + currentRows.size
    }

    /**
     * Collapses rows that share a key into the first one, keeping first-appearance order from
     * groupBy, and throws IllegalArgumentException when the copies under one key are not all the
     * same according to same. Example: two matching rows with id 5 become one, but if they differ
     * the whole call fails.
     */
    inline fun <T, K> List<T>.uniqueCopies(
        crossinline keyOf: (T) -> K
    ): List<T> =
        groupBy(keyOf).map { (id, items) ->
            require(items.isEmpty() || items.all { same(items.first(), it) }) {
                "商品定义重复且冲突 id=$id"
            }
            items.first()
        }

    /**
     * Writes only the rows that differ from the previous set, matched by rowId. An empty
     * currentRows returns 0 with no write, and previous rows missing from currentRows are never
     * deleted here. The return value is the number of rows passed to persist.
     */
    fun <T, K> upsertChangedItems(
        database: CoreRoomDatabase,
        shopId: Long,
        currentRows: List<T>,
        previousRows: List<T>,
        rowId: (T) -> K,
        autoDelete: Boolean,
        persist: (List<T>) -> Unit
    ): Int {
        if (currentRows.isEmpty()) return 0

        val previousById = previousRows.associateBy(rowId)
        val changedRows = ArrayList<T>()
        for (row in currentRows) {
            // && binds tighter than ||, so a row is skipped when autoDelete is set and its id
            // already exists, or when same says it equals the previous row with that id. Example:
            // with previous {1: A, 2: B} and current {1: A, 2: B2, 3: C}, B2 and C are persisted
            // (2) without autoDelete, and only C is persisted (1) with it.
            if (autoDelete && previousById.containsKey(rowId(row)) || same(previousById[rowId(row)], row)) {
                continue
            }
            changedRows += row
        }
        if (changedRows.isNotEmpty()) {
            // Only the changed rows go through requireSameOwners before persist.
            WindowInsetsControllerCompat.Impl23.requireSameOwners(database, shopId, changedRows)
            persist(changedRows)
        }
        return changedRows.size
    }

    data class SingleGoodsRelationPresence(
        val specifications: Boolean,
        val practices: Boolean,
        val ingredients: Boolean,
        val labels: Boolean,
    )
}
