/*
 * Supplies the SQL for every shared statement the reset DAO uses, choosing it by the id given at
 * construction. Room's SharedSQLiteStatement calls createQuery when it compiles the statement, so
 * each instance yields one fixed query and can be reused across acquire and release. Most queries
 * take a single placeholder that the caller binds to a department or shop id. Statement 18 takes
 * 58 placeholders, and statements 1 to 4 and 21 take several different values.
 */
package com.selvero.xyxpos.core.data.reset;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class ResetStatement extends SharedSQLiteStatement {
  /**
   * statementId is assigned after super(database) but before any query is built, because the
   * parent compiles its SQL lazily on first acquire, not in its constructor.
   */
  public ResetStatement(RoomDatabase database, int id) {
    super(database);
    statementId = id;
  }

  @Override
  public final String createQuery() {
    switch (statementId) { case 0: {
        return "DELETE FROM order_process_upload_task WHERE dept_id = ?";
      }

      case 1: {
        // Binds value, then updated_at, then key, an order different from the column order of the
        // insert in case 21.
        return "UPDATE core_key_value SET value = ?, updated_at = ? WHERE `key` = ?";
      }

      case 2: {
        // Moves an upload task back to LOCAL only when every condition holds: state NEEDS_REVIEW,
        // no payload, no boundary, and last_error equal to the seventh bound value; otherwise no
        // row changes.
        return "UPDATE order_process_upload_task SET state = 'LOCAL', request_payload = ?, request_digest = ?, last_error = NULL, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND owner_sn = ? AND state = 'NEEDS_REVIEW' AND request_payload IS NULL AND boundary_id IS NULL AND last_error = ?";
      }

      case 3: {
        // Attaches a boundary and payload and moves a LOCAL task with no boundary to
        // WAITING_DEPENDENCY; because of the state and boundary_id IS NULL checks, a second run on
        // the same task changes nothing.
        return "UPDATE order_process_upload_task SET boundary_id = ?, boundary_type = ?, request_payload = ?, request_digest = ?, state = 'WAITING_DEPENDENCY', updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND state = 'LOCAL' AND boundary_id IS NULL AND owner_sn = ?";
      }

      case 4: {
        // The revision < ? guard lets a stored revision only rise: if the stored revision is 5 and
        // the last placeholder is 4, nothing changes, and with 7 the row is updated.
        return "UPDATE order_backend_acknowledgement SET revision = ?, confirmed_at_millis = ? WHERE dept_id = ? AND order_id = ? AND revision < ?";
      }

      case 5: {
        return "DELETE FROM order_info_detail WHERE dept_id = ?";
      }

      case 6: {
        return "DELETE FROM order_payment WHERE dept_id = ?";
      }

      case 7: {
        return "DELETE FROM order_tax_record WHERE dept_id = ?";
      }

      case 8: {
        return "DELETE FROM order_additional_record WHERE dept_id = ?";
      }

      case 9: {
        return "DELETE FROM order_process WHERE dept_id = ?";
      }

      case 10: {
        return "DELETE FROM hold_order WHERE dept_id = ?";
      }

      case 11: {
        return "DELETE FROM order_info WHERE dept_id = ?";
      }

      case 12: {
        // desk_record and desk_info use a camel-case deptId column, unlike the snake_case dept_id
        // of the order tables.
        return "DELETE FROM desk_record WHERE deptId = ?";
      }

      case 13: {
        // The status reset is an UPDATE, so desk rows survive with useStatus EMPTY instead of
        // being deleted.
        return "UPDATE desk_info SET useStatus = 'EMPTY' WHERE deptId = ?";
      }

      case 14: {
        return "DELETE FROM handover_record WHERE dept_id = ?";
      }

      case 15: {
        return "DELETE FROM member_recharge_record WHERE dept_id = ?";
      }

      case 16: {
        return "DELETE FROM goods_inventory_lock WHERE dept_id = ?";
      }

      case 17: {
        return "DELETE FROM goods_inventory WHERE dept_id = ?";
      }

      case 18: {
        // Every placeholder is an anonymous ? numbered left to right, and each receives the same
        // id, so the binds only need to match in count; the leading and trailing whitespace is
        // ignored by SQLite.
        return "\n"
        + "        DELETE FROM core_key_value\n"
        + "        WHERE `key` LIKE 'order_sync_required:' || ? || ':%'\n"
        + "           OR `key` = 'desk_view_publication:' || ?\n"
        + "           OR `key` GLOB 'order_void_confirmed:' || ? || ':*'\n"
        + "           OR `key` GLOB 'order_void_retained:' || ? || ':*'\n"
        + "           OR `key` GLOB 'order_inventory_consumption_' || ? || '_*'\n"
        + "           OR `key` GLOB 'inventory_replica_version:' || ? || ':*'\n"
        + "           OR `key` GLOB 'member_recharge_publication:' || ? || ':*'\n"
        + "           OR `key` GLOB 'order.refund.audit.v1:' || ? || ':*'\n"
        + "           OR `key` LIKE 'order_sync_needs_review:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'order_mutation_receipt:v2:' || ? || ':%'\n"
        + "           OR `key` LIKE 'order_mutation_publication:' || ? || ':%'\n"
        + "           OR `key` GLOB 'kds_state:' || ? || ':*'\n"
        + "           OR `key` GLOB 'kds_item_root:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pickup_fact:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pickup_receipt:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pickup_received:' || ? || ':*'\n"
        + "           OR `key` = 'pickup_clock:' || ?\n"
        + "           OR `key` = 'pickup_screens:' || ?\n"
        + "           OR `key` = 'pickup_rules:' || ?\n"
        + "           OR `key` GLOB 'desk_open_receipt:' || ? || ':*'\n"
        + "           OR `key` GLOB 'desk_mutation_publication:' || ? || ':*'\n"
        + "           OR `key` GLOB 'table_status_snapshot:' || ? || ':*'\n"
        + "           OR `key` GLOB 'order_replica_version:' || ? || ':*'\n"
        + "           OR `key` GLOB 'outbox_conflation:' || ? || ':*'\n"
        + "           OR `key` GLOB 'desk_edit_receipt:' || ? || ':*'\n"
        + "           OR `key` GLOB 'desk_clean_receipt:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pending_desk_clean:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pending_desk_edit:' || ? || ':*'\n"
        + "           OR `key` GLOB 'approval_terminal_published:' || ? || ':*'\n"
        + "           OR `key` GLOB 'held_order_deletion_pending:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pending_desk_open:' || ? || ':*'\n"
        + "           OR `key` GLOB 'pending_order_creation:' || ? || ':*'\n"
        + "           OR `key` LIKE 'completed_payment_local_confirmation:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'order.payment.local.session.v1.' || ? || '.%'\n"
        + "           OR `key` LIKE 'order.payment.release.v1.' || ? || '.%'\n"
        + "            OR `key` LIKE 'master.switch.release.' || ? || '.%'\n"
        + "           OR `key` LIKE 'order.payment.mutation.barrier.v1.' || ? || '.%'\n"
        + "           OR `key` LIKE 'payment.creation.intent.v1.' || ? || '.%'\n"
        + "           OR `key` LIKE 'master_payment_receipt:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'master_recharge_command:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'master_recharge_payment:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'goods_status_receipt:' || ? || ':%'\n"
        + "           OR `key` LIKE 'master_handover_command:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'master_handover_pending:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'master_handover_report_pending:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'shift_cash_command:v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'shift_cash_publication:v1:' || ? || ':%'\n"
        + "           OR `key` GLOB 'shift_open_pending:v1:' || ? || ':*'\n"
        + "           OR `key` = 'pos.shift_session_records.' || ?\n"
        + "           OR `key` GLOB 'pos.shift.cash_reserve.' || ? || '.*'\n"
        + "           OR `key` GLOB 'pos.shift.modified_handover_cash.' || ? || '.*'\n"
        + "           OR `key` LIKE 'goods_status_publication:' || ? || ':%'\n"
        + "           OR `key` LIKE 'payment.creation.remote.v1.' || ? || '.%'\n"
        + "           OR `key` LIKE 'payment.creation.pending.v1.' || ? || '.%'\n"
        + "           OR `key` LIKE 'goods.inventory.dirty.v1:' || ? || ':%'\n"
        + "           OR `key` LIKE 'goods.inventory.backend.confirmed.v1:' || ? || ':%'\n"
        + "           OR `key` GLOB 'inventory_period_cfg_' || ? || '_*'\n"
        + "           OR `key` GLOB 'inventory_period_reset_' || ? || '_*'\n"
        + "        ";
      }

      case 19: {
        // Both sync event tables are keyed on shop_id rather than dept_id.
        return "DELETE FROM sync_outbox_event WHERE shop_id = ?";
      }

      case 20: {
        return "DELETE FROM sync_inbox_event WHERE shop_id = ?";
      }

      case 21: {
        // A row that would break a uniqueness constraint is removed and the new row inserted,
        // instead of the insert failing.
        return "INSERT OR REPLACE INTO core_key_value (`key`, `value`, `updated_at`) VALUES (?, ?, ?)";
      }

      case 22: {
        return "DELETE FROM order_process_upload_boundary WHERE dept_id = ?";
      }

      case 23: {
        return "DELETE FROM order_process_order_link WHERE dept_id = ?";
      }

      case 24: {
        return "DELETE FROM order_backend_acknowledgement WHERE dept_id = ?";
      }

      case 25: {
        return "DELETE FROM order_payment_transaction WHERE dept_id = ?";
      }

      case 26: {
        // Cases 26 and 27 are the only order tables in this switch filtered by shop_id.
        return "DELETE FROM order_audit_request_snapshot WHERE shop_id = ?";
      }

      case 27: {
        return "DELETE FROM order_approval_continuation WHERE shop_id = ?";
      }

      case 28: {
        return "DELETE FROM order_goods_item WHERE dept_id = ?";
      }

      default: {
        // Also serves id 29, the DAO's package-item statement.
        return "DELETE FROM order_package_item WHERE dept_id = ?";
      }

    } }

  /**
   * Set once at construction and read on every createQuery call; being final, one instance never
   * switches queries.
   */
  public final int statementId;
}
