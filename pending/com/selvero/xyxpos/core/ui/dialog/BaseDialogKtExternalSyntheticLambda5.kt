@file:Suppress("UNCHECKED_CAST")

package com.selvero.xyxpos.core.ui.dialog

import androidx.core.view.WindowCompat
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONArray
import org.json.JSONObject

// Several lambda bodies share this class; the class id picks the one run by invoke.
class BaseDialogKtExternalSyntheticLambda5(
    val `f$0`: Any?,
    val `f$1`: Any?,
    val `f$2`: Any?,
    val `f$3`: Any?,
    val `f$4`: Any?,
    val `f$5`: Any?,
    val `f$6`: Any?,
    val `f$7`: Any?,
    val `$r8$classId`: Int
) : Function1<Any?, Any?> {
    /**
     * The class id picks the work. Kind constructed: 1 (the desk-clean snapshot payload of XLogUncalledMembers.capture);
     * the first commit's 0 (a dialog overlay mount) and other ids (a sequence sent to a peer) stand
     * in BaseDialogKtExternalSyntheticLambda5SpareBranches (pending/).
     */
    override fun invoke(p1: Any?): Any? {
        return when (`$r8$classId`) {
            1 -> {
                val database = `f$0` as CoreRoomDatabase
                val key = `f$1` as String
                val command = `f$2` as JSONObject
                val recordIds = `f$3` as Set<Long>
                val deskIds = `f$4` as Set<Long>
                val authority = `f$5` as TableStatusSnapshotAuthority
                val scopeToken = `f$6` as ShopDataScopeToken
                val beforeRead = `f$7` as () -> Unit
                val snapshotSequence = p1 as Long
                // beforeRead runs before the scope check and before any database read.
                beforeRead()
                // The binding is checked first, and its shopId then limits every query below to
                // that shop.
                ShopDataScope.requirePublishedBinding(scopeToken)
                val shopId = scopeToken.shopId
                val stored = requireNotNull(database.coreKeyValueDao().getByKey(key))
                // The stored command must exist and match the given command's JSON text exactly;
                // otherwise IllegalArgumentException is thrown.
                require(stored.value == command.toString())
                // Every requested record id must exist in this shop, or the whole build throws.
                val records = recordIds.map { id ->
                    requireNotNull(database.deskRecordDao().getById(id, shopId))
                }
                // Desks with no active record add nothing here.
                val activeRecords = deskIds.mapNotNull { deskId ->
                    database.deskRecordDao().getActiveByDeskId(deskId, shopId)
                }
                // A record that is both requested by id and active on its desk appears once, and
                // the first copy is kept.
                val distinctRecords = (records + activeRecords).distinctBy { it.id }
                // Every record must belong to one of the given desks.
                for (record in distinctRecords) {
                    require(deskIds.contains(record.deskId))
                }
                val deskStates = JSONObject()
                for (deskId in deskIds) {
                    val deskKey = deskId.toString()
                    // Every desk must exist. States are keyed by the id as text, so desk 12
                    // becomes "12".
                    val desk = requireNotNull(database.deskInfoDao().getById(deskId, shopId))
                    deskStates.put(deskKey, desk.useStatus)
                }
                // These checks run after all reads. A sequence of 0 or less, or an invalid
                // authority, throws and no payload is built.
                require(authority.isValid && snapshotSequence > 0L)
                val payload = JSONObject().put("command", command).put("deskStates", deskStates)
                    .put("records", JSONArray(JSON.toJSONString(distinctRecords)))
                // Every record must have an id.
                val recordIdList = distinctRecords.map { record -> requireNotNull(record.id) }
                val withFacts = payload.put(
                    "facts",
                    WindowCompat.`currentReceipt$module_core_release`(recordIdList, shopId, command, stored)
                )
                // put returns the same object, so this chain fills one JSONObject, and that object
                // is returned.
                withFacts.put(
                    "authority",
                    JSONObject().put("shopId", authority.shopId).put("leaderSn", authority.leaderSn)
                        .put("epoch", authority.epoch).put("leaseId", authority.leaseId)
                ).put("snapshotSequence", snapshotSequence)
            }
            // 0 (the auto-size dialog overlay mount) and the other ids (a sync sequence send)
            // stand in BaseDialogKtExternalSyntheticLambda5SpareBranches.
            else -> Unit
        }
    }
}
