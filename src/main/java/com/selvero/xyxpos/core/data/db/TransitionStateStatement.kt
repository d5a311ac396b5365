/*
 * Maps an integer classId to one fixed SQL text, so a Room SharedSQLiteStatement can be built for
 * each statement. The base class compiles createQuery's text once and hands that compiled
 * statement out through acquire and release. Each id therefore needs its own instance, as
 * CoreKeyValueDao_Impl creates for ids 0, 1 and 2.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

/**
 * 共享的预编译 SQL 语句。
 *
 * 按 classId 选择对应的删除或更新语句。
 */
internal class TransitionStateStatement(
    database: RoomDatabase,
    classId: Int
) : SharedSQLiteStatement(database) {
    /**
     * Kept in a field because createQuery is read later, when the base class first compiles the
     * statement.
     */
    private val classId = classId

    /** 获取查询语句字符串。 */
    override fun createQuery(): String = when(classId) {
        0 -> "DELETE FROM core_key_value WHERE `key` = ?"
        1 -> "DELETE FROM core_key_value WHERE `key` = ? AND `value` = ?"
        // The bound prefix gets % appended, so every key starting with it is deleted.
        2 -> "DELETE FROM core_key_value WHERE `key` LIKE ? || '%'"
        3 -> "DELETE FROM ad_material WHERE deptId = ?"
        4 -> "DELETE FROM ad_plan WHERE deptId = ?"
        5 -> "DELETE FROM ass_goods_ingredient WHERE dept_id = ?"
        6 -> "DELETE FROM ass_goods_label WHERE dept_id = ?"
        7 -> "DELETE FROM ass_goods_practice WHERE dept_id = ?"
        8 -> "DELETE FROM ass_goods_specification WHERE dept_id = ?"
        9 -> "DELETE FROM ass_package_goods WHERE dept_id = ?"
        10 -> "DELETE FROM employee_user WHERE shop_id = ?"
        11 -> "DELETE FROM employee_user WHERE shop_id <> ?"
        12 -> "DELETE FROM goods_category WHERE dept_id = ?"
        13 -> "DELETE FROM goods_info WHERE dept_id = ?"
        14 -> "DELETE FROM goods_ingredient_category WHERE dept_id = ?"
        15 -> "DELETE FROM goods_ingredient WHERE dept_id = ?"
        16 -> "DELETE FROM goods_inventory_lock WHERE owner_id = ? AND dept_id = ?"
        // Binds the cutoff first, then dept_id; rows with a NULL update_time are never removed.
        17 -> "DELETE FROM goods_inventory_lock WHERE update_time IS NOT NULL AND update_time < ? AND dept_id = ?"
        18 -> "DELETE FROM goods_label WHERE dept_id = ?"
        19 -> "DELETE FROM goods_package WHERE dept_id = ?"
        20 -> "DELETE FROM goods_practice_category WHERE dept_id = ?"
        21 -> "DELETE FROM goods_practice WHERE dept_id = ?"
        22 -> "DELETE FROM goods_specification WHERE dept_id = ?"
        23 -> "DELETE FROM goods_unit WHERE dept_id = ?"
        // Binds deleted_at, id and dept_id in that order. The is_deleted = 0 guard makes a repeat
        // call update zero rows.
        24 -> "UPDATE hold_order SET is_deleted = 1, deleted_at = ? WHERE id = ? AND dept_id = ? AND is_deleted = 0"
        25 -> "DELETE FROM mem_recharge_setting WHERE dept_id = ?"
        26 -> "DELETE FROM order_additional_record WHERE order_id = ? AND dept_id = ?"
        // Compare-and-set: the row changes only while state and context_json still equal the last
        // two binds, so the update count is 0 if either changed.
        27 -> "UPDATE order_approval_continuation SET state = ?, updated_at = ? WHERE detail_id = ? AND shop_id = ? AND is_deleted = 0 AND state = ? AND context_json = ?"
        // deleted_at is computed in SQL as whole seconds times 1000, and only shop_id is bound.
        // Any classId outside 0 to 28 falls through to the final DELETE on order_goods_item.
        28 -> "UPDATE order_audit_request_snapshot SET is_deleted = 1, deleted_at = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE shop_id = ? AND is_deleted = 0 AND EXISTS (SELECT 1 FROM order_info_detail AS detail WHERE detail.id = order_audit_request_snapshot.detail_id AND detail.dept_id = order_audit_request_snapshot.shop_id AND detail.approve_status IN ('PASS','REFUSE','CANCEL'))"
        else -> "DELETE FROM order_goods_item WHERE order_id = ? AND dept_id = ?"
        }
}
