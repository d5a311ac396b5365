/*
 * Turns loose desk payloads into desk record entities. It accepts a JSONObject or any value
 * fastjson can serialize, and resolves the owning shop from the payload's deptId through
 * ShopDataScope. The parse method calls the shop-id helper on the same JSON it reads fields from.
 */
package com.selvero.xyxpos.core.data.desk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.data.shop.ShopDataScope;

import kotlin.text.StringsKt;

public final class DeskPayloadParser {
    public static final DeskPayloadParser INSTANCE = new DeskPayloadParser();

    private DeskPayloadParser() {
    }

    public static long incomingShopId(JSONObject payload) {
        ShopDataScope shopDataScope = ShopDataScope.INSTANCE;
        Object deptIdObj = payload.get("deptId");
        // deptId is read through toString, so both a number and a numeric string work, for example
        // 42 or "42" give 42L. A missing or non-numeric value such as "abc" is passed on as null.
        Long deptId = deptIdObj != null ? StringsKt.toLongOrNull(deptIdObj.toString()) : null;
        return shopDataScope.resolveIncomingShopId(deptId);
    }

    public static DeskRecordEntity parseDeskRecordEntity(Object raw) {
        if (raw == null) {
            return null;
        }
        // A raw value that is not already a JSONObject, such as a map or bean, is serialized to
        // JSON text and parsed back. If that parse yields null, the method returns null.
        JSONObject json = raw instanceof JSONObject ? (JSONObject) raw : null;
        if (json == null) {
            JSONObject parsed = JSON.parseObject(JSON.toJSONString(raw));
            if (parsed == null) {
                return null;
            }
            json = parsed;
        }
        // A missing orderId becomes 0. For the remark, openDeskRemarkText wins whenever the key
        // exists, even with a null value; only without that key does the plain remark field apply.
        Long orderId = json.getLong("orderId");
        // isDeleted and deletedAt take their defaults (not deleted, 0).
        return new DeskRecordEntity(
                json.getLong("id"),
                json.getLong("deskId"),
                json.getInteger("dinerNumber"),
                Long.valueOf(orderId != null ? orderId.longValue() : 0L),
                json.getLong("memberId"),
                json.getString("memberText"),
                json.getString("serviceStaffText"),
                json.containsKey("openDeskRemarkText") ? json.getString("openDeskRemarkText") : json.getString("remark"),
                json.getString("closeTime"),
                json.getBoolean("status"),
                Long.valueOf(incomingShopId(json)),
                json.getString("orderFlowStatus"),
                json.getString("deskFlowStatus"),
                json.getString("orderType"),
                json.getString("createBy"),
                json.getString("createTime"),
                json.getString("updateBy"),
                json.getString("updateTime"),
                false,
                0L);
    }
}
