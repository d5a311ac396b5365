/*
 * Runs one of four deferred jobs as a Callable, picked by classId, with its inputs held in three
 * untyped slots that each branch casts back. Branch 0 pairs a parsed remote ad snapshot with the
 * shop's local plans and materials. Branch 1 runs a mutation function over the database's SQL
 * port. The last two branches read LAN addresses or subnet targets, and each logs any failure
 * before rethrowing it.
 */
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.LanKnownAddressLookup
import com.selvero.xyxpos.sync.core.LanSubnetProbeLookup
import com.google.common.base.Preconditions
import com.selvero.xyxpos.core.data.order.Toaster
import java.net.InetAddress
import java.util.concurrent.Callable

class ADManagerUtilLambda12 : Callable<Any?> {
    /**
     * Values other than 0, 1 and 2 all fall to the subnet-probe branch.
     */
    @JvmField
    val classId: Int
    @JvmField
    val target: Any?
    @JvmField
    val extra: Any?
    @JvmField
    val argument: Any?

    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        function: (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation?
    ) {
        // This constructor always yields branch 1 and places each value in the slot that branch
        // casts.
        this.classId = 1
        this.target = function
        this.extra = token
        this.argument = database
    }

    /**
     * Slots are assigned by name, so the parameter order, which differs from the typed
     * constructor's, has no effect. A slot whose type does not fit classId fails only inside
     * call(), as a ClassCastException.
     */
    constructor(target: Any?, argument: Any?, extra: Any?, classId: Int) {
        this.classId = classId
        this.target = target
        this.argument = argument
        this.extra = extra
    }

    override fun call(): Any? {
        when (this.classId) {
            0 -> {
                val json = target as JSONObject
                val database = argument as CoreRoomDatabase
                val token = extra as ShopDataScopeToken
                val snapshot = ADManagerUtil.parseRemoteSnapshot(json, database)
                val shopId = token.shopId
                val plans = database.adPlanDao().getAll(shopId)
                val materials = database.adMaterialDao().getAll(shopId)
                return Triple(
                    snapshot,
                    plans,
                    materials
                )
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val function = target as (ShopDataScopeToken, PreparedMutationRows) -> Any?
                val token = extra as ShopDataScopeToken
                val database = argument as CoreRoomDatabase
                val pool = ConfirmedLocalMutation.sqlPort(database)
                return function(token, PreparedMutationRows(pool)) as PreparedLocalMutation?
            }
            2 -> {
                val lookup = target as LanKnownAddressLookup
                val source = argument as LanKnownAddressLookup.Source
                val detail = extra as String
                try {
                    return lookup.readAddresses()
                        .mapNotNull { value ->
                            value.substringBefore(':').trim()
                                .takeIf { Preconditions.isUsableAddress(it) }
                                ?.let(InetAddress::getByName)
                        }
                        .distinctBy { address -> address.hostAddress }
                } catch (throwable: Exception) {
                    // One failing entry aborts the whole list instead of being skipped.
                    Toaster.logSyncFailure(
                        "LanSyncLocator",
                        "历史探测地址读取失败 source=$source",
                        detail,
                        throwable
                    )
                    throw throwable
                }
            }
            else -> {
                val lookup = (this.target as LanSubnetProbeLookup)
                val localAddress = (this.argument as String)
                val detail = (this.extra as String)
                // runCatching also catches errors, not only exceptions, and getOrThrow rethrows
                // the same throwable after logging.
                return kotlin.runCatching { lookup.readTargets(localAddress) }
                    .onFailure({ throwable ->
                        CoreLogger.e("LanSyncLocator", "辅助子网读取失败 localAddress=$localAddress $detail", throwable)
                    })
                    .getOrThrow()
            }
        }
    }
}
