/*
 * Turns one argument into a result in one of three ways, chosen by kind: it signs an outgoing sync
 * message for a peer, checks whether the pending rows for one query still match their guards, or
 * builds the desk-cleaning snapshot JSON for a sequence number. The constructor that takes a
 * manager always sets kind 0 and stores the config, peer, counter and two lazy security providers.
 * The general constructor takes any kind and five values, and the third is always a scope token.
 * invoke casts the five fields by kind, and casts the argument to a SyncPayload for kind 0, a
 * query string for kind 1 and a Long for any other kind.
 */
package com.selvero.xyxpos.sync

import androidx.core.view.WindowCompat
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.MutationRowGuard
import com.selvero.xyxpos.core.data.order.MutationSqlPlan
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.`LanSyncLocator$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPeer
import kotlin.collections.CollectionsKt__IterablesKt
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.data.order.ConnectionPool
import com.selvero.xyxpos.sync.core.Okio
import org.json.JSONArray
import org.json.JSONObject

// Bundles lambdas with five captured values; kind selects which body runs.
class MasterSlaveSyncCapturedFunction : Function1<Any?, Any?> {
    /**
     * 0 selects message signing, 1 the guard check, and any other value the desk-cleaning
     * snapshot; the fields first to fifth are cast to different types per branch, so values stored
     * for one kind but read under another fail with ClassCastException.
     */
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?

    constructor(manager: MasterSlaveSyncManager, config: SyncInitConfig, peer: SyncPeer, counter: Ref.IntRef, businessSecurity: Lazy<*>, controlSecurity: Lazy<*>) {
        // Always kind 0: manager is accepted but not stored, and the order config, peer, counter,
        // business security, control security matches the casts in the kind 0 branch.
        this.kind = 0
        this.first = config
        this.second = peer
        this.third = counter
        this.fourth = businessSecurity
        this.fifth = controlSecurity
    }

    /**
     * Kind comes last here, and the token always lands in third, which both kind 1 and the desk
     * branch cast to ShopDataScopeToken.
     */
    constructor(first: Any?, second: Any?, token: ShopDataScopeToken, fourth: Any?, fifth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = token
        this.fourth = fourth
        this.fifth = fifth
    }

    override fun invoke(obj: Any?): Any? {
        when (kind) {
            0 -> {
                val syncInitConfig = first as SyncInitConfig
                val syncPeer = second as SyncPeer
                val deviceProfile = syncPeer.profile
                val intRef = third as Ref.IntRef
                val lazy = fourth as Lazy<*>
                val lazy2 = fifth as Lazy<*>
                val syncPayload = obj as SyncPayload
                // The version check applies only to payloads that requiresSameAppVersion flags;
                // any other payload may go to a peer running a different app version.
                if (MasterSlaveSyncManager.requiresSameAppVersion(syncPayload) && !CollectionsKt__IterablesKt.hasSameAppVersion(syncInitConfig.localProfile, deviceProfile)) {
                    throw IllegalStateException(("APP版本不一致 local=" + syncInitConfig.localProfile + " target=" + syncPeer + " payload=" + syncPayload).toString())
                }
                // The shared counter rises once per call that passes the version check, before the
                // key checks below, so a call that then throws for a missing key is still counted.
                intRef.element++
                val localProfile = syncInitConfig.localProfile
                val syncMessage = SyncMessage(localProfile.sn, localProfile.shopId, deviceProfile.sn, syncPayload, 0L, localProfile.environment, 240)
                // Payloads needing the same app version use the business security lazy in fourth,
                // all others the control security lazy in fifth; only the chosen lazy is
                // evaluated.
                val businessDataTransportSecurity = if (MasterSlaveSyncManager.requiresSameAppVersion(syncPayload)) lazy.value as BusinessDataTransportSecurity else lazy2.value as BusinessDataTransportSecurity
                var bArr: ByteArray? = businessDataTransportSecurity.hmacKey
                // A key shorter than 32 bytes counts as missing: a 16-byte key throws the same
                // exception as a null one.
                if (bArr == null || bArr.size < 32) {
                    bArr = null
                }
                if (bArr == null) {
                    throw IllegalArgumentException("当前门店缺少 HMAC 密钥")
                }
                if (businessDataTransportSecurity.keyId.isBlank()) {
                    throw IllegalArgumentException("当前门店缺少 HMAC 密钥编号")
                }
                // Sign the message with an empty signature, then attach the hex signature.
                val unsigned = SyncMessage.`copy$default`(syncMessage, businessDataTransportSecurity.masterDataVersion, businessDataTransportSecurity.keyId, "", 271)
                // The HMAC covers the copy that already carries masterDataVersion and keyId with
                // an empty signature field, so the signature binds the version and the key id too.
                @Suppress("UNCHECKED_CAST")
                return SyncMessage.`copy$default`(unsigned, 0L, null, Okio.hmac(unsigned, bArr).joinToString("", transform = `LanSyncLocator$$ExternalSyntheticLambda0`(9) as (Byte) -> CharSequence), 383)
            }
            1 -> {
                // Returns true only when the query has at least one row guard, no plan reports
                // unexpected occupancy and every guard matches.
                val guardsByQuery = first as LinkedHashMap<*, *>
                val plansByQuery = second as LinkedHashMap<*, *>
                val shopDataScopeToken = third as ShopDataScopeToken
                val coreRoomDatabase = fourth as CoreRoomDatabase
                val connectionPool = fifth as ConnectionPool
                val str2 = obj as String
                // Validation of the database against the token runs before any map lookup and may
                // throw instead of returning false.
                ConfirmedLocalMutation.`captureOrderProjectionPendingRows$validate`(coreRoomDatabase, shopDataScopeToken)
                // A query missing from the map, or with an empty guard list, returns false rather
                // than passing vacuously.
                val list = guardsByQuery[str2] as List<*>?
                if (list == null || list.isEmpty()) {
                    return false
                }
                // Missing plans mean no occupancy checks; the first plan whose guards show
                // unexpected occupancy ends the call with false.
                val plans = plansByQuery[str2] as List<*>? ?: emptyList<Any>()
                for (plan in plans) {
                    if (KdsStateStore.hasUnexpectedOccupancy((plan as MutationSqlPlan).guards, connectionPool)) {
                        return false
                    }
                }
                for (mutationRowGuard in list) {
                    // Each guard is compared with the single value of the single row the query
                    // returns; zero or several rows, or zero or several columns, give null, which
                    // matches receives as is.
                    val row = connectionPool.query(str2).singleOrNull() as List<*>?
                    if (!KdsStateStore.matches(mutationRowGuard as MutationRowGuard, row?.singleOrNull() as String?, connectionPool, true)) {
                        return false
                    }
                }
                return true
            }
            else -> {
                // Every kind other than 0 and 1 builds the desk-cleaning snapshot for the sequence
                // number passed in obj.
                val deskCleaningCommand = first as DeskCleaningCommand
                val coreRoomDatabase2 = second as CoreRoomDatabase
                val shopDataScopeToken2 = third as ShopDataScopeToken
                val tableStatusSnapshotAuthority = fourth as TableStatusSnapshotAuthority
                val beforeBuild = fifth as Function0<*>
                val longValue = obj as Long
                // beforeBuild runs first, then the published binding is required, so either can
                // abort the call before any database read.
                beforeBuild.invoke()
                ShopDataScope.requirePublishedBinding(shopDataScopeToken2)
                val shopId = shopDataScopeToken2.shopId
                val jsonCommand = deskCleaningCommand.encode()
                val deskId = deskCleaningCommand.deskId
                // The receipt stored under desk_clean_receipt:shopId:sourceSn:commandId must exist
                // and equal the encoded command text exactly; this key uses the command's shopId,
                // while the desk lookups below use the token's.
                val keyValue = coreRoomDatabase2.coreKeyValueDao().getByKey("desk_clean_receipt:" + deskCleaningCommand.shopId + ":" + deskCleaningCommand.sourceSn + ":" + deskCleaningCommand.commandId)
                    ?: throw IllegalArgumentException("Required value was null.")
                if (keyValue.value != jsonCommand.toString()) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                val byId = (coreRoomDatabase2.deskInfoDao() as DeskInfoDao_Impl).getById(deskId, shopId)
                    ?: throw IllegalArgumentException("Required value was null.")
                val expectedRecordId = deskCleaningCommand.expectedRecordId
                // The expected record, if any, and the desk's active record are gathered in that
                // order; the HashSet drops a repeated id, so records holds zero, one or two
                // entries.
                val byId2 = if (expectedRecordId != null) (coreRoomDatabase2.deskRecordDao() as DeskRecordDao_Impl).getById(expectedRecordId.toLong(), shopId) else null
                val listOfNotNull = listOfNotNull(byId2, (coreRoomDatabase2.deskRecordDao() as DeskRecordDao_Impl).getActiveByDeskId(deskId, shopId))
                val hashSet = HashSet<Any?>()
                val arrayList = ArrayList<DeskRecordEntity>()
                for (next in listOfNotNull) {
                    if (hashSet.add(next.id)) {
                        arrayList.add(next)
                    }
                }
                // Authority validity and a positive sequence are checked only after the reads; a
                // sequence of 0 or less throws.
                if (!tableStatusSnapshotAuthority.isValid() || longValue <= 0L) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                val facts = JSONObject().put("command", jsonCommand).put("useStatus", byId.useStatus).put("records", JSONArray(JSON.toJSONString(arrayList)))
                val arrayList2 = ArrayList<Long>(arrayList.size)
                for (record in arrayList) {
                    // Every collected record needs an id; a null id throws after the facts object
                    // has been partly built.
                    val id = record.id ?: throw IllegalArgumentException("Required value was null.")
                    arrayList2.add(id.toLong())
                }
                // The result holds the command, the desk useStatus, the records serialized by
                // fastjson, the receipt facts computed from the record ids, the authority's
                // shopId, leaderSn, epoch and leaseId, and snapshotSequence.
                return facts.put("facts", WindowCompat.`currentReceipt$module_core_release`(arrayList2, shopId, jsonCommand, keyValue)).put("authority", JSONObject().put("shopId", tableStatusSnapshotAuthority.shopId).put("leaderSn", tableStatusSnapshotAuthority.leaderSn).put("epoch", tableStatusSnapshotAuthority.epoch).put("leaseId", tableStatusSnapshotAuthority.leaseId)).put("snapshotSequence", longValue)
            }
        }
    }
}
