/*
 * Holds a business event sent between devices: the constructor carries what travels (id, type,
 * shop, master-data version, source and target endpoints and serial numbers, optional order, table
 * or key, body, ack flag, creation time), while the transient properties record local context
 * attached after receipt. A top-level extension turns a message into a distribution-metric key,
 * taking the domain from the type name's text before its first underscore and the route from the
 * lowercased source endpoint name.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.CredentialReceipt
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.metrics.SyncDistributionCategory
import com.selvero.xyxpos.sync.metrics.SyncDistributionGranularity
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricDescriptor
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricKey

/**
 * Equality, hashCode and copy() use only the constructor parameters, so the received fields below
 * are not compared, and a copy starts with them null or false and with a new receivedAtNanos.
 */
data class BusinessMessage(
    val messageId: String,
    val type: BusinessMessageType,
    val shopId: Long,
    val masterDataVersion: Long,
    val sourceSn: String,
    val sourceEndpoint: BusinessMessageEndpoint,
    val targetEndpoints: Set<BusinessMessageEndpoint> = emptySet(),
    val targetSns: Set<String>,
    val orderId: Long? = null,
    val tableId: Long? = null,
    val businessKey: String?,
    val body: String,
    val requireAck: Boolean,
    val createdAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * Transient marks the JVM field transient, so serializers that honor that modifier skip this
     * and each later receipt field.
     */
    @Transient
    var receivedShopScopeToken: ShopDataScopeToken? = null

    @Transient
    internal var receivedShopSettingsSource: DeviceControlRequestContext? = null

    @Transient
    internal var receivedOrderAuditSource: DeviceControlRequestContext? = null

    @Transient
    var receivedDatabase: CoreRoomDatabase? = null

    @Transient
    internal var receivedSyncManager: MasterSlaveSyncManager? = null

    @Transient
    var receivedFromSn: String? = null

    // Monotonic timestamp taken when this instance is created.
    @Transient
    val receivedAtNanos: Long = System.nanoTime()

    @Transient
    var credentialReceipt: CredentialReceipt? = null

    /**
     * Both flags start false and stay so unless a caller sets them after receipt.
     */
    @Transient
    var backendReportSatisfiedOnCurrentDevice: Boolean = false

    @Transient
    var suppressRelayAfterLocalHandling: Boolean = false
}

/**
 * The distribution-metric bucket of this business message: its shop and type, the business
 * domain its type names (ORDER_PAYMENT_RESULT -> "order", KDS_STATE_CHANGED -> "kds"), an
 * incremental notice from its source endpoint; whether it names an order, table or business key.
 */
fun BusinessMessage.toDistributionMetricDescriptor(): SyncDistributionMetricDescriptor =
    SyncDistributionMetricDescriptor(
        key = SyncDistributionMetricKey(
            shopId = shopId,
            category = SyncDistributionCategory.BUSINESS_MESSAGE,
            type = type.name,
            domain = type.name.substringBefore('_').lowercase(),
            granularity = SyncDistributionGranularity.INCREMENTAL,
            reason = "",
            sourceRoute = sourceEndpoint.name.lowercase(),
        ),
        hasBusinessEntityId = orderId != null || tableId != null || !businessKey.isNullOrBlank(),
    )
