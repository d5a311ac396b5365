/*
 * A queued master-data refresh carries a snapshot of the local and master identity, which writeTo
 * serialises into an Intent and readFrom reads back. restore re-captures the current origin and
 * compares the item built for it with this one. validate adds the origin's own role check, and
 * isCurrent turns either failure into false. recoverBusinessTime runs only on the host and places
 * the backend business-time reload between two validations.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Intent
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 排队的主数据刷新请求来源。
 */
internal data class QueuedMasterDataRefresh(
    val requestId: String,
    val token: ShopDataScopeToken,
    val managerInstanceId: String,
    val localSn: String,
    val isHost: Boolean,
    val deviceType: SyncDeviceType,
    val localTerm: Long,
    val masterSn: String?,
    val masterTerm: Long,
) {
    /**
     * 排队项的工作作用域身份。
     */
    val identity: MasterDataRefreshWorkScope
        get() = MasterDataRefreshWorkScope(
            token = token,
            managerInstanceId = managerInstanceId,
            localSn = localSn,
            isHost = isHost,
            deviceType = deviceType,
            localTerm = localTerm,
            masterSn = masterSn,
            masterTerm = masterTerm,
        )

    /**
     * 重新捕获当前来源，确认其排队项与本项一致后返回该来源。
     */
    fun restore(execution: CoroutineContext): MasterDataRefreshOrigin {
        val origin = ManualStoreConfigurationSync.capture(execution)
        // Data class equality compares every constructor field, so a different requestId, token
        // generation, term or master serial makes this item stale.
        val refresh = RxJavaPlugins.capture(origin, requestId)
        if (refresh != this) {
            throw CancellationException(
                "主数据排队来源已失效 original=$this current=$refresh",
            )
        }
        return origin
    }

    /** Throws (as a cancellation) unless this item's origin is still the current one. */
    fun validate() {
        // EmptyCoroutineContext has no Job, so ensureActive in the origin's validate never throws
        // here. Only identity checks can cancel.
        restore(EmptyCoroutineContext).validate()
    }

    /** Whether this item's origin is still the current one. */
    fun isCurrent(): Boolean = try {
        validate()
        true
    } catch (e: CancellationException) {
        false
    } catch (e: IllegalStateException) {
        // Only cancellation and IllegalStateException mean false. Any other exception still
        // reaches the caller.
        false
    }

    /**
     * Re-reads the shop's business time from the backend on the host, after the refresh of
     * [tasks] (shop settings change it); the item's origin is checked before and after.
     */
    suspend fun recoverBusinessTime(tasks: List<RealDataSyncTask>) {
        validate()
        // A non-host item throws IllegalStateException here, after the first validation has
        // passed.
        check(isHost) { "营业时间恢复只在主机执行 source=$this" }
        withContext(Dispatchers.IO) {
            // The shop scope token is checked again on the IO thread, right before the reload.
            ShopDataScope.requireUnchanged(token)
            ShopBusinessTimeRepository.initServiceTime()
        }
        // The second validation catches role changes made during the reload. Nothing here undoes
        // the reload if it fails.
        validate()
        CoreLogger.i("RealDataSyncService", "营业时间已恢复 source=$this tasks=$tasks")
    }

    /**
     * 把本排队项写入 Intent。
     */
    fun writeTo(intent: Intent) {
        // The request id is stored as its own extra as well as inside the JSON payload.
        intent.putExtra("extra_request_id", requestId)
        // deviceType is stored by enum name so readFrom can map it back with valueOf. In org.json,
        // putting a null masterSn removes the key, which is why readFrom checks has before reading
        // it.
        intent.putExtra(
            "extra_queued_refresh",
            JSONObject()
                .put("version", 1)
                .put("requestId", requestId)
                .put("shopId", token.shopId)
                .put("generation", token.generation)
                .put("managerInstanceId", managerInstanceId)
                .put("localSn", localSn)
                .put("isHost", isHost)
                .put("deviceType", deviceType.name)
                .put("localTerm", localTerm)
                .put("masterSn", masterSn)
                .put("masterTerm", masterTerm)
                .toString(),
        )
    }

    companion object {
        /**
         * Reads the item [writeTo] put into [intent] (format version 1); any missing or unknown
         * field throws.
         */
        fun readFrom(intent: Intent): QueuedMasterDataRefresh {
            // A missing extra throws IllegalArgumentException. The JSONObject getters below throw
            // JSONException for absent or mistyped fields, and valueOf throws for an unknown
            // device type.
            val raw = requireNotNull(intent.getStringExtra("extra_queued_refresh")) { "主数据排队缺少原来源" }
            val json = JSONObject(raw)
            // Only version 1, the format writeTo produces, is accepted.
            require(json.getInt("version") == 1) { "主数据排队来源版本未知 raw=$raw" }
            return QueuedMasterDataRefresh(
                requestId = json.getString("requestId"),
                token = ShopDataScopeToken(json.getLong("shopId"), json.getLong("generation")),
                managerInstanceId = json.getString("managerInstanceId"),
                localSn = json.getString("localSn"),
                isHost = json.getBoolean("isHost"),
                deviceType = SyncDeviceType.valueOf(json.getString("deviceType")),
                localTerm = json.getLong("localTerm"),
                masterSn = if (json.has("masterSn") && !json.isNull("masterSn")) json.getString("masterSn") else null,
                masterTerm = json.getLong("masterTerm"),
            )
        }
    }
}
