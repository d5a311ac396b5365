package com.selvero.xyxpos.sync.order

import android.content.Context
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda1
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The shop's order-flow (table clear) settings between the master and its peers. The master keeps
 * them with a version under its lease and a publication record ("shop_order_flow_publication:")
 * that the settings page writes (CoreFlowTraceLambda1 kind 14); the record is published as
 * TABLE_CLEAR_SETTINGS_CHANGED, and a peer's TABLE_CLEAR_SETTINGS_REQUEST is answered with the
 * current settings.
 */
object TableClearSettingsSync {

    private fun publicationKey(shopId: Long): String = "shop_order_flow_publication:$shopId"

    /** The settings belong to the serving master: fails unless this device holds the origin's lease. */
    fun requireHost(origin: ShopSettingsOrigin) {
        origin.requireCurrent()
        val local = origin.request.manager.latestRoleDecision?.localProfile
        check(local != null && local.isHost == true && local.sn == origin.fence.leaderSn) {
            "门店桌台清理配置只能由主机处理 fence=${origin.fence} local=$local"
        }
    }

    /**
     * A peer asks for the settings: the master answers it alone with its current settings and
     * version, in the publication's form.
     */
    suspend fun handleRequest(origin: ShopSettingsOrigin, message: BusinessMessage, context: Context) {
        requireHost(origin)
        val token = origin.request.token
        require(message.shopId == token.shopId) { "桌台清理配置请求门店不匹配" }
        // The request carries shopId and requestId as the other settings requests do.
        val body = JSON.parseObject(message.body)
        require(body.getLongValue("shopId") == token.shopId) { "桌台清理配置请求正文门店不匹配" }
        val requestId = requireNotNull(body.getString("requestId"))
        require(requestId.isNotBlank())
        val written = origin.database.runInTransaction(Callable {
            ShopDataScope.requireUnchanged(token)
            origin.requireCurrent()
            CoreFlowTraceLambda1(origin.database, token, null, origin.fence.leaseId, origin.fence.leaderSn, 14).invoke()
        }) as Pair<*, *>
        val snapshot = written.first as ShopTableClearSettingsSnapshot
        send(origin, BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED, encode(snapshot), message.sourceSn, requestId)
    }

    /**
     * A registered POS changed the member-balance-in-handover choice of the order-flow settings:
     * the master stores [included] as the settings page saves them (settings, version and
     * publication record in one transaction under its lease, CoreFlowTraceLambda1 kind 14),
     * reloads the store and returns the settings now in force with their version.
     */
    suspend fun save(
        origin: ShopSettingsOrigin,
        context: Context,
        included: () -> Boolean,
    ): ShopTableClearSettingsSnapshot {
        requireHost(origin)
        return withContext(Dispatchers.IO) {
            writeOrderFlowSettings(origin) { current -> current.copy(includeMemberBalanceInHandover = included()) }
        }
    }

    /** Sends one settings message (body, keyed by requestId) to the device targetSn alone. */
    suspend fun send(
        origin: ShopSettingsOrigin,
        type: BusinessMessageType,
        body: String,
        targetSn: String,
        requestId: String,
    ) {
        origin.requireCurrent()
        OrderSyncTaskService.sendInventoryConfigurationMessage(type, body, targetSn, requestId, origin.request, origin.database)
    }

    /**
     * While this device holds the order authority, publishes the settings change the settings page
     * recorded and has not been handed on yet; nothing to publish without a record.
     */
    suspend fun resumePublication(
        token: ShopDataScopeToken,
        backendSource: BackendOrderRecoverySource? = null,
        dao: CoreRoomDatabase? = null,
    ) {
        ShopDataScope.requireUnchanged(token)
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            return
        }
        backendSource?.requireCurrent()
        val database = dao ?: CoreDatabaseManager.getDatabase()
        val record = database.coreKeyValueDao().getByKey(publicationKey(token.shopId)) ?: return
        ShopDataScope.requireUnchanged(token)
        OrderSyncBridge.dispatchBusinessMessage(
            BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
            record.value,
            businessKey = publicationKey(token.shopId),
            shopId = token.shopId,
            scopeToken = token,
            database = database,
            validateExecution = backendSource?.let { source -> source::requireCurrent },
        )
    }

    /** The publication's form of a settings snapshot. */
    private fun encode(snapshot: ShopTableClearSettingsSnapshot): String = JSONObject()
        .put("shopId", snapshot.shopId)
        .put("sourceSn", snapshot.sourceSn)
        .put("settings", JSONObject(ShopOrderFlowSettingsStore.encode(snapshot.settings)))
        .put("term", snapshot.term)
        .put("sequence", snapshot.sequence)
        .toString()
}
