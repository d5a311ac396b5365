package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONObject

/**
 * Members as the master's member commands send them: a MemUserEntity written by fastjson, its
 * fields under their own names. (The first commit kept this decoder in
 * androidx.core.view.WindowCompat.)
 */
internal object WindowCompat {
    /** Null for a null object or one without an id. */
    @JvmStatic
    fun member(json: JSONObject?): MemUserEntity? {
        if (json == null) return null
        val id = json.getLong("id") ?: return null
        return MemUserEntity(
            id,
            json.getString("name"),
            json.getString("mobile"),
            json.getString("userNo"),
            json.getString("email"),
            json.getString("avatar"),
            json.getString("idCard"),
            json.getString("startTime"),
            json.getString("endTime"),
            json.getString("sex"),
            json.getString("birthday"),
            json.getString("source"),
            json.getString("password"),
            json.getString("address"),
            json.getBoolean("status"),
            json.getString("remark"),
            json.getLong("deptId"),
            json.getString("shopName"),
            json.getBigDecimal("totalAmount"),
            json.getBigDecimal("money"),
            json.getBigDecimal("presented"),
            json.getLong("points"),
            json.getInteger("couponCount"),
            json.getString("createTime"),
            json.getString("createBy"),
            json.getString("updateTime"),
            json.getString("updateBy"),
        )
    }
}
