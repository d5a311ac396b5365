/*
 * Keeps, per shop, a SharedPreferences JSON map from device serial number to the shop id that owns
 * it, holding only devices owned by other shops. observe writes or removes one entry, and
 * foreignSns reads the serials whose recorded owner is not the given shop. Both read the map under
 * ownershipLock. observe checks the shop scope token before and inside the lock, and commits only
 * through ShopDataScope.withUnchanged.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import org.json.JSONObject

/** 保护设备归属缓存的读写 */
val ownershipLock = Any()

/** 返回缓存中归属于其他门店的设备序列号 */
fun foreignSns(context: Context, shopId: Long): Set<String> {
    // A zero or negative shopId throws IllegalArgumentException.
    require(shopId > 0L)
    val preferences = context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("device_shop_ownership"),
        Context.MODE_PRIVATE
    )
    preferences.getString(shopId.toString(), null)
    return synchronized(ownershipLock) {
        // A shop with no stored map reads as "{}" and yields an empty set; unparseable stored text
        // is logged and rethrown by parse.
        val ownership = parse(shopId, preferences.getString(shopId.toString(), "{}") ?: "")
        // A value that does not read as a number becomes 0 and so counts as foreign.
        ownership.keys().asSequence()
            .filter { sn -> ownership.optLong(sn, 0L) != shopId }
            .toSet()
    }
}

/**
 * 记录设备序列号归属的门店；归属于当前门店时移除记录。
 * 记录有变化时提交并返回提交结果，否则返回 false。
 */
fun observe(context: Context, token: ShopDataScopeToken, sn: String, ownerShopId: Long, onChanged: () -> Unit): Boolean {
    ShopDataScope.requireUnchanged(token)
    require(ownerShopId > 0L && sn.isNotBlank())
    val shopId = token.shopId
    val preferences = context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("device_shop_ownership"),
        Context.MODE_PRIVATE
    )
    preferences.getString(shopId.toString(), null)
    var changed = false
    synchronized(ownershipLock) {
        // Checked again inside the lock, since the shop scope may change while waiting for it.
        ShopDataScope.requireUnchanged(token)
        val ownership = parse(shopId, preferences.getString(shopId.toString(), "{}") ?: "")
        // 0 means the serial has no record.
        val previousOwner = ownership.optLong(sn, 0L)
        if (ownerShopId == shopId) {
            ownership.remove(sn)
        } else {
            ownership.put(sn, ownerShopId)
        }
        // Example: shop 5 holds sn→7 and observes owner 5, so the entry is removed, 7 differs from
        // 0, and the map is written. Observing owner 7 again leaves 7 equal to 7, so nothing is
        // written and false is returned.
        if (previousOwner != ownership.optLong(sn, 0L)) {
            val editor = preferences.edit().putString(shopId.toString(), ownership.toString())
            changed = ShopDataScope.withUnchanged(token) {
                // onChanged runs only when commit reports success.
                editor.commit().also { committed -> if (committed) onChanged() }
            }
        }
    }
    return changed
}

private fun parse(shopId: Long, body: String): JSONObject =
    try {
        JSONObject(body)
    } catch (e: Exception) {
        CoreLogger.e("DeviceShopCleanup", "设备归属缓存读取失败 shopId=$shopId body=$body", e)
        throw e
    }

/** Receiver form of [foreignSns] that some callers use. */
@JvmName("foreignSnsOf")
fun Context.foreignSns(shopId: Long): Set<String> = foreignSns(this, shopId)
