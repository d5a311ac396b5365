/*
 * Confirms member recharge payments on a shop that acts as the local order authority. A pending
 * payment entry is stored under a per-shop, per-recharge key, and commitPaid marks it paid inside
 * a database transaction. It then schedules publication if local authority still holds. Every
 * public entry point goes through requireMaster, so the scope token must be unchanged and the shop
 * must resolve to LOCAL_AUTHORITY. confirmedRecord commits and then reads the record back, while
 * completeVerifiedPayment commits and only logs SQL failures.
 */
package com.selvero.xyxpos.core.data.payment

import android.database.SQLException
import com.selvero.xyxpos.core.data.member.Trace
import com.elvishew.xlog.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.data.sync.RxJavaPlugins
import org.json.JSONArray
import org.json.JSONObject

internal object MasterMemberRechargeStore {

    val creationGate = Any()

    /**
     * Calls commitPaid first, which does nothing when no pending entry exists, so a recharge
     * committed earlier still returns its record. Throws IllegalArgumentException only when no
     * record exists for this recharge and shop.
     */
    fun confirmedRecord(rechargeId: Long, database: CoreRoomDatabase, token: ShopDataScopeToken): String {
        commitPaid(rechargeId, database, token)
        val record = database.memberRechargeRecordDao()
            .getById(rechargeId, token.shopId)
            ?: throw IllegalArgumentException("RECHARGE_NOT_CONFIRMED_BY_MASTER")
        return Trace.fromEntity(record).encode()
    }

    fun completeVerifiedPayment(
        rechargeId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // This sits outside the try, and only SQLException is caught, so a failed authority or
        // scope check still propagates to the caller.
        requireMaster(token)
        try {
            commitPaid(rechargeId, database, token)
        } catch (error: SQLException) {
            // The payment is already verified; a failed commit is only reported, not rethrown.
            RxJavaPlugins.diagnosticOrNull("recharge_confirmed_sql") {
                XLog.e("recharge confirm failed rechargeId=$rechargeId shopId=${token.shopId}", error)
            }
        }
    }

    /**
     * Pairs each of eight payload keys with its value as a string, in a fixed order, inside a JSON
     * array. Values are compared by their string form, so an amount of 5 and an amount of "5" both
     * give the pair ["amount","5"].
     */
    fun fingerprint(payload: JSONObject): String {
        return JSONArray(
            listOf(
                "amount",
                "methodId",
                "vipMemId",
                "targetId",
                "source",
                "sourceSn",
                "staffId",
                "createBy",
            ).map { key ->
                JSONArray().put(key).put(payload.opt(key)?.toString())
            },
        ).toString()
    }

    fun commitPaid(
        rechargeId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        requireMaster(token)
        // These are kept only for the failure log, to show whether the entry was found and what
        // the commit returned before the SQLException.
        var stored: CoreKeyValueEntity? = null
        var outcome: Any? = null
        try {
            val key = paymentKey(rechargeId, token)
            // With no pending entry there is nothing to commit, so the method returns without
            // writing or scheduling anything.
            val entry = database.coreKeyValueDao().getByKey(key) ?: return
            stored = entry
            val ensureScope = { ShopDataScope.requireUnchanged(token) }
            val markPaid = {
                requireMaster(token)
                outcome = MemberRechargeLocalRepository.commitPaidEntry(database, entry, rechargeId, token)
            }
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}",
            ) {
                // The scope check is repeated inside the transaction so the paid mark is written
                // only if the token is still current at that moment. An exception thrown here
                // rolls the transaction back.
                database.runInTransaction {
                    ensureScope()
                    markPaid()
                }
            }
            // Authority is resolved again after the commit, and publication is scheduled only
            // while this shop is still the local authority.
            if (
                OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY
            ) {
                MemberRechargeLocalRepository.schedulePublication(rechargeId, database, token)
            }
        } catch (error: SQLException) {
            RxJavaPlugins.diagnosticOrNull("recharge_commit_sql") {
                XLog.e(
                    "recharge commit failed rechargeId=$rechargeId shopId=${token.shopId} " +
                        "stored=${stored != null} outcome=$outcome",
                    error,
                )
            }
            // Rethrown after logging so that callers such as confirmedRecord see the failure.
            throw error
        }
    }

    // Key of the pending payment entry, scoped by shop and recharge.
    fun paymentKey(rechargeId: Long, token: ShopDataScopeToken): String {
        // Example: shop 12 and recharge 345 give master_recharge_payment:v1:12:345.
        return "master_recharge_payment:v1:${token.shopId}:$rechargeId"
    }

    /**
     * The scope check runs first. If the shop no longer resolves to LOCAL_AUTHORITY, check throws
     * IllegalStateException with MASTER_CHANGED.
     */
    fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_CHANGED"
        }
    }
}
