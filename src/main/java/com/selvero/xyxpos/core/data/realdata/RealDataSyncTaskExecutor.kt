package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopSnapshotTask
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.EmployeeSnapshotWriter
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.util.ADManagerUtil
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Tasks in rank order, with EMPLOYEE first and AD_SETTING last.
 */
val priority: List<RealDataSyncTask> = listOf(
    RealDataSyncTask.EMPLOYEE,
    RealDataSyncTask.GOODS_DATA,
    RealDataSyncTask.DESK_DATA,
    RealDataSyncTask.SHOP_SETTING,
    RealDataSyncTask.PAYMENT_SETTING,
    RealDataSyncTask.AD_SETTING
)

/**
 * Downloads each of [tasks] from the backend ([Logger.Builder.tag]) and writes it into the shop's
 * tables, one task after the other in [priority] order (tasks outside it last, as given).
 * [taskCallback] hears each start and [finishCallback] each result; a failed task does not stop the
 * others. The scope and the caller's origin ([Logger.Builder.validateScope]) are checked around
 * every step; a stale scope ends the run.
 */
internal suspend fun executeRealDataSyncTasks(
    tasks: List<RealDataSyncTask>,
    builder: Logger.Builder,
    token: ShopDataScopeToken,
    taskCallback: (RealDataSyncTask) -> Unit,
    finishCallback: (RealDataSyncTaskResult) -> Unit,
): List<RealDataSyncTaskResult> {
    val ordered = tasks.sortedBy { task -> priority.indexOf(task).let { if (it < 0) Int.MAX_VALUE else it } }
    val results = ArrayList<RealDataSyncTaskResult>(ordered.size)
    for (task in ordered) {
        builder.validateScope(token)
        taskCallback(task)
        var appliedPayload: JSONObject? = null
        val result = try {
            val fetched = fetchRealData(task, builder)
            builder.validateScope(token)
            appliedPayload = fetched.body
            val applied = applyRealData(task, fetched, token)
            builder.validateScope(token)
            val failures = fetched.failedParts + applied.failures
            RealDataSyncTaskResult(
                task,
                failures.isEmpty(),
                applied.rowCount,
                applied.changed,
                failures.joinToString("; "),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("RealDataSyncService", "real data task failed task=$task shopId=${token.shopId}", e)
            // A failure seen after a scope change ends the run instead of being reported.
            builder.validateScope(token)
            RealDataSyncTaskResult(task, false, message = e.message ?: e.javaClass.simpleName)
        }
        ShopDataScope.withUnchanged(token) {
            RealDataSyncStatusWriter(
                task, token, result.success, result.rowCount, result.changed, result.message, appliedPayload,
            )()
        }
        results += result
        finishCallback(result)
    }
    return results
}

/** The envelope of one backend reply, once its code says success. */
private fun fetchEnvelope(fetch: () -> Any?): JSONObject = requireSuccess(fetch() as String).body

/**
 * The task's backend reply; for goods, the four endpoints' data under their keys, an endpoint
 * that failed named in failedParts. cacheChanged tells whether the reply differs from the one
 * stored at the task's last successful apply.
 */
private fun fetchRealData(task: RealDataSyncTask, builder: Logger.Builder): RealDataFetchResult {
    val api = builder.tag as RealDataApiService
    val body = when (task) {
        RealDataSyncTask.EMPLOYEE -> fetchEnvelope { api.fetchEmployeeData().blockingGetNetwork().string() }
        RealDataSyncTask.SHOP_SETTING -> fetchEnvelope(RealDataBodyFetcher(builder, 4))
        RealDataSyncTask.AD_SETTING -> fetchEnvelope { api.fetchAdSetting().blockingGetNetwork().string() }
        RealDataSyncTask.PAYMENT_SETTING -> fetchEnvelope { api.fetchPaymentSetting().blockingGetNetwork().string() }
        RealDataSyncTask.DESK_DATA -> fetchEnvelope { api.fetchDeskData().blockingGetNetwork().string() }
        RealDataSyncTask.GOODS_DATA -> {
            val endpoints = GoodsDataEndpointKey.all.mapIndexed { index, key -> GoodsDataEndpoint(key, RealDataBodyFetcher(builder, index)) }
            val outcomes = endpoints.map { endpoint ->
                try {
                    val data = fetchEnvelope(endpoint.fetchRawBody)["data"]
                        ?: throw IllegalStateException("商品数据缺少 data key=${endpoint.key}")
                    GoodsDataEndpointOutcome(endpoint.key, payload = GoodsDataEndpointPayload(endpoint.key, data))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e("RealDataSyncService", "goods endpoint failed key=${endpoint.key}", e)
                    GoodsDataEndpointOutcome(endpoint.key, failureMessage = "${endpoint.key}: ${e.message}")
                }
            }
            val payloads = JSONObject(true)
            outcomes.forEach { outcome -> outcome.payload?.let { payloads[it.key] = it.body } }
            return RealDataFetchResult(payloads, isChanged(task, payloads), outcomes.mapNotNull { it.failureMessage })
        }
        // The store configuration and the queue configuration have no endpoint in
        // RealDataApiService (see README).
        else -> throw UnsupportedOperationException("本机未实现主数据任务的后台应用 task=$task")
    }
    return RealDataFetchResult(body, isChanged(task, body), emptyList())
}

private fun rawKey(task: RealDataSyncTask, shopId: Long) = "${task.storageKeyForShop(shopId)}.raw"

private fun encodeRaw(body: JSONObject): String = JSON.toJSONString(body, SerializerFeature.MapSortField)

private fun isChanged(task: RealDataSyncTask, body: JSONObject): Boolean {
    val shopId = ShopDataScope.requireCurrentShopId()
    return CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKey(rawKey(task, shopId))?.value != encodeRaw(body)
}

/** Writes the fetched reply of [task] into the shop's tables and refreshes their caches. */
private fun applyRealData(task: RealDataSyncTask, fetched: RealDataFetchResult, token: ShopDataScopeToken): RealDataApplyResult {
    val database = CoreDatabaseManager.getDatabase()
    val shopId = token.shopId
    val body = fetched.body
    val applied = when (task) {
        RealDataSyncTask.AD_SETTING -> {
            val snapshot = ADManagerUtil.parseRemoteSnapshot(body, database)
            database.runInTransaction {
                ShopDataScope.requireUnchanged(token)
                database.adMaterialDao().deleteAllForShop(shopId)
                database.adPlanDao().deleteAllForShop(shopId)
                database.adPlanDao().insertAll(snapshot.plans)
                database.adMaterialDao().insertAll(snapshot.materials)
            }
            ADManagerUtil.refreshCache(database, shopId)
            RealDataApplyResult(snapshot.plans.size + snapshot.materials.size, fetched.cacheChanged, emptyList())
        }
        RealDataSyncTask.SHOP_SETTING -> {
            val result = ShopInfoManager.applyRemotePayload(body, token)
            ShopInfoManager.refreshCacheFromDatabase(database)
            RealDataApplyResult(result.rowCount, fetched.cacheChanged || result.changed, result.failures.map { it.toString() })
        }
        RealDataSyncTask.EMPLOYEE -> {
            val data = body["data"]
            val rows = (data as? JSONArray ?: (data as? JSONObject)?.getJSONArray("records")
                ?: throw IllegalStateException("员工数据 data 不是列表"))
                .mapNotNull { (it as? JSONObject)?.toJavaObject(EmployeeUserEntity::class.java)?.copy(shopId = shopId) }
            val writer = EmployeeSnapshotWriter(database, token)
            writer.step("replace employees") {
                database.runInTransaction {
                    database.employeeUserDao().deleteAllForShop(shopId)
                    database.employeeUserDao().insertAll(rows)
                }
                writer.rowCount = rows.size
                writer.completeSnapshot = true
            }
            if (writer.failures.isEmpty()) {
                writer.step("snapshot ready") { EmployeeInfoManager.markSnapshotCommitted(database, shopId) }
            }
            writer.step("publish employees") { EmployeeInfoManager.refreshCache(database, token) }
            RealDataApplyResult(writer.rowCount, fetched.cacheChanged, writer.failures.map { it.toString() })
        }
        RealDataSyncTask.PAYMENT_SETTING -> {
            // ShopSnapshotTask kind 3 reads the relations under "shopPayChannels", as the shop
            // setting object holds them; a bare list in data is those relations.
            val source = when (val data = body["data"]) {
                is JSONObject -> data
                is JSONArray -> JSONObject().fluentPut("shopPayChannels", data)
                else -> throw IllegalStateException("支付设置 data 不是对象或列表")
            }
            val result = ShopSnapshotTask(source, 3)() as RealDataApplyResult
            result.copy(changed = fetched.cacheChanged || result.changed)
        }
        RealDataSyncTask.DESK_DATA -> {
            // ShopSnapshotTask kind 4 (the desk snapshot writer) reads the desk arrays from the
            // reply's data object.
            val source = body["data"] as? JSONObject ?: throw IllegalStateException("桌台数据 data 不是对象")
            val result = ShopSnapshotTask(source, 4)() as RealDataApplyResult
            result.copy(changed = fetched.cacheChanged || result.changed)
        }
        RealDataSyncTask.GOODS_DATA -> {
            val batchNo = UUID.randomUUID().toString()
            var rowCount = 0
            var changed = fetched.cacheChanged
            val failures = ArrayList<String>()
            // Every list in the endpoints' data is one standalone goods table, named by its key.
            for ((endpoint, data) in body) {
                val parts = data as? JSONObject ?: continue
                for ((responseKey, rows) in parts) {
                    if (rows !is JSONArray) continue
                    try {
                        val result = GoodsInfoManager.applyRemoteStandalonePayload(rows, responseKey, batchNo, token, true, true)
                        rowCount += result.rowCount
                        changed = changed || result.changed
                        result.failures.forEach { failures += "$endpoint.$responseKey: $it" }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        CoreLogger.e("RealDataSyncService", "goods part failed endpoint=$endpoint key=$responseKey", e)
                        failures += "$endpoint.$responseKey: ${e.message}"
                    }
                }
            }
            RealDataApplyResult(rowCount, changed, failures)
        }
        else -> throw UnsupportedOperationException("本机未实现主数据任务的后台应用 task=$task")
    }
    // The reply is kept once applied without failures, so the next identical reply is no change.
    if (applied.failures.isEmpty() && fetched.failedParts.isEmpty()) {
        ShopDataScope.withUnchanged(token) {
            database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(rawKey(task, shopId), encodeRaw(body)))
        }
    }
    return applied
}
