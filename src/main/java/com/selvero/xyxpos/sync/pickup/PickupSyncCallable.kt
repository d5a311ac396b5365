/*
 * Runs one of three blocking reads, chosen by the selector, with two untyped arguments that each
 * branch casts. The pickup branch combines stored rules, stored per-device screen settings and the
 * live device list into a snapshot tagged with a fresh sequence number. The employee branch reads
 * the shop's rows and a readiness flag. The remaining branch reads broadcast targets and logs any
 * failure before passing it on. Each branch depends on its argument order, and a wrong type throws
 * ClassCastException.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupRules
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.sync.core.LanBroadcastTargetLookup
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.core.data.order.Toaster
import java.util.concurrent.Callable


/**
 * Background loads selected by [classId]: 0 builds the pickup snapshot for the given devices,
 * 1 reads the employee snapshot of a shop, any other value lists distinct LAN broadcast targets.
 */
internal class PickupSyncCallable(
    private val classId: Int,
    private val first: Any,
    private val second: Any,
) : Callable<Any> {
    override fun call(): Any {
        return when (classId) {
            0 -> {
                val origin = first as PickupSync.Origin
                val devices = second as List<SyncDeviceProfile>
                // Checked before any database read, so an origin that fails this check reads
                // nothing.
                PickupSync.requireHost(origin)
                val db = origin.db
                val token = origin.token
                val stored = XLog.rules(db, token)
                // Without stored rules a default scoped to the shop is used, and the final
                // snapshot argument stored != null records which case applied.
                val effectiveRules = stored ?: PickupRules(deptId = token.shopId)
                // Screens are stored as a JSON array under pickup_screens:<shopId>; each element
                // is serialized again and parsed by PickupJson.screen, and the scope token is
                // re-checked only when such a stored value exists.
                val persistedScreens = db.coreKeyValueDao()
                    .getByKey("pickup_screens:${token.shopId}")
                    ?.value
                    ?.let { value ->
                        JSON.parseArray(value).map {
                            PickupJson.screen(JSON.toJSONString(it))
                        }.also { ShopDataScope.requireUnchanged(token) }
                    }
                // If two stored screens share an sn, the later one wins.
                val persistedBySn = persistedScreens.orEmpty().associateBy { it.sn }
                // Exactly one screen per current device, in device order: a stored screen keeps
                // its settings but takes the device's display name, a device without one gets a
                // new default, and stored screens for absent devices are dropped.
                val effectiveScreens = devices.map { profile ->
                    persistedBySn[profile.sn]?.copy(name = profile.displayName)
                        ?: PickupScreenConfig(sn = profile.sn, name = profile.displayName)
                }
                // The clock is read twice, so the two timestamps can differ slightly; the shared
                // sequence grows by one for each snapshot built.
                PickupSnapshot(
                    token.shopId,
                    CollectionsKt__IterablesKt.read(
                        origin.db,
                        token,
                        effectiveRules,
                        System.currentTimeMillis(),
                        null,
                        PickupSync.kitchenConfigured(origin),
                    ),
                    effectiveScreens,
                    effectiveRules,
                    true,
                    System.currentTimeMillis(),
                    PickupSync.sequence.incrementAndGet(),
                    stored != null,
                )
            }
            1 -> {
                val token = first as ShopDataScopeToken
                val database = second as CoreRoomDatabase
                // The scope is checked once, before either read.
                ShopDataScope.requireUnchanged(token)
                val shopId = token.shopId
                val all = database.employeeUserDao().getAll(shopId)
                // Only the exact string true counts; a missing key or any other value gives false.
                val ready = database.coreKeyValueDao()
                    .getByKey("employee.snapshot.ready.$shopId")
                    ?.value == "true"
                // The rows are copied into a new ArrayList, and the loaded flag is true when there
                // is any employee row or the ready flag is set, so no rows and no flag give false.
                EmployeeInfoManager.Snapshot(
                    token,
                    EmployeeInfoManager.readSequence.incrementAndGet(),
                    ArrayList(all),
                    all.isNotEmpty() || ready,
                )
            }
            else -> {
                val lookup = first as LanBroadcastTargetLookup
                val reason = second as String
                try {
                    // One target per host address, first occurrence wins.
                    lookup.readTargets().distinct()
                } catch (e: Exception) {
                    Toaster.logSyncFailure(
                        "LanSyncLocator",
                        "\u5e7f\u64ad\u7f51\u5361\u5019\u9009\u8bfb\u53d6\u5931\u8d25",
                        reason,
                        e,
                    )
                    // Rethrown after logging so the caller still receives the failure; only
                    // Exception subclasses are caught and logged.
                    throw e
                }
            }
        }
    }
}
