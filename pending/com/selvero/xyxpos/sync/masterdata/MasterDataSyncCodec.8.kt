package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.google.common.base.Preconditions

import io.reactivex.plugins.RxJavaPlugins

import java.math.BigDecimal
import java.math.BigInteger
import java.util.TreeMap
import java.util.concurrent.CancellationException

import kotlin.jvm.JvmClassMappingKt
import kotlin.math.MathKt

internal object MasterDataSyncCodec {
    fun publishCommittedBatch(
        scopeToken: ShopDataScopeToken,
        publicationFailures: MutableList<Exception>,
        envelope: MasterDataSyncEnvelope,
        label: String,
        publish: () -> Unit,
    ) {
        try {
            ShopDataScope.requireUnchanged(scopeToken)
            publish()
            ShopDataScope.requireUnchanged(scopeToken)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publicationFailures += error
            RxJavaPlugins.diagnosticOrNull("master_data_publication_$label") {
                "label=$label shop=${envelope.shopId} version=${envelope.masterDataVersion} error=${error.message}"
            }
        }
    }

    fun Map<*, *>.decimalValue(vararg keys: String): BigDecimal? {
        return Preconditions.decimal(mapOf(keys.first() to valueOf(*keys)), keys.first())
    }

    fun Map<*, *>.intValue(vararg keys: String): Int? {
        return Preconditions.integer(mapOf(keys.first() to valueOf(*keys)), keys.first())
    }

    fun Map<*, *>.longValue(vararg keys: String): Long {
        return longValueOrNull(*keys) ?: 0L
    }

    fun Map<*, *>.longValueOrNull(vararg keys: String): Long? {
        return Preconditions.long_(mapOf(keys.first() to valueOf(*keys)), keys.first())
    }

    fun encode(envelope: MasterDataSyncEnvelope): String {
        val tables = envelope.tables
        val hasUnreadableTableJson = tables.any { it.unreadableTableJson != null }
        val hasMalformedRows = tables.any { it.malformedRows.isNotEmpty() }
        val hasUnreadableDesk = envelope.unreadableDeskStatusJson != null

        // Fast path: no degraded data to preserve → plain encode
        if (!hasUnreadableTableJson && !hasMalformedRows && !hasUnreadableDesk) {
            return JSON.toJSONString(envelope)
        }

        // Build a JSON tree from the regular serialization, then patch in degraded data
        val tree = JSON.parseObject(JSON.toJSONString(envelope))

        // Restore unreadable desk status payload
        envelope.unreadableDeskStatusJson?.let { deskJson ->
            tree.putAll(JSON.parseObject(deskJson))
        }

        // Restore unreadable table JSON and malformed row patches
        val tablesElement = tree.getJSONArray("tables")
        tables.forEachIndexed { index, table ->
            table.unreadableTableJson?.let { unreadableJson ->
                tablesElement[index] = JSON.parseObject(unreadableJson)
            } ?: run {
                if (table.malformedRows.isNotEmpty()) {
                    val tableObj: JSONObject = tablesElement.getJSONObject(index)
                    tableObj["rows"] = JvmClassMappingKt.rawRows(table)
                }
            }
        }

        return tree.toJSONString()
    }

    fun decode(content: String): MasterDataSyncEnvelope {
        val root = JSON.parseObject(content)
        val syncModeName = root.getString("syncMode")
            ?: throw IllegalArgumentException("Missing master data sync mode")
        val syncMode = requireNotNull(MasterDataSyncMode.entries.firstOrNull { it.name == syncModeName }) {
            "Unsupported master data sync mode: $syncModeName"
        }
        val tables = root["tables"] as? JSONArray
            ?: throw IllegalArgumentException("Missing master data tables")

        // Desk status (degraded tolerance); the last desk failure is kept to preserve the raw payload
        var deskParseError: Exception? = null
        val deskStatusRecords = try {
            MathKt.syncArray(root, "deskStatusRecords")
                ?.map { requireNotNull(DeskPayloadParser.parseDeskRecordEntity(it)) }
                .orEmpty()
        } catch (error: Exception) {
            deskParseError = error
            if (error is CancellationException) throw error
            CoreLogger.e("MasterDataSyncCodec", "master data desk records decode failed raw=${root["deskStatusRecords"]}", error)
            emptyList()
        }
        val deskStatusVersion = try {
            root.getJSONObject("deskStatusVersion")?.let { version ->
                val authority = version.getJSONObject("authority")
                val authorityShopId = authority.getLongValue("shopId")
                val authorityLeaderSn: String = authority.getString("leaderSn")
                val authorityEpoch = authority.getLongValue("epoch")
                val authorityLeaseId: String = authority.getString("leaseId")
                TableStatusSnapshotVersion(
                    TableStatusSnapshotAuthority(authorityShopId, authorityEpoch, authorityLeaderSn, authorityLeaseId),
                    version.getLongValue("sequence"),
                )
            }
        } catch (error: Exception) {
            deskParseError = error
            if (error is CancellationException) throw error
            CoreLogger.e("MasterDataSyncCodec", "master data desk version decode failed raw=${root["deskStatusVersion"]}", error)
            null
        }

        // Task info
        val taskType = root.getString("taskType").orEmpty()
        val sourceSn = root.getString("sourceSn").orEmpty()
        val sourceDisplayName = root.getString("sourceDisplayName").orEmpty()
        val targetSn = root.getString("targetSn").orEmpty()
        val sentAt = root.getString("sentAt").orEmpty()
        val shopId = MathKt.syncLongValue(root, "shopId").takeIf { it > 0L }
            ?: throw IllegalArgumentException("Master data envelope missing valid shopId")
        val masterDataVersion = MathKt.syncLongValue(root, "masterDataVersion")
        val goodsStatusVersion = try {
            root.getJSONObject("goodsStatusVersion")
                ?.let { version ->
                    val term = version.getString("term").orEmpty()
                    GoodsStatusSnapshotVersion(version.getLongValue("sequence"), term)
                }
        } catch (error: Exception) {
            CoreLogger.e("MasterDataSyncCodec", "master data goods version decode failed raw=${root["goodsStatusVersion"]}", error)
            null
        }
        val unreadableDeskStatusJson = deskParseError?.let {
            JSON.toJSONString(
                mapOf(
                    "deskStatusVersion" to root["deskStatusVersion"],
                    "deskStatusRecords" to root["deskStatusRecords"],
                ),
                SerializerFeature.WriteMapNullValue,
            )
        }
        val manualRequestId = root.getString("manualRequestId")
        val leaderSn = root.getString("leaderSn").orEmpty()
        val leaderEpoch = MathKt.syncLongValue(root, "leaderEpoch")
        val leaderLeaseId = root.getString("leaderLeaseId").orEmpty()
        val advertisementTargetSn = root.getString("advertisementTargetSn")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val advertisementShopTimeZone = root.getString("advertisementShopTimeZone")
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // Cache task names
        val cacheTaskNames = MathKt.syncArray(root, "cacheTaskNames")
            ?.map { element ->
                if (element !is String || element.isBlank()) {
                    throw IllegalArgumentException("Invalid master cache task value=$element")
                }
                element
            }
            ?.toSet()
            .orEmpty()

        // Table snapshots (with degraded tolerance)
        val tableSnapshots = tables.mapIndexed { index, element ->
            val tableJson = element as? JSONObject
                ?: throw IllegalArgumentException("Invalid master data table at index=$index")
            val tableName = tableJson.getString("tableName").orEmpty()
            require(tableName in FULL_TABLE_NAMES) {
                "不支持的主数据表 index=$index table=$tableName"
            }
            try {
                parseTableSnapshot(tableJson)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val rawJsonText = tableJson.toJSONString()
                CoreLogger.e("MasterDataSyncCodec", "主数据表解码失败 table=$tableName raw=$rawJsonText", error)
                MasterDataTableSnapshot(
                    tableName,
                    unreadableTableJson = rawJsonText,
                )
            }
        }

        return MasterDataSyncEnvelope(
            taskType = taskType,
            syncMode = syncMode,
            sourceSn = sourceSn,
            sourceDisplayName = sourceDisplayName,
            targetSn = targetSn,
            sentAt = sentAt,
            shopId = shopId,
            masterDataVersion = masterDataVersion,
            leaderSn = leaderSn,
            leaderEpoch = leaderEpoch,
            leaderLeaseId = leaderLeaseId,
            advertisementTargetSn = advertisementTargetSn,
            advertisementShopTimeZone = advertisementShopTimeZone,
            cacheTaskNames = cacheTaskNames,
            tables = tableSnapshots,
            goodsStatusVersion = goodsStatusVersion,
            deskStatusVersion = deskStatusVersion,
            deskStatusRecords = deskStatusRecords,
            manualRequestId = manualRequestId,
            unreadableDeskStatusJson = unreadableDeskStatusJson,
        )
    }

    internal fun canonicalForMatch(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> TreeMap<String, Any?>().apply {
                value.forEach { (key, item) ->
                    put(key.toString(), canonicalForMatch(item))
                }
            }
            is Collection<*> -> value.map(::canonicalForMatch)
            is Number -> {
                val decimal = value.toString().toBigDecimalOrNull()
                if (decimal == null) {
                    value
                } else {
                    when {
                        decimal.signum() == 0 -> BigDecimal(BigInteger.ZERO, 0)
                        else -> decimal.stripTrailingZeros()
                    }
                }
            }
            else -> value
        }
    }

    internal fun decodeShopNoteRow(row: Map<String, Any?>): ShopNoteEntity {
        return ShopNoteEntity(
            id = row.longValue("id"),
            code = row.stringValue("code").orEmpty(),
            details = row.stringValue("details"),
            isDefault = row.booleanValue("default", "isDefault") == true,
            deptId = row.longValue("deptId"),
            createBy = row.stringValue("createBy"),
            createTime = row.stringValue("createTime"),
        )
    }

}
