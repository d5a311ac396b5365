package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.parse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/** Reports recorded handovers of this station to the backend. */
internal object CurrentStationClient {
    private val apiService: HandoverApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(HandoverApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    }

    /**
     * Sends the record's fixed report request. A success answer (data: the server's handover id)
     * marks the record accepted locally and returns it; a refused answer returns its message. The
     * scope, the origin and cancellation are checked before and after the call.
     */
    fun submitRecordedHandover(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
        context: CoroutineContext,
        origin: () -> Unit,
    ): HandoverRemoteSubmitResult {
        require(record.shopId == token.shopId)
        context.ensureActive()
        origin()
        ShopDataScope.requireUnchanged(token)
        val body = record.reportRequestJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val raw = apiService.submitHandOverReport(body).execute().let { response ->
            check(response.isSuccessful) { "交班上报 HTTP ${response.code()}" }
            requireNotNull(response.body()).use { it.string() }
        }
        context.ensureActive()
        origin()
        ShopDataScope.requireUnchanged(token)
        val reply = parse(raw)
        if (!reply.success) return HandoverRemoteSubmitResult.Rejected(reply.msg.ifBlank { "交班上报被拒绝" })
        val remoteHandoverId = requireNotNull(reply.body.getLong("data")?.takeIf { it > 0L }) { "交班上报回执缺少服务器主键" }
        return HandoverRemoteSubmitResult.Accepted(
            HandoverReportQueue.markRemoteAccepted(database, record, remoteHandoverId, token),
        )
    }
}
