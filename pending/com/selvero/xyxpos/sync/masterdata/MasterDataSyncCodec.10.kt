package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.common.LogicalDeleteFlag
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity

// Converts raw row maps into shop entities, checks row selectors and builds the master-data sync envelope.
object MasterDataSyncCodec {
    fun toShopInfoEntity(row: Map<String, Any?>): ShopInfoEntity {
        // Only JSONObject or Map values become a currency type, and any other type gives null. Map
        // keys are turned into strings.
        val currencyType = row.valueOf("currencyType")?.let { raw ->
            when (raw) {
                is JSONObject -> raw.toRowMap()
                is Map<*, *> -> raw.entries.associate { (key, value) -> key.toString() to value }
                else -> null
            }
        }?.let { map ->
            ShopCurrencyType(
                createBy = map.stringValue("createBy"),
                createTime = map.stringValue("createTime"),
                id = map.longValueOrNull("id"),
                countryId = map.longValueOrNull("countryId"),
                name = map.stringValue("name"),
                originCurrency = map.stringValue("originCurrency"),
                standardCurrency = map.stringValue("standardCurrency"),
                chineseName = map.stringValue("chineseName")
            )
        }
        return ShopInfoEntity(
            id = row.longValue("id"),
            name = row.stringValue("name"),
            currencyId = row.longValueOrNull("currencyId"),
            currencyPoint = row.intValue("currencyPoint")?.coerceIn(0, 3),
            currencyCalculation = ShopCurrencyCalculation.resolve(row.stringValue("currencyCalculation")).value,
            locationId = row.longValueOrNull("locationId"),
            address = row.stringValue("address"),
            businessStatus = row.booleanValue("businessStatus"),
            businessTime = row.stringValue("businessTime"),
            controlPassword = row.stringValue("controlPassword"),
            startDate = row.stringValue("startDate"),
            endDate = row.stringValue("endDate"),
            status = row.booleanValue("status"),
            delFlag = LogicalDeleteFlag.fromValue(row.stringValue("delFlag"))?.value,
            logo = row.stringValue("logo"),
            number = row.stringValue("number"),
            shopCode = row.stringValue("code"),
            taxNumPrefix = row.stringValue("taxNumPrefix"),
            timeZone = row.stringValue("timeZone"),
            productTax = row.booleanValue("productTax"),
            deptId = row.longValueOrNull("deptId"),
            createBy = row.stringValue("createBy"),
            createTime = row.stringValue("createTime"),
            updateBy = row.stringValue("updateBy"),
            updateTime = row.stringValue("updateTime"),
            managePassword = row.stringValue("managePassword"),
            sysUser = row.stringValue("sysUser"),
            currencyType = currencyType,
            currencyFormat = ShopCurrencyFormat.resolve(row.stringValue("currencyFormat")).name
        )
    }

    fun toShopPayChannelEntity(row: Map<String, Any?>): ShopPayChannelEntity = ShopPayChannelEntity(
        id = row.longValue("id"),
        channelId = row.longValueOrNull("channelId"),
        name = row.stringValue("name"),
        icon = row.stringValue("icon"),
        status = row.booleanValue("status"),
        type = row.stringValue("type"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
        accountingPayment = row.booleanValue("accountingPayment") ?: false
    )

    fun toShopPayeeBillEntity(row: Map<String, Any?>): ShopPayeeBillEntity = ShopPayeeBillEntity(
        id = row.longValue("id"),
        logo = row.stringValue("logo"),
        showNumber = row.booleanValue("showNumber"),
        billName = row.stringValue("billName"),
        companyName = row.stringValue("companyName"),
        companyAddress = row.stringValue("companyAddress"),
        taxNumber = row.stringValue("taxNumber"),
        phone = row.stringValue("phone"),
        position = row.stringValue("position"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime")
    )

    fun toShopScanConfigEntity(row: Map<String, Any?>): ShopScanConfigEntity = ShopScanConfigEntity(
        id = row.longValue("id"),
        open = row.booleanValue("open"),
        source = row.stringValue("source"),
        type = row.stringValue("type"),
        mode = row.stringValue("mode"),
        orderType = row.stringValue("orderType"),
        payModel = row.stringValue("payModel"),
        autoReceiving = row.booleanValue("autoReceiving"),
        autoSettle = row.booleanValue("autoSettle"),
        current = row.booleanValue("current"),
        payTimeout = row.booleanValue("payTimeout"),
        payTimeoutMin = row.intValue("payTimeoutMin"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime")
    )

    fun toShopServiceFeeEntity(row: Map<String, Any?>): ShopServiceFeeEntity = ShopServiceFeeEntity(
        id = row.longValue("id"),
        status = row.booleanValue("status"),
        rate = row.decimalValue("rate"),
        take = row.booleanValue("take"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
        updateBy = row.stringValue("updateBy"),
        updateTime = row.stringValue("updateTime"),
        amount = row.decimalValue("amount")
    )

    fun toShopStallEntity(row: Map<String, Any?>): ShopStallEntity = ShopStallEntity(
        id = row.longValue("id"),
        name = row.stringValue("name"),
        deptId = row.longValue("deptId")
    )

    fun toShopTaxFeeEntity(row: Map<String, Any?>): ShopTaxFeeEntity = ShopTaxFeeEntity(
        id = row.longValue("id"),
        status = row.booleanValue("status"),
        name = row.stringValue("name"),
        paymentMethod = row.stringValue("paymentMethod"),
        rate = row.decimalValue("rate"),
        serviceTaxable = row.booleanValue("serviceTaxable"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
        updateBy = row.stringValue("updateBy"),
        updateTime = row.stringValue("updateTime"),
        labelInfoList = row.stringValue("labelInfoList"),
        amount = row.decimalValue("amount")
    )

    // Value of the first of the given keys that is present in the map.
    fun Map<String, Any?>.valueOf(vararg names: String): Any? {
        // The first key that is present wins even when its value is null. Later keys are not
        // checked, and null comes back when no key is present.
        val key = names.firstOrNull(::containsKey) ?: return null
        return this[key]
    }

    val ADVERTISEMENT_TABLE_NAMES = listOf("ad_plan", "ad_material")

    private fun List<MasterDataTableSnapshot>.filteredForAdvertisementTarget(
        targetSn: String,
        planContext: MasterDataTableSnapshot?
    ): List<MasterDataTableSnapshot> {
        val normalizedTarget = targetSn.trim()
        // If there is no ad_plan and no ad_material table, the snapshots come back unchanged. If
        // there is only ad_material, the plan context from the same batch decides which materials
        // survive, and a missing context throws IllegalArgumentException.
        val referencedPlan = firstOrNull { it.tableName == "ad_plan" }
            ?: if (none { it.tableName == "ad_material" }) {
                return this
            } else {
                // 只带素材表时，用同批计划依据裁剪
                requireNotNull(planContext) { "素材单表设备裁剪缺少同批计划依据 targetSn=$normalizedTarget" }
            }
        val targetedPlan = referencedPlan.filterRows { plan ->
            AdvertisementDeviceFilter.matches(plan, normalizedTarget)
        }
        // Plan rows whose id gives null are left out of the set, so materials that point at them
        // are dropped.
        val referencedPlanIds = targetedPlan.rows
            .mapNotNull { row -> readableForSelection("id", row) }
            .toSet()
        return map { table ->
            when (table.tableName) {
                "ad_plan" -> targetedPlan
                "ad_material" -> table.filterRows { material ->
                    AdvertisementDeviceFilter.materialMatches(material, referencedPlanIds)
                }
                else -> table
            }
        }
    }

    private fun List<MasterDataTableSnapshot>.redactedAdvertisementSnapshots(): List<MasterDataTableSnapshot> = map { table ->
        if (table.tableName in ADVERTISEMENT_TABLE_NAMES) {
            // The ad tables stay in the list but lose their fields and rows, so the receiver still
            // sees them with nothing in them.
            table.copy(fields = emptyList(), rows = emptyList())
        } else {
            table
        }
    }

    val SUPPORTED_ROW_SELECTORS: Map<String, Set<MasterDataRowSelectorColumn>>

    fun buildEnvelope(
        template: MasterDataSnapshotTemplate,
        sourceSn: String,
        sourceName: String?,
        targetSn: String,
        targetName: String?,
        leaderSn: String,
        masterEpoch: Long,
        leaderLeaseId: String,
        advertisementTargetSn: String,
        sequence: Long
    ): MasterDataSyncEnvelope {
        val shopId = ShopDataScope.requireCurrentShopId()
        // A reused template taken for another shop is rejected before anything is built from it.
        require(template.shopId == shopId) {
            "主数据复用快照店铺已失效: expected=$shopId, actual=${template.shopId}"
        }
        val syncMode = template.syncMode
        val goodsStatusVersion = template.goodsStatusVersion
        // A null version passes. Otherwise its term must equal the current leader lease id, or the
        // build fails with MASTER_CHANGED.
        require(
            goodsStatusVersion == null ||
                goodsStatusVersion.term == leaderLeaseId
        ) { "MASTER_CHANGED" }
        val deskStatusVersion = template.deskStatusVersion
        // All four parts of the authority must match this shop and leadership (shop, epoch, leader
        // SN, lease id). A change in any one of them rejects the reused snapshot.
        require(
            deskStatusVersion == null ||
                deskStatusVersion.authority == TableStatusSnapshotAuthority(
                    shopId,
                    masterEpoch,
                    leaderSn,
                    leaderLeaseId
                )
        ) { "MASTER_CHANGED" }
        val adminRecords = template.deskStatusRecords
        // Null when the target is blank or the template has no ad table. The receiver gets a
        // target only when there are ad rows it applies to.
        val advertisementTarget = advertisementTargetSn.trim().takeIf {
            it.isNotBlank() && template.tables.any { table -> table.tableName in ADVERTISEMENT_TABLE_NAMES }
        }
        // A blank or whitespace-only advertisement target empties the ad tables. Any other target
        // trims them to that device, so one device never receives another's plans.
        val tables = if (advertisementTargetSn.trim().isBlank()) {
            template.tables.redactedAdvertisementSnapshots()
        } else {
            template.tables.filteredForAdvertisementTarget(advertisementTargetSn, template.advertisementPlanContext)
        }
        return MasterDataSyncEnvelope(
            "master_data_initial_sync",
            syncMode,
            sourceSn,
            sourceName,
            targetSn,
            targetName,
            shopId,
            sequence,
            leaderSn,
            masterEpoch,
            leaderLeaseId,
            advertisementTarget,
            template.advertisementShopTimeZone,
            template.distributionScope?.cacheTaskNames.orEmpty(),
            tables,
            goodsStatusVersion,
            deskStatusVersion,
            adminRecords,
            null,
            null
        )
    }

    fun validateRowSelectors(tables: List<MasterDataTableSnapshot>, mode: MasterDataSyncMode) {
        tables.forEach { table ->
            val selector = table.rowSelector ?: return@forEach
            // Only TABLE_SNAPSHOT mode may carry row selectors. Tables without a selector are
            // skipped in every mode.
            require(mode == MasterDataSyncMode.TABLE_SNAPSHOT) {
                "$mode 不能携带实体选择器 table=${table.tableName}"
            }
            // A table with no entry in the map gets an empty set, so any selector on it is
            // rejected.
            require(selector.column in SUPPORTED_ROW_SELECTORS[table.tableName].orEmpty()) {
                "不支持的主数据实体选择器 table=${table.tableName} column=${selector.column.name}"
            }
        }
    }

}
