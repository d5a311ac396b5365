/*
 * Re-reads one shop's ad plans and their materials, checks that they still equal a snapshot the
 * caller prepared earlier, and only then replaces rows in ad_plan and ad_material. run takes the
 * Room database and the scope token from the internalPaint and internalShader fields of its
 * AndroidPaint, so those must hold a CoreRoomDatabase and a ShopDataScopeToken before it runs.
 * Work goes strictly in order: read and compare plans, read and compare materials, check ownership
 * of every row to be written, then run deletes and inserts gated by the two change sets. A
 * snapshot mismatch throws IllegalArgumentException from require before any row is deleted. All
 * database calls block the thread that calls run.
 */
package com.selvero.xyxpos.core.data.ad

import com.selvero.xyxpos.core.data.desk.AndroidPaint
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.appendPlaceholders

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao_Impl

/**
 * The expected lists are the snapshot that reloaded rows must equal, and they are also the rows
 * the delete steps remove. The ToWrite lists are what gets inserted. Each change set's changed
 * flag decides whether its table is touched at all.
 */
class AdSnapshotWriteRunnable(
    private val context: AndroidPaint,
    private val planIds: List<Long?>,
    private val expectedPlans: List<AdPlanEntity>,
    private val expectedMaterials: List<AdMaterialEntity>,
    private val plansToWrite: List<AdPlanEntity>,
    private val materialsToWrite: List<AdMaterialEntity>,
    private val materialChanges: AdSnapshotChangeSet,
    private val planChanges: AdSnapshotChangeSet
) : Runnable {
    override fun run() {
        // Both casts throw ClassCastException if the AndroidPaint fields hold other types.
        val db = context.internalPaint as CoreRoomDatabase
        val dao = db.adPlanDao()
        val activeScope = context.internalShader as ShopDataScopeToken
        val shopId = activeScope.shopId
        // The query runs on the DAO's __db, and its SQL is built here because the number of
        // placeholders follows planIds.size.
        val planDb: RoomDatabase = (dao as AdPlanDao_Impl).__db
        val sqlBuilder = StringBuilder("SELECT * FROM ad_plan WHERE id IN (")
        val inputSize = planIds.size
        // For three ids the SQL becomes SELECT * FROM ad_plan WHERE id IN (?,?,?) AND deptId = ?,
        // with argCount 4. Binding indices start at 1, so shopId is bound last at index 4.
        appendPlaceholders(sqlBuilder, inputSize)
        sqlBuilder.append(") AND deptId = ")
        sqlBuilder.append("?")
        val sql = sqlBuilder.toString()
        val argCount = inputSize + 1
        val planQuery = RoomSQLiteQuery.acquire(sql, argCount)
        var argIndex = 1
        for (planId in planIds) {
            // A null id is bound as SQL NULL, and a NULL entry in an IN list matches no row.
            if (planId == null) {
                planQuery.bindNull(argIndex)
            } else {
                planQuery.bindLong(argIndex, planId)
            }
            argIndex++
        }
        planQuery.bindLong(argCount, shopId)
        // Room throws here if this thread is inside a suspending transaction, where the blocking
        // query below must not run.
        planDb.assertNotSuspendingTransaction()
        val planCursor = planDb.query(planQuery, null)
        // The finally block closes the cursor and returns the pooled query to Room even when a
        // column lookup or row mapping throws.
        val loadedPlans = try {
            // getColumnIndexOrThrow throws if the result lacks a column, so renaming a table
            // column requires changing these names too.
            val idIndex = getColumnIndexOrThrow(planCursor, "id")
            val positionCodeIndex = getColumnIndexOrThrow(planCursor, "positionCode")
            val positionNameIndex = getColumnIndexOrThrow(planCursor, "positionName")
            val terminalTypeIndex = getColumnIndexOrThrow(planCursor, "terminalType")
            val targetSrcIndex = getColumnIndexOrThrow(planCursor, "targetSrc")
            val planNameIndex = getColumnIndexOrThrow(planCursor, "planName")
            val planCodeIndex = getColumnIndexOrThrow(planCursor, "planCode")
            val coverUrlIndex = getColumnIndexOrThrow(planCursor, "coverUrl")
            val playTypeIndex = getColumnIndexOrThrow(planCursor, "playType")
            val playStartTimeIndex = getColumnIndexOrThrow(planCursor, "playStartTime")
            val playEndTimeIndex = getColumnIndexOrThrow(planCursor, "playEndTime")
            val statusIndex = getColumnIndexOrThrow(planCursor, "status")
            val deptIdIndex = getColumnIndexOrThrow(planCursor, "deptId")
            val publishIndex = getColumnIndexOrThrow(planCursor, "publish")
            val materialCountIndex = getColumnIndexOrThrow(planCursor, "materialCount")
            val createByIndex = getColumnIndexOrThrow(planCursor, "createBy")
            val createTimeIndex = getColumnIndexOrThrow(planCursor, "createTime")
            val updateByIndex = getColumnIndexOrThrow(planCursor, "updateBy")
            val updateTimeIndex = getColumnIndexOrThrow(planCursor, "updateTime")
            val plans = ArrayList<AdPlanEntity>(planCursor.count)
            while (planCursor.moveToNext()) {
                // id is read without a null check, while every other column turns SQL NULL into a
                // Kotlin null.
                val id = planCursor.getLong(idIndex)
                val positionCode = if (planCursor.isNull(positionCodeIndex)) null else planCursor.getString(positionCodeIndex)
                val positionName = if (planCursor.isNull(positionNameIndex)) null else planCursor.getString(positionNameIndex)
                val terminalType = if (planCursor.isNull(terminalTypeIndex)) null else planCursor.getString(terminalTypeIndex)
                val targetSrc = if (planCursor.isNull(targetSrcIndex)) null else planCursor.getString(targetSrcIndex)
                val planName = if (planCursor.isNull(planNameIndex)) null else planCursor.getString(planNameIndex)
                val planCode = if (planCursor.isNull(planCodeIndex)) null else planCursor.getString(planCodeIndex)
                val coverUrl = if (planCursor.isNull(coverUrlIndex)) null else planCursor.getString(coverUrlIndex)
                val playType = if (planCursor.isNull(playTypeIndex)) null else planCursor.getString(playTypeIndex)
                val playStartTime = if (planCursor.isNull(playStartTimeIndex)) null else planCursor.getString(playStartTimeIndex)
                val playEndTime = if (planCursor.isNull(playEndTimeIndex)) null else planCursor.getString(playEndTimeIndex)
                // Booleans are stored as integers: any non-zero value reads as true, 0 as false
                // and NULL as null.
                val status: Boolean? = if (planCursor.isNull(statusIndex)) null else planCursor.getInt(statusIndex) != 0
                val deptId: Long? = if (planCursor.isNull(deptIdIndex)) null else planCursor.getLong(deptIdIndex)
                val publish: Boolean? = if (planCursor.isNull(publishIndex)) null else planCursor.getInt(publishIndex) != 0
                val materialCount: Long? = if (planCursor.isNull(materialCountIndex)) null else planCursor.getLong(materialCountIndex)
                val createBy = if (planCursor.isNull(createByIndex)) null else planCursor.getString(createByIndex)
                val createTime = if (planCursor.isNull(createTimeIndex)) null else planCursor.getString(createTimeIndex)
                val updateBy = if (planCursor.isNull(updateByIndex)) null else planCursor.getString(updateByIndex)
                val updateTime = if (planCursor.isNull(updateTimeIndex)) null else planCursor.getString(updateTimeIndex)
                plans.add(
                    AdPlanEntity(
                        id, positionCode, positionName, terminalType, targetSrc, planName, planCode, coverUrl,
                        playType, playStartTime, playEndTime, status, deptId, publish, materialCount,
                        createBy, createTime, updateBy, updateTime
                    )
                )
            }
            plans
        } finally {
            planCursor.close()
            planQuery.release()
        }
        // Rows come back in database order, so they are sorted with the comparator
        // `GapWorker$1`(10) before the list comparison. expectedPlans must be in that same order,
        // or require fails even when the same rows are present.
        val currentPlans = loadedPlans.sortedWith(`GapWorker$1`(10))
        // List equality checks the size and then calls each element's equals, pairing elements by
        // position.
        require(currentPlans == expectedPlans) {
            "广告关联域在准备后已变化 planIds=$planIds"
        }
        val collectedMaterials = ArrayList<AdMaterialEntity>()
        // Materials are loaded with one query per plan id, and each query acquires and releases
        // its own pooled RoomSQLiteQuery. Rows are gathered in planIds order.
        for (planId in planIds) {
            val planIdValue = planId!!.toLong()
            val materialDao = db.adMaterialDao() as AdMaterialDao_Impl
            val materialQuery = RoomSQLiteQuery.acquire(
                "SELECT * FROM ad_material WHERE planId = ? AND deptId = ?",
                2
            )
            materialQuery.bindLong(1, planIdValue)
            // This is bound to the same shopId as the plan query, so materials of another shop are
            // never collected.
            materialQuery.bindLong(2, activeScope.shopId)
            val materialDb: RoomDatabase = materialDao.__db
            materialDb.assertNotSuspendingTransaction()
            val materialCursor = materialDb.query(materialQuery, null)
            val loadedMaterials = try {
                val idIndex = getColumnIndexOrThrow(materialCursor, "id")
                val planIdIndex = getColumnIndexOrThrow(materialCursor, "planId")
                val nameIndex = getColumnIndexOrThrow(materialCursor, "name")
                val typeIndex = getColumnIndexOrThrow(materialCursor, "type")
                val urlIndex = getColumnIndexOrThrow(materialCursor, "url")
                val thumbnailUrlIndex = getColumnIndexOrThrow(materialCursor, "thumbnailUrl")
                val durationIndex = getColumnIndexOrThrow(materialCursor, "duration")
                val linkTypeIndex = getColumnIndexOrThrow(materialCursor, "linkType")
                val linkUrlIndex = getColumnIndexOrThrow(materialCursor, "linkUrl")
                val linkParamIndex = getColumnIndexOrThrow(materialCursor, "linkParam")
                val sortOrderIndex = getColumnIndexOrThrow(materialCursor, "sortOrder")
                val statusIndex = getColumnIndexOrThrow(materialCursor, "status")
                val deptIdIndex = getColumnIndexOrThrow(materialCursor, "deptId")
                val positionCodeIndex = getColumnIndexOrThrow(materialCursor, "positionCode")
                val createByIndex = getColumnIndexOrThrow(materialCursor, "createBy")
                val createTimeIndex = getColumnIndexOrThrow(materialCursor, "createTime")
                val updateByIndex = getColumnIndexOrThrow(materialCursor, "updateBy")
                val updateTimeIndex = getColumnIndexOrThrow(materialCursor, "updateTime")
                val materials = ArrayList<AdMaterialEntity>(materialCursor.count)
                while (materialCursor.moveToNext()) {
                    val id = materialCursor.getLong(idIndex)
                    val materialPlanId: Long? = if (materialCursor.isNull(planIdIndex)) null else materialCursor.getLong(planIdIndex)
                    val name = if (materialCursor.isNull(nameIndex)) null else materialCursor.getString(nameIndex)
                    val type = if (materialCursor.isNull(typeIndex)) null else materialCursor.getString(typeIndex)
                    val url = if (materialCursor.isNull(urlIndex)) null else materialCursor.getString(urlIndex)
                    val thumbnailUrl = if (materialCursor.isNull(thumbnailUrlIndex)) null else materialCursor.getString(thumbnailUrlIndex)
                    val duration: Int? = if (materialCursor.isNull(durationIndex)) null else materialCursor.getInt(durationIndex)
                    val linkType = if (materialCursor.isNull(linkTypeIndex)) null else materialCursor.getString(linkTypeIndex)
                    val linkUrl = if (materialCursor.isNull(linkUrlIndex)) null else materialCursor.getString(linkUrlIndex)
                    val linkParam = if (materialCursor.isNull(linkParamIndex)) null else materialCursor.getString(linkParamIndex)
                    val sortOrder: Int? = if (materialCursor.isNull(sortOrderIndex)) null else materialCursor.getInt(sortOrderIndex)
                    val status: Boolean? = if (materialCursor.isNull(statusIndex)) null else materialCursor.getInt(statusIndex) != 0
                    val deptId: Long? = if (materialCursor.isNull(deptIdIndex)) null else materialCursor.getLong(deptIdIndex)
                    val positionCode = if (materialCursor.isNull(positionCodeIndex)) null else materialCursor.getString(positionCodeIndex)
                    val createBy = if (materialCursor.isNull(createByIndex)) null else materialCursor.getString(createByIndex)
                    val createTime = if (materialCursor.isNull(createTimeIndex)) null else materialCursor.getString(createTimeIndex)
                    val updateBy = if (materialCursor.isNull(updateByIndex)) null else materialCursor.getString(updateByIndex)
                    val updateTime = if (materialCursor.isNull(updateTimeIndex)) null else materialCursor.getString(updateTimeIndex)
                    materials.add(
                        AdMaterialEntity(
                            id, materialPlanId, name, type, url, thumbnailUrl, duration, linkType, linkUrl,
                            linkParam, sortOrder, status, deptId, positionCode, createBy, createTime,
                            updateBy, updateTime
                        )
                    )
                }
                materials
            } finally {
                materialCursor.close()
                materialQuery.release()
            }
            collectedMaterials.addAll(loadedMaterials)
        }
        // The gathered rows are re-sorted with `GapWorker$1`(11), and the sort then sets the order
        // being compared. expectedMaterials must follow that same order.
        val currentMaterials = collectedMaterials.sortedWith(`GapWorker$1`(11))
        require(currentMaterials == expectedMaterials) {
            "广告关联域在准备后已变化 planIds=$planIds"
        }
        // Every row to be written goes through requireOwnership with its table name before the
        // first delete, so a failure raised there leaves both tables as they were.
        plansToWrite.forEach { context.requireOwnership(it.id, "ad_plan") }
        materialsToWrite.forEach { context.requireOwnership(it.id, "ad_material") }
        // Deletes every row of expectedMaterials, meaning the rows just verified and not only the
        // changed ones. The new set is inserted in full from materialsToWrite at the end.
        if (materialChanges.changed) {
            val materialDao = db.adMaterialDao() as AdMaterialDao_Impl
            val materialDb: RoomDatabase = materialDao.__db
            materialDb.assertNotSuspendingTransaction()
            // This delete runs in its own transaction, which commits at endTransaction once
            // setTransactionSuccessful has been called. It is separate from the inserts that
            // follow.
            materialDb.beginTransaction()
            try {
                materialDao.__deletionAdapterOfAdMaterialEntity.handleMultiple(expectedMaterials)
                materialDb.setTransactionSuccessful()
            } finally {
                materialDb.endTransaction()
            }
        }
        if (planChanges.changed) {
            val planDao = db.adPlanDao() as AdPlanDao_Impl
            // Plans that are not rewritten below
            val stalePlans = expectedPlans.filter { plan ->
                plansToWrite.none { it.id == plan.id }
            }
            val stalePlanDb: RoomDatabase = planDao.__db
            stalePlanDb.assertNotSuspendingTransaction()
            stalePlanDb.beginTransaction()
            try {
                // Suppose expected plan ids are 1, 2 and 3 and plansToWrite holds ids 2 and 4.
                // Plans 1 and 3 are deleted here, plan 2's row is left in place, and then 2 and 4
                // are passed to insertAll after this transaction commits.
                planDao.__deletionAdapterOfAdPlanEntity.handleMultiple(stalePlans)
                stalePlanDb.setTransactionSuccessful()
            } finally {
                stalePlanDb.endTransaction()
            }
            (db.adPlanDao() as AdPlanDao_Impl).insertAll(plansToWrite)
        }
        // Materials are inserted only after the plan deletes and inserts. So when both change sets
        // are changed, materials are removed first and written last.
        if (materialChanges.changed) {
            (db.adMaterialDao() as AdMaterialDao_Impl).insertAll(materialsToWrite)
        }
        // Called after all writes, with the token read at the start of run.
        ShopDataScope.requireUnchanged(activeScope)
    }
}
