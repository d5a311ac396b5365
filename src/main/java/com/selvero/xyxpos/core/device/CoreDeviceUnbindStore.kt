/*
 * Stores device unbind records per shop as a JSON array in SharedPreferences keyed by shop id.
 * record appends rows, confirm flags sent rows as reported, and overlay merges unreported rows
 * into a device list; each write commits synchronously and bumps the changes counter.
 */
package com.selvero.xyxpos.core.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment

import kotlinx.coroutines.flow.MutableStateFlow

/** 按店铺持久记录设备解绑记录，直到记录被确认上报为止。 */
object CoreDeviceUnbindStore {
    val PREFS = CoreSyncEnvironment.preferencesName("device_unbind_records")
    /**
     * Incremented after each committed save; revision is the same flow.
     */
    val changes = MutableStateFlow(0L)
    val revision = changes

    private fun save(context: Context, shopId: Long, rows: List<com.alibaba.fastjson.JSONObject>) {
        ShopDataScope.requireUnchanged(shopId)
        // 同步提交，写入失败时抛出异常。
        check(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(shopId.toString(), com.alibaba.fastjson.JSON.toJSONString(rows)).commit()) {
            "设备解绑记录保存失败 shopId=$shopId"
        }
        changes.value += 1
    }

    @Synchronized
    fun read(context: Context, shopId: Long): List<com.alibaba.fastjson.JSONObject> {
        require(shopId > 0)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as an empty array.
        val allRows = com.alibaba.fastjson.JSON.parseArray(prefs.getString(shopId.toString(), "[]")).map { it as com.alibaba.fastjson.JSONObject }
        val foreign = foreignSns(context, shopId)
        val strictOwnRows = allRows.filter { it.getString("sn") !in foreign }
        // Rows whose sn is in foreignSns are logged, and the filtered list is written back before
        // being returned.
        if (strictOwnRows.size != allRows.size) {
            val cleaned = allRows.filter { it.getString("sn") in foreign }
            com.selvero.xyxpos.core.log.CoreLogger.w("DeviceShopCleanup", "删除跨店设备解绑待办 shopId=$shopId rows=$cleaned")
            save(context, shopId, strictOwnRows)
        }
        return strictOwnRows
    }

    @Synchronized
    fun record(context: Context, shopId: Long, device: CoreDeviceRuntimeInfo) {
        ShopDataScope.requireUnchanged(shopId)
        require(device.sn.isNotBlank())
        val rows = read(context, shopId)
        // A device already recorded, reported or not, is not added again.
        if (rows.any { it.getString("sn") == device.sn }) return
        val row = com.alibaba.fastjson.JSONObject()
        row["sn"] = device.sn; row["deviceId"] = device.deviceId; row["displayName"] = device.displayName
        row["deviceTypeCode"] = device.deviceTypeCode; row["ipText"] = device.ipText
        row["isHost"] = device.isHost; row["isLocal"] = device.isLocal
        // The random requestId is what confirm matches sent rows by.
        row["requestId"] = java.util.UUID.randomUUID().toString(); row["reported"] = false
        save(context, shopId, rows + row)
    }

    @Synchronized
    fun confirm(context: Context, shopId: Long, sent: List<com.alibaba.fastjson.JSONObject>) {
        val ids = sent.map { it.getString("requestId") }.toSet()
        // Matched rows are replaced by a copy flagged reported and stay stored; other rows are
        // kept unchanged.
        save(context, shopId, read(context, shopId).map {
            if (it.getString("requestId") in ids) com.alibaba.fastjson.JSON.parseObject(it.toJSONString()).also { row -> row["reported"] = true } else it
        })
    }

    fun overlay(context: Context, shopId: Long, devices: List<CoreDeviceRuntimeInfo>): List<CoreDeviceRuntimeInfo> {
        val records = read(context, shopId)
        val deleting = records.map { it.getString("sn") }.toSet()
        // Any device with a recorded sn is dropped, then only unreported records are appended:
        // devices A, B with records B unreported and C reported gives A plus a B built from its
        // record.
        return devices.filterNot { it.sn in deleting } + records.filterNot { it.getBooleanValue("reported") }.map {
            CoreDeviceRuntimeInfo(it.getString("sn"), it.getLong("deviceId"), it.getString("displayName") ?: "", it.getString("deviceTypeCode") ?: "", it.getString("ipText") ?: "", it.getBoolean("isHost"), it.getBooleanValue("isLocal"), false, true)
        }
    }
}
