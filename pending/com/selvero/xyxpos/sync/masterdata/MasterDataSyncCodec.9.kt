package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.data.staff.UserState
import java.util.LinkedHashMap

internal object MasterDataSyncCodec {
    fun parseTableSnapshot(item: JSONObject): MasterDataTableSnapshot {
        // A missing name becomes empty and then fails the blank check below.
        val tableName = item.getString("tableName").orEmpty()
        require(tableName.isNotBlank()) { "Missing master data table name" }
        // Anything other than a JSON array under "rows", including null, rejects the table, and
        // the raw item goes into the message.
        val rows = item["rows"] as? JSONArray
            ?: throw IllegalArgumentException("Missing or invalid master data rows table=$tableName raw=${item.toJSONString()}")
        // A selector is optional, but once present both a known column and an ids array are
        // required.
        val rowSelector = item
            .syncObject("rowSelector")
            ?.let { selectorObject ->
                val columnName = selectorObject.getString("column").orEmpty()
                // The column must equal an enum entry name exactly, case included; any other value
                // rejects the whole table.
                val column = MasterDataRowSelectorColumn.entries
                    .firstOrNull { it.name == columnName }
                    ?: throw IllegalStateException("Unsupported master data row selector column: $columnName")
                val ids = selectorObject.syncArray("ids")
                    ?: throw IllegalArgumentException("Missing master data row selector ids table=$tableName")
                MasterDataRowSelector(
                    column = column,
                    ids = ids.parseSelectorIds(tableName),
                )
            }
        // Rows that are not JSON objects do not fail the table; each one is kept with its position
        // in the original array. For example, [obj, 5, obj] gives two rows and one malformed entry
        // at index 1.
        val malformedRows = mutableListOf<MasterDataMalformedRow>()
        val rowMaps = rows.mapIndexedNotNull { index, row ->
            if (row is JSONObject) {
                toRowMap(row)
            } else {
                malformedRows += MasterDataMalformedRow(index, row)
                null
            }
        }
        return MasterDataTableSnapshot(
            tableName = tableName,
            rows = rowMaps,
            rowSelector = rowSelector,
            malformedRows = malformedRows,
        )
    }

    fun readLocalGoodsCatalog(
        database: CoreRoomDatabase,
        shopId: Long,
        filterSnapshots: List<MasterDataTableSnapshot>?,
    ): List<MasterDataTableSnapshot> {
        // The shop scope check runs before any table is read, so a changed shop reads nothing.
        ShopDataScope.requireUnchanged(shopId)
        // With null filterSnapshots every goods-domain table except goods_inventory is read.
        // Otherwise only tables named in filterSnapshots are read, and each uses the selector of
        // the first snapshot with that name.
        return FULL_TABLE_NAMES
            .filter { tableName ->
                tableName != "goods_inventory" &&
                    tableName.domain() == "goods" &&
                    (filterSnapshots == null || filterSnapshots.any { it.tableName == tableName })
            }
            .map { tableName ->
                val selector = filterSnapshots
                    ?.first { it.tableName == tableName }
                    ?.rowSelector
                // One bind placeholder per selected id; the ids themselves go in as query arguments.
                val idsSql = selector
                    ?.let { " AND `${it.column.databaseColumnName}` IN (${it.ids.joinToString { "?" }})" }
                    .orEmpty()
                val sql = "SELECT * FROM `$tableName` WHERE dept_id = ?$idsSql"
                // Argument order must match the placeholders, with shopId first for dept_id and
                // then the selector ids in order. For example, ids [3, 7] give "IN (?, ?)" and the
                // arguments [shopId, 3, 7].
                database.openHelper.readableDatabase.query(sql, (listOf(shopId) + selector?.ids.orEmpty()).toTypedArray()).use { cursor ->
                    val columns = cursor.columnNames
                    MasterDataTableSnapshot(
                        tableName = tableName,
                        rows = buildList {
                            while (cursor.moveToNext()) {
                                add(
                                    columns.mapIndexed { index, column ->
                                        val value = when (cursor.getType(index)) {
                                            android.database.Cursor.FIELD_TYPE_NULL -> null
                                            android.database.Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                            android.database.Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                            android.database.Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                                            else -> cursor.getString(index)
                                        }
                                        // Rows are keyed by cursor column name, so a repeated
                                        // column name keeps only its last value.
                                        column to value
                                    }.toMap(),
                                )
                            }
                        },
                        rowSelector = selector,
                    )
                }
            }
    }

    /**
     * Throws IllegalArgumentException when the selector targets a different column than this table
     * expects.
     */
    fun requireColumn(
        selector: MasterDataRowSelector,
        tableName: String,
        column: MasterDataRowSelectorColumn,
    ) {
        require(selector.column == column) {
            "主数据实体选择列不匹配 table=$tableName expected=${column.name} actual=${selector.column.name}"
        }
    }

    // Nested JSON values are kept as their JSON text.
    fun Map<*, *>.stringValue(vararg keys: String): String? {
        // Returns null when no value is found for the given keys.
        val value = valueOf(*keys) ?: return null
        return when (value) {
            is JSONObject -> JSON.toJSONString(value)
            is Map<*, *> -> JSON.toJSONString(value)
            is Collection<*> -> JSON.toJSONString(value)
            else -> value.toString()
        }
    }

    fun toShopEraseConfigEntity(row: Map<*, *>): ShopEraseConfigEntity = ShopEraseConfigEntity(
        id = row.longValue("id"),
        enabled = row.booleanValue("enabled"),
        rule = row.stringValue("rule"),
        name = row.stringValue("name"),
        precision = row.decimalValue("precision"),
        autoEnabled = row.booleanValue("autoEnabled"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
    )

    fun toShopCashDenominationEntity(row: Map<*, *>): ShopCashDenominationEntity = ShopCashDenominationEntity(
        id = row.longValue("id"),
        amount = row.decimalValue("amount"),
        scenes = row.stringValue("scenes"),
        sortOrder = row.intValue("sortOrder"),
        deptId = row.longValueOrNull("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime"),
    )

    /**
     * The enabled flag is read from "status". Payment and charge types pass through their enums,
     * so values they do not recognise are stored as null.
     */
    fun toShopAdditionalFeeEntity(row: Map<*, *>): ShopAdditionalFeeEntity {
        return ShopAdditionalFeeEntity(
            id = row.longValue("id"),
            name = row.stringValue("name"),
            paymentType = ShopAdditionalFeePaymentType.fromValue(row.stringValue("paymentType"))?.value,
            paymentValue = row.decimalValue("paymentValue"),
            applicableType = row.stringValue("applicableType"),
            enabled = row.booleanValue("status"),
            feeLimit = row.decimalValue("feeLimit"),
            chargeType = ShopAdditionalFeeChargeType.fromValue(row.stringValue("chargeType"))?.value,
            purchasesOver = row.decimalValue("purchasesOver"),
            gst = row.booleanValue("gst"),
            service = row.booleanValue("service"),
            deptId = row.longValueOrNull("deptId"),
            createBy = row.stringValue("createBy"),
            createTime = row.stringValue("createTime"),
            updateBy = row.stringValue("updateBy"),
            updateTime = row.stringValue("updateTime"),
            fee = row.decimalValue("费用"),
        )
    }

    /**
     * lockFlag is normalised through UserState, so values it does not recognise are stored as
     * null.
     */
    fun toEmployeeUserEntity(row: Map<*, *>): EmployeeUserEntity = EmployeeUserEntity(
        userId = row.longValue("userId"),
        shopId = row.longValue("shopId"),
        username = row.stringValue("username"),
        lockFlag = UserState.fromValue(row.stringValue("lockFlag"))?.value,
        passwordExpireFlag = row.stringValue("passwordExpireFlag"),
        phone = row.stringValue("phone"),
        avatar = row.stringValue("avatar"),
        nickname = row.stringValue("nickname"),
        name = row.stringValue("name"),
        shortPassword = row.stringValue("shortPassword"),
        email = row.stringValue("email"),
        roleId = row.longValueOrNull("roleId"),
        roleName = row.stringValue("roleName"),
        roleCode = row.stringValue("roleCode"),
        roleDesc = row.stringValue("roleDesc"),
        dsType = row.intValue("dsType"),
        dsScope = row.stringValue("dsScope"),
        roleType = row.stringValue("roleType"),
        deptId = row.longValue("deptId"),
        supportTerminalCodes = row.stringValue("supportTerminalCodes"),
        roleCreateBy = row.stringValue("roleCreateBy"),
        roleCreateTime = row.stringValue("roleCreateTime"),
    )

    /**
     * deptId is looked up with required rather than the optional readers used elsewhere.
     */
    internal fun Map<String, Any?>.toAdMaterialEntity(): AdMaterialEntity =
        material(this, required("deptId", this))

    internal fun Map<String, Any?>.toAdPlanEntity(): AdPlanEntity =
        plan(this, required("deptId", this))

    /**
     * Arguments are positional, so their order must follow the entity constructor's parameter
     * order.
     */
    fun toDeskAreaEntity(row: Map<*, *>): DeskAreaEntity = DeskAreaEntity(
        row.longValue("id"),
        row.longValueOrNull("deptId"),
        row.stringValue("name"),
        row.stringValue("remark"),
    )

    fun toDeskInfoEntity(row: Map<*, *>): DeskInfoEntity = DeskInfoEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.intValue("sort"),
        row.booleanValue("status"),
        row.stringValue("useStatus"),
        row.longValueOrNull("areaId"),
        row.longValueOrNull("modelId"),
        row.longValueOrNull("deptId"),
        row.stringValue("remark"),
    )

    fun toDeskModelEntity(row: Map<*, *>): DeskModelEntity = DeskModelEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.intValue("standard"),
        row.longValueOrNull("deptId"),
        row.stringValue("remark"),
    )

    /**
     * Unlike the other mappers, deptId is passed through ShopDataScope.resolveIncomingShopId
     * before it is stored.
     */
    fun toMemRechargeSettingEntity(row: Map<*, *>): MemRechargeSettingEntity = MemRechargeSettingEntity(
        row.longValue("id"),
        row.stringValue("type"),
        row.decimalValue("standards"),
        row.decimalValue("value"),
        row.booleanValue("status"),
        row.stringValue("remark"),
        ShopDataScope.resolveIncomingShopId(row.longValueOrNull("deptId")),
        row.stringValue("createTime"),
        row.stringValue("createBy"),
        row.stringValue("updateTime"),
        row.stringValue("updateBy"),
    )

    fun toPayChannelEntity(row: Map<*, *>): PayChannelEntity = PayChannelEntity(
        row.longValue("id"),
        row.stringValue("name"),
        row.stringValue("icon"),
        row.booleanValue("status"),
        row.stringValue("code"),
        row.stringValue("createBy"),
        row.stringValue("createTime"),
    )

    /**
     * Serializing and re-parsing turns any input into a new LinkedHashMap that keeps the input key
     * order.
     */
    @Suppress("UNCHECKED_CAST")
    fun toRowMap(value: Any): Map<String, Any?> = JSON.parseObject(
        JSON.toJSONString(value),
        LinkedHashMap::class.java,
    ) as Map<String, Any?>

}
