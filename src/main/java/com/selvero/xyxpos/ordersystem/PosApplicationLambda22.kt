/*
 * Runs one of the deferred jobs of PosApplication, chosen by kind, each reading the Long and the
 * two object slots captured at construction. Kinds constructed: 0 (the bound shop's name from
 * PosApplication.onShopContextChanged) and 13 (a shop's data cleared by DeviceDeactivationCleanup);
 * any other kind runs an action under a binding generation. The other kinds the first commit
 * merged here stand in PosApplicationLambda22SpareBranches (pending/).
 */
package com.selvero.xyxpos.ordersystem

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope

// 按 kind 分派的延迟任务，捕获一个 Long 与两个对象参数。
class PosApplicationLambda22(
    @JvmField val value: Long,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            // Kind 0: value is the new dept id and second is the shop name reported for it.
            0 -> {
                val context = first as PosApplication
                val newDeptId = value
                val shopName = second as String
                // Nothing happens when there is no stored binding or when the binding is not
                // marked bound.
                val info = DeviceBindingStore.load(context)
                if (info != null) {
                    val oldName = info.shopName
                    val oldDeptId = info.deptId
                    if (info.bind == true) {
                        // Trimming first means a name that differs only by surrounding spaces
                        // counts as unchanged.
                        val newName = shopName.trim()
                        // Three outcomes: dept mismatch or missing dept id is rejected, same dept
                        // with a new name is updated, and same dept with the same name is skipped.
                        if (oldDeptId == null || oldDeptId != newDeptId || oldName != newName) {
                            if (oldDeptId == null || oldDeptId != newDeptId) {
                                // A different or missing dept id never changes the stored name; it
                                // is only logged.
                                CoreLogger.w(
                                    "ShopContext",
                                    "binding_shop_context_rejected oldDeptId=$oldDeptId newDeptId=$newDeptId",
                                )
                            } else {
                                CoreLogger.i(
                                    "ShopContext",
                                    "binding_shop_context_update oldDeptId=$oldDeptId oldName=$oldName newDeptId=$newDeptId newName=$newName",
                                )
                                // Only shopName changes in the copy; dept id and the other binding
                                // fields are kept.
                                val updated = info.copy(shopName = newName)
                                // The preference write uses apply, so it is queued asynchronously
                                // and not confirmed here.
                                context.applicationContext
                                    .getSharedPreferences("remote_device_binding_info", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("shop_name", newName)
                                    .apply()
                                // Only a binding flagged local is also written through
                                // upsertLocalDevice.
                                if (updated.isLocal) {
                                    DeviceBindingStore.upsertLocalDevice(context, updated)
                                }
                            }
                        } else {
                            CoreLogger.i(
                                "ShopContext",
                                "binding_shop_context_skip deptId=$newDeptId name=$newName reason=unchanged",
                            )
                        }
                    }
                }
                return Unit
            }
            // Kind 13: clears a shop's data for a deactivation scope, then marks its rebind
            // cleanup complete.
            13 -> {
                val scope = first as DeviceDeactivationScope
                val shopId = value
                val context = second as Context
                // A scope that is no longer current stops the job before anything is deleted.
                scope.requireCurrent()
                // If clearing throws, completion is never marked and the cleanup stays pending,
                // which kind 11 depends on.
                ShopScopedDataManager.withCleanupDatabase(scope.generation) { database ->
                    ShopScopedDataManager.clearShopData(database, shopId)
                }
                ShopDataScope.withActiveBindingGeneration(scope.generation) {
                    DeviceBindingStore.completeRebindCleanup(context, shopId)
                }
                return Unit
            }
            else -> {
                // Any other kind: value is a binding generation, first an action and second a
                // confirm step.
                val generation = value
                val action = first as () -> Any?
                val confirm = second as () -> Any?
                return ShopDataScope.withActiveBindingGeneration(generation) {
                    action()
                    confirm() as Boolean
                } as Boolean
            }
        }
    }
}
