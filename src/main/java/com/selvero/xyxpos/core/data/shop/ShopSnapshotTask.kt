/*
 * Turns a shop snapshot JSON object into one result chosen by kind. Most kinds return a named
 * settings partition through shopSettingRows, and kind 0 falls back to the source object itself as
 * shop info. Kinds 3 and 4 write to the local database instead and return a RealDataApplyResult
 * holding a change count and failure messages. Both write paths capture a ShopDataScope token
 * first and pass it into every check and transaction. They publish caches whether writing succeeds
 * or throws.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.shop.shopSettingRows

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.AndroidPaint
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.realdata.PaymentSettingRow
import com.selvero.xyxpos.core.data.realdata.RealDataApplyResult
import com.selvero.xyxpos.core.network.CoreConnectivityTransaction

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * 按 kind 分派的店铺快照任务：读取设置分区，或把员工、广告、支付设置、桌台快照写入本地库。
 * Kinds 1 (employees) and 2 (advertisements) stand in ShopSnapshotTaskSpareBranches (pending/):
 * their writers stand in no file. The master-data download writes employees and advertisements
 * itself. Kind 4 writes desks through the desk snapshot writer (desk.AndroidPaint).
 */
class ShopSnapshotTask(
    val source: JSONObject,
    val kind: Int,
) : () -> Any? {

    /**
     * The builder is ignored; only source and kind are kept.
     */
    constructor(builder: Logger.Builder, source: JSONObject, kind: Int) : this(source, kind)

    /**
     * Any kind not matched below, including negative values, falls through to the shopPayeeBill
     * read in the else branch.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> shopInfoRows()
        3 -> applyPaymentSettings()
        4 -> applyDesks()
        5 -> source.shopSettingRows("shopScanConfig")
        6 -> source.shopSettingRows("shopServiceFee", nullAsEmpty = false)
        7 -> source.shopSettingRows("shopStalls")
        8 -> source.shopSettingRows("shopTaxFees")
        9 -> source.shopSettingRows("shopCashDenominations")
        10 -> source.shopSettingRows("shopNotes")
        11 -> source.shopSettingRows("memberPromotions")
        12 -> source.shopSettingRows("shopAdditionalFees")
        13 -> source.shopSettingRows("shopEraseConfigs")
        else -> source.shopSettingRows("shopPayeeBill", true, true)
    }

    /** 没有 shopInfo 分区时，带 id 和币种/时区字段的对象本身即视为店铺信息。 */
    private fun shopInfoRows(): JSONArray? {
        val rows = source.shopSettingRows("shopInfo", nullAsEmpty = false)
        // A non-null partition is returned unchanged and the fallback is skipped.
        if (rows != null) return rows
        // The fallback needs "id" plus at least one of the five currency or time zone keys. For
        // example, {id:7, timeZone:"UTC"} qualifies but {id:7} alone gives null.
        val candidate = if (source.containsKey("id") && (source.containsKey("currencyPoint") ||
                source.containsKey("currencyFormat") || source.containsKey("currencyId") ||
                source.containsKey("currencyType") || source.containsKey("timeZone"))
        ) source else null
        // The converted entity only serves as a validity test. The returned one-element array
        // wraps the raw source object, not the entity.
        return if (candidate?.let { with(ShopInfoManager) { it.toShopInfoEntity() } } != null) {
            JSONArray(listOf<Any>(source))
        } else {
            null
        }
    }

    /**
     * Parses every shopPayChannels element into a row and writes each relation in its own
     * transaction. It deletes obsolete settings only when nothing has failed. The changed count
     * sums written and deleted counts. A missing or non-array shopPayChannels throws before any
     * write or publish.
     */
    private fun applyPaymentSettings(): RealDataApplyResult {
        val database = CoreDatabaseManager.getDatabase()
        // Every row must belong to the shopId read from this token.
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        val relations = source.get("shopPayChannels") as? JSONArray
            ?: throw IllegalStateException("\u652f\u4ed8\u8bbe\u7f6e\u7f3a\u5c11\u6709\u6548 shopPayChannels \u6570\u7ec4")
        val failures = ArrayList<String>()

        // 逐行解析，单行失败只记录原因，不中断其他行
        val rows = ArrayList<PaymentSettingRow>()
        for (indexed in relations.withIndex()) {
            val row: PaymentSettingRow? = try {
                parsePaymentSettingRow(indexed.value, token, shopId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed row is logged with its index and raw JSON and then dropped, so it is
                // neither written nor deleted-protected.
                Impl23.`applyPaymentSettingSnapshot$recordFailure`(
                    failures, token,
                    "index=" + indexed.index + " raw=" + JSON.toJSONString(indexed.value), e,
                )
                null
            }
            if (row != null) rows.add(row)
        }

        // 同一通道 id 出现不同内容的快照视为冲突
        val conflictingChannelIds = rows.mapNotNull { it.channel }
            .groupBy { it.id }
            .filterValues { it.distinct().size > 1 }
            .keys

        var changed = 0

        // Rechecks the scope token and clears the runtime config only if something changed. It
        // then reloads ShopInfoManager's cache from the database. It is called on both the success
        // and the throwing path.
        fun publish() {
            ShopDataScope.requireUnchanged(token)
            if (changed > 0) {
                ShopRuntimeConfigManager.clear()
            }
            ShopInfoManager.refreshCacheFromDatabase(database)
        }

        try {
            val rowsByRelation = rows.groupBy { it.relation.id }
            for (entry in rowsByRelation.entries) {
                try {
                    // When two rows share a relation id, neither is written; the pair is recorded
                    // as one failure.
                    require(entry.value.size == 1) {
                        "\u652f\u4ed8\u8bbe\u7f6e\u5b58\u5728\u91cd\u590d\u4e3b\u952e relationId=" + entry.key
                    }
                    val row = entry.value.single()
                    // Suppose two relations both carry channel 9 with entities that are not equal.
                    // Id 9 is then conflicting and both relations are rejected. Rows without a
                    // channel have a null id, which never matches.
                    require(row.channel?.id !in conflictingChannelIds) {
                        "\u540c\u4e00\u652f\u4ed8\u901a\u9053\u5b58\u5728\u51b2\u7a81\u5feb\u7167 relationId=" + entry.key
                    }
                    val written = Ref.IntRef()
                    // Mode 4 writes this single row; the transaction reports how many records it
                    // wrote through written.
                    database.runInTransaction(CoreConnectivityTransaction(token, database, row, written, 4))
                    changed += written.element
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Impl23.`applyPaymentSettingSnapshot$recordFailure`(
                        failures, token,
                        "relationId=" + entry.key + " rows=" + JSON.toJSONString(entry.value), e,
                    )
                }
            }
            // 只有全部行都成功时才删除本地多余的设置
            if (failures.isEmpty()) {
                try {
                    val deleted = Ref.IntRef()
                    // Mode 5 receives the full list of kept rows. An empty shopPayChannels array
                    // still reaches this step, because no failures exist.
                    database.runInTransaction(CoreConnectivityTransaction(token, rows, database, deleted, 5))
                    changed += deleted.element
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Impl23.`applyPaymentSettingSnapshot$recordFailure`(failures, token, "delete obsolete settings", e)
                }
            }
        } catch (e: Throwable) {
            // Publication still runs when the loop throws, including on cancellation. A publish
            // error is attached as suppressed and the original is rethrown.
            try {
                publish()
            } catch (e1: Exception) {
                // A throwable cannot suppress itself, so the identity check avoids an
                // IllegalArgumentException from addSuppressed.
                if (e1 !== e) {
                    e.addSuppressed(e1)
                }
            }
            throw e
        }

        try {
            // A publish failure after committed writes is reported in failures rather than thrown,
            // so the committed change count is still returned.
            publish()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Impl23.`applyPaymentSettingSnapshot$recordFailure`(failures, token, "publish committed settings", e)
        }
        // For example, 3 rows written and 1 obsolete setting deleted give changed = 4 and a
        // changed flag of true.
        return RealDataApplyResult(changed, changed > 0, failures)
    }

    /** 校验支付设置行的店铺归属和通道身份，生成待写入的关系与通道实体。 */
    private fun parsePaymentSettingRow(value: Any?, token: ShopDataScopeToken, shopId: Long): PaymentSettingRow {
        // The token is checked again per row, so a scope change stops parsing partway.
        ShopDataScope.requireUnchanged(token)
        val relation = value as? JSONObject
            ?: throw IllegalStateException("\u652f\u4ed8\u8bbe\u7f6e\u884c\u4e0d\u662f\u5bf9\u8c61")
        val relationId = Impl23.positiveId(relation, "id")
        // Only the shop fields present are checked, but each present one must equal the token's
        // shopId.
        listOf("deptId", "shopId", "shop_id").filter { relation.containsKey(it) }.forEach { field ->
            require(Impl23.positiveId(relation, field) == shopId) {
                "\u652f\u4ed8\u8bbe\u7f6e\u5e97\u94fa\u4e0d\u5339\u914d relationId=" + relationId + " field=" + field
            }
        }
        // A null or absent channelId leaves the relation without a channel id; a present one must
        // be a positive id.
        val channelId: Long? = if (relation.get("channelId") != null) {
            Impl23.positiveId(relation, "channelId")
        } else {
            null
        }
        val payChannel = relation.get("payChannel")
        val channel = if (payChannel != null) {
            val channelJson = payChannel as? JSONObject
                ?: throw IllegalStateException("\u652f\u4ed8\u901a\u9053\u4e0d\u662f\u5bf9\u8c61 relationId=" + relationId)
            val id = Impl23.positiveId(channelJson, "id")
            val entity = PayChannelEntity(
                id,
                channelJson.getString("name"),
                channelJson.getString("icon"),
                channelJson.getBoolean("status") ?: true,
                channelJson.getString("code"),
                channelJson.getString("createBy"),
                channelJson.getString("createTime"),
            )
            // An embedded payChannel requires a matching channelId. For example, channelId 5 with
            // payChannel.id 6 fails. Without payChannel, the channel stays null even if channelId
            // is set.
            require(channelId != null && id == channelId) {
                "\u652f\u4ed8\u65b9\u5f0f\u4e0e\u901a\u9053\u8eab\u4efd\u4e0d\u5339\u914d relationId=" + relationId
            }
            entity
        } else {
            null
        }
        // The relation always takes the token's shopId, not any shop field from the row.
        val relationEntity = ShopPayChannelEntity(
            relationId,
            channelId,
            relation.getString("name"),
            relation.getString("icon"),
            relation.getBoolean("status"),
            relation.getString("type"),
            shopId,
            relation.getString("createBy"),
            relation.getString("createTime"),
            false,
        ).recordAccountingPayment(channel)
        return PaymentSettingRow(relationEntity, channel)
    }

    /**
     * Hands the whole source to AndroidPaint and publishes the desk view. It takes the count from
     * _blendMode and the failures from internalColorFilter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun applyDesks(): RealDataApplyResult {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val paint = AndroidPaint(database, token, 2)
        // The desk view (caches and the committed desk projection) is published through its
        // durable marker, as every desk write does.
        val publish = {
            database.runInTransaction { DeskViewPublicationStore.recordInTransaction(database, token) }
            DeskViewPublicationStore.request(database, token)
        }
        try {
            paint.apply(source)
        } catch (e: Throwable) {
            // As on the payment path, a write failure still triggers publication, and a publish
            // error is attached to the original, which is rethrown.
            try {
                paint.step_2("publish desk caches", publish)
            } catch (e1: Throwable) {
                if (e !== e1) {
                    e.addSuppressed(e1)
                }
            }
            throw e
        }
        paint.step_2("publish desk caches", publish)
        val count = paint._blendMode
        // toList copies the messages, so the result does not share paint's mutable list.
        val failures = (paint.internalColorFilter as ArrayList<String>).toList()
        return RealDataApplyResult(count, count > 0, failures)
    }
}
