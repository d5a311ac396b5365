package com.selvero.xyxpos.core.data.shop

import android.content.Context

/**
 * The pickup-number source sessions, counted per backend, shop and LAN leader fence in the
 * preferences "pickup_source_session" (keys `<baseUrl>:<shopId>:<leaderSn>:<epoch>`).
 */
object PickupNumberManager {

    /** Drops the counters of [shopId]; no shop (null) leaves them all. */
    fun reset(shopId: Long?, context: Context) {
        val id = shopId ?: return
        val preferences = context.applicationContext
            .getSharedPreferences("pickup_source_session", Context.MODE_PRIVATE)
        val keys = preferences.all.keys.filter { key ->
            key.split(':').let { it.getOrNull(it.size - 3) == id.toString() }
        }
        if (keys.isEmpty()) return
        val editor = preferences.edit()
        keys.forEach(editor::remove)
        check(editor.commit()) { "清除旧店铺取餐号会话失败 shopId=$id" }
    }
}
