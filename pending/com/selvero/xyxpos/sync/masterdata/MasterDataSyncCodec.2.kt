package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationApplyResult
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.DeskInfoUtil

object MasterDataSyncCodec {
    @JvmField
    val FULL_TABLE_NAMES = listOf(
        "core_key_value",
        "employee_user",
        "desk_area",
        "desk_model",
        "desk_info",
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_inventory",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label",
        "shop_info",
        "shop_note",
        "shop_payee_bill",
        "shop_stall",
        "pay_channel",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material"
    )
    /**
     * Both entries also appear at the end of FULL_TABLE_NAMES.
     */
    @JvmField
    val ADVERTISEMENT_TABLE_NAMES = listOf(
        "ad_plan",
        "ad_material"
    )
    @JvmField
    val SETTLEMENT_CONFIG_TABLE_NAMES = MasterDataSettlementImpactPolicy.settlementTableNames

    /**
     * This is FULL_TABLE_NAMES without core_key_value, employee_user, shop_info and pay_channel:
     * 32 of 36 tables.
     */
    @JvmField
    val TABLES_WITH_SHOP_ID = setOf(
        "desk_area",
        "desk_model",
        "desk_info",
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_inventory",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label",
        "shop_payee_bill",
        "shop_note",
        "shop_stall",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material"
    )

    /**
     * Every entry here is also in TABLES_WITH_SHOP_ID.
     */
    @JvmField
    val TABLES_WITH_CAMEL_CASE_SHOP_ID = setOf(
        "desk_area",
        "desk_model",
        "desk_info",
        "shop_payee_bill",
        "shop_stall",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material"
    )
    /**
     * Tables missing from this map have no supported row selector. ass_package_goods is the only
     * table with two selector columns.
     */
    @JvmField
    val SUPPORTED_ROW_SELECTORS = mapOf(
        "employee_user" to setOf(MasterDataRowSelectorColumn.USER_ID),
        "goods_info" to setOf(MasterDataRowSelectorColumn.ID),
        "goods_package" to setOf(MasterDataRowSelectorColumn.ID),
        "ass_goods_specification" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_goods_practice" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_goods_ingredient" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_package_goods" to setOf(
            MasterDataRowSelectorColumn.GOODS_ID,
            MasterDataRowSelectorColumn.PACKAGE_ID
        ),
        "ass_goods_label" to setOf(MasterDataRowSelectorColumn.GOODS_ID)
    )

    /**
     * Validates the envelope's desk status against the desk snapshot and the scope token, then
     * applies it. Returns null when there is nothing to apply and throws IllegalArgumentException
     * on any mismatch.
     */
    @JvmStatic
    fun applyDeskRuntime(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        desksSnapshot: MasterDataTableSnapshot,
        token: ShopDataScopeToken,
        isAppInForeground: () -> Boolean
    ): DeskStatusMutationApplyResult? {
        // Undecodable desk status JSON fails the whole apply instead of being treated as empty.
        if (envelope.unreadableDeskStatusJson != null) {
            throw IllegalArgumentException("主数据桌态正文无法解码")
        }
        val desks = desksSnapshot.rows.map { row -> toDeskInfoEntity(row) }
        // Desks with a null useStatus are left out of the status map.
        val runtimeStatus = desks.mapNotNull { desk ->
            desk.useStatus?.let { desk.id to it }
        }
        val records = envelope.deskStatusRecords
        // Returns null only when there is no desk status, no open-desk record and no version at
        // all. Status or records without a version fail on the next step.
        if (runtimeStatus.isEmpty() && records.isEmpty() && envelope.deskStatusVersion == null) {
            return null
        }
        val authority = envelope.deskStatusVersion
            ?: throw IllegalArgumentException("DESK_SNAPSHOT_VERSION_MISSING")
        // The version's authority must equal this shop plus the envelope's leader epoch, sequence
        // and lease, so a snapshot from another shop or leader term is rejected.
        require(
            authority.authority == TableStatusSnapshotAuthority(
                shopId = token.shopId,
                leaderEpoch = envelope.leaderEpoch,
                leaderSn = envelope.leaderSn,
                leaderLeaseId = envelope.leaderLeaseId
            )
        ) { "主数据桌态主机任期不匹配" }
        // Every open-desk record must belong to this shop, point at a desk in the snapshot,
        // carry a positive id, and ids must be unique.
        require(
            records.all {
                // A null id counts as 0 and is therefore rejected. The desk lookup scans every
                // desk for every record.
                it.deptId == token.shopId &&
                    desks.any { desk -> desk.id == it.deskId } &&
                    (it.id ?: 0L) > 0L
            } &&
                records.map { it.id }.distinct().size == records.size
        ) {
            "主数据桌态开桌记录归属不匹配或重复"
        }
        return DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
            database = database,
            mutations = records.map { DeskInfoUtil.RemoteDeskStatusMutation(it, emptyMap()) },
            deskStatusById = runtimeStatus.associate { (deskId, value) ->
                deskId to DeskStatusEnum.fromValue(value)
            },
            shopDataScopeToken = token,
            nowMillis = { System.currentTimeMillis() },
            isAppInForeground = isAppInForeground,
            snapshotVersion = authority
        )
    }
}
