/*
 * Runs one no-argument action chosen by classId, using target and flag as its inputs. Value 0
 * saves order-flow settings built from the flag. Value 1 resets the table display area cache under
 * its lock. Value 2 checks that the shop scope and host role are unchanged. Any other value
 * commits or applies a SharedPreferences edit.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

// classId selects which body runs; target and flag are its captured values.
class SettingActivityExternalSyntheticLambda51(
    val target: Any?,
    val flag: Boolean,
    val classId: Int,
) : Function0<Unit> {

    constructor(flag: Boolean, target: Any?, classId: Int) : this(target, flag, classId)

    override fun invoke() {
        val z2 = this.flag
        when (classId) {
            0 -> {
                val settingActivity = target as SettingActivity
                settingActivity.saveOrderFlowSettings(shopOrderFlowFirstSwitchUpdate(z2))
            }
            1 -> {
                val context = target as Context
                if (z2) {
                    val currentShopIdOrNull: Long? = ShopDataScope.currentShopIdOrNull()
                    synchronized(TableDisplayAreaSettingsStore.cacheLock) {
                        TableDisplayAreaSettingsStore.cachedSettings = TableDisplayAreaSettings()
                        TableDisplayAreaSettingsStore.cachedShopId = currentShopIdOrNull
                        // Every reset moves the revision to the next counter value, so _revision
                        // changes even when the new settings equal the old ones.
                        TableDisplayAreaSettingsStore._revision.value = TableDisplayAreaSettingsStore.revisionCounter.incrementAndGet()
                        // With no current shop there is no per-shop file to clear, so only the
                        // cache is reset.
                        if (currentShopIdOrNull != null) {
                            val str = "table_display_area_settings_$currentShopIdOrNull"
                            // Mode 0 is MODE_PRIVATE, and the file is per shop: shop 42 uses
                            // table_display_area_settings_42.
                            val sharedPreferences = context.applicationContext.getSharedPreferences(str, 0)
                            sharedPreferences.edit().remove("selected_area_ids").apply()
                        }
                    }
                } else {
                    synchronized(TableDisplayAreaSettingsStore.cacheLock) {
                        TableDisplayAreaSettingsStore.cachedSettings = null
                        TableDisplayAreaSettingsStore.cachedShopId = null
                        TableDisplayAreaSettingsStore._revision.value = TableDisplayAreaSettingsStore.revisionCounter.incrementAndGet()
                    }
                }
            }
            2 -> {
                val shopDataScopeToken = target as ShopDataScopeToken
                ShopDataScope.requireUnchanged(shopDataScopeToken)
                // A null host answer counts as false. For example, if flag is true but
                // currentLocalIsHost now returns false, this throws.
                if ((OrderSyncTaskService.currentLocalIsHost() == true) != z2) {
                    throw IllegalStateException(("serving master isHost changed during recovery shopToken=" + shopDataScopeToken).toString())
                }
            }
            else -> {
                val editor = target as SharedPreferences.Editor
                if (z2) {
                    // When flag is true the write is synchronous and a false commit result throws;
                    // otherwise apply writes in the background and reports no failure.
                    if (!editor.commit()) {
                        throw IllegalStateException("设备绑定信息保存失败")
                    }
                } else {
                    editor.apply()
                }
            }
        }
    }
}
