/*
 * Seeds one paid dine-in order into a Room database by running raw SQL on its writable database,
 * so no DAO rules run for those rows. The rows reference each other by id: desk_record 900 points
 * at desk 5 and order 500. Order 500 points back at record 900 and desk 5, detail 550 belongs to
 * order 500, and goods item 601 belongs to detail 550. Payment 701 and flow config 500 complete
 * the set. Every row carries dept 7, and the two staff keys end in ".7".
 */
package com.selvero.xyxpos.testing

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/** Order 500 at desk 5 (record 900) of shop 7: one approved batch of two dishes at 10.00, paid 20.00 in cash, auto-settle flow; staff 11 Ann on duty. */
fun seedPaidTableOrder(database: CoreRoomDatabase) {
    val sql = database.openHelper.writableDatabase
    sql.execSQL("INSERT INTO desk_info (id, name, sort, status, useStatus, deptId) VALUES (5, 'A1', 1, 1, 'DINING', 7)")
    // The record's orderId 500 and deskId 5 must match the order row's desk_record_id 900 and
    // desk_id 5.
    sql.execSQL(
        "INSERT INTO desk_record (id, deskId, dinerNumber, orderId, status, deptId, orderFlowStatus, deskFlowStatus, is_deleted, deleted_at) " +
            "VALUES (900, 5, 2, 500, 1, 7, 'PAY', 'DINING', 0, 0)",
    )
    // take_no 'A1' is the same text as the desk name, and the revision starts at 3.
    sql.execSQL(
        "INSERT INTO order_info (id, order_sn, take_no, order_type, order_method, dining_type, order_status, order_source, desk_record_id, desk_id, dept_id, revision, " +
            "currency_point, currency_calculation, reported, is_deleted, deleted_at) " +
            "VALUES (500, 'S500', 'A1', 'DINE_IN', 'DINE_IN', 'DINE_IN', 'PAY', 'SCAN', 900, 5, 7, 3, 2, 'ROUND', 0, 0, 0)",
    )
    sql.execSQL(
        "INSERT INTO order_info_detail (id, order_id, source, lot_num, action, approve_status, dept_id) " +
            "VALUES (550, 500, 'SCAN', 1, 'ORDER', 'PASS', 7)",
    )
    // Quantity 2 at price 10.00 gives 20.00, the amount the payment row records.
    sql.execSQL(
        "INSERT INTO order_goods_item (id, detail_id, name, price, quantity, refund_count, weight_dishes, discount_status, order_id, dept_id) " +
            "VALUES (601, 550, 'Noodles', '10.00', '2', '0', 0, 0, 500, 7)",
    )
    // The payment is PAID in CASH for 20.00, with confirmed change '0'.
    sql.execSQL(
        "INSERT INTO order_payment (id, order_id, pay_status, total_amount, pay_type, dept_id, confirmed_change_amount) " +
            "VALUES (701, 500, 'PAID', '20.00', 'CASH', 7, '0')",
    )
    // The flow config uses id 500 and sets auto_settle to 1.
    sql.execSQL("INSERT INTO order_flow_config (id, order_type, pay_model, auto_settle, dept_id) VALUES (500, 'PAY_ORDER', 'BEFORE', 1, 7)")
    // The key-value entries use keys ending in shop id 7, and they name staff 11 "Ann".
    database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("pos.current_staff_id.7", "11"))
    database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("pos.current_staff_name.7", "Ann"))
}
