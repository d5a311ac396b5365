/*
 * Supplies the SQL text for Room shared statements, chosen by a numeric id that is fixed when the
 * object is built. The statements clear shop settings tables for one dept, soft-delete, restore
 * and flag orders, delete an order's child rows, record approval outcomes as rows in
 * core_key_value, and move order-process upload tasks between the WAITING_DEPENDENCY, PENDING,
 * IN_FLIGHT and ACKNOWLEDGED states. Because createQuery switches only on the stored id, one
 * instance always yields the same statement. Callers bind each ? by position, starting at 1, in
 * the order it appears in the chosen string.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class ShopInfoStatement extends SharedSQLiteStatement {
  // Selects which of the shared statements below this instance prepares.
  public final int $id;

  /**
   * The id must be chosen to match the statement the caller intends to bind; any value outside 0
   * to 28 falls through to the default statement.
   */
  public ShopInfoStatement(final RoomDatabase __db, final int id) {
    super(__db);
    this.$id = id;
  }

  @Override
  public final String createQuery() {
    switch (this.$id) {
      case 0: {
        final String _query = "DELETE FROM shop_info";
        return _query;
      }
      case 1: {
        final String _query = "INSERT OR REPLACE INTO core_key_value (`key`, `value`, updated_at) VALUES (?, ?, ?)";
        return _query;
      }
      case 2: {
        // Restores only an order that is both soft-deleted and VOID, and resets deleted_at to 0,
        // so a live order or a non-void order is left untouched.
        final String _query = "UPDATE order_info SET is_deleted = 0, deleted_at = 0 WHERE id = ? AND dept_id = ? AND order_status = 'VOID' AND is_deleted = 1";
        return _query;
      }
      case 3: {
        final String _query = "UPDATE order_info SET reported = ? WHERE is_deleted = 0 AND id = ? AND dept_id = ?";
        return _query;
      }
      case 4: {
        // The is_deleted = 0 guard makes a repeat call change no rows and keeps the first
        // deleted_at timestamp.
        final String _query = "UPDATE order_info SET is_deleted = 1, deleted_at = ? WHERE id = ? AND dept_id = ? AND is_deleted = 0";
        return _query;
      }
      case 5: {
        final String _query = "DELETE FROM order_info_detail WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
      case 6: {
        // Builds the same key format that statement 8 writes, so binding the same two parts here
        // removes the row that statement 8 stored.
        final String _query = "DELETE FROM core_key_value WHERE `key` = 'approval_terminal_published:' || ? || ':' || ?";
        return _query;
      }
      case 7: {
        // Binds are status, auditor, time, status again, remark, detail id, dept. The remark is
        // kept when the status is PASS and replaced otherwise. Only rows still INIT change, so a
        // second decision on the same detail updates nothing.
        final String _query = "UPDATE order_info_detail SET approve_status = ?, audit_name = ?, audit_time = ?, remark = CASE WHEN ? = 'PASS' THEN remark ELSE ? END WHERE id = ? AND approve_status = 'INIT' AND dept_id = ?";
        return _query;
      }
      case 8: {
        // Binds are key part, updated_at, detail id, dept, expected status, revision, revision
        // again. The value is the status, or CANCEL:<order revision> for cancels, where a missing
        // order gives revision 0, e.g. CANCEL:3 or CANCEL:0. Binding NULL as the revision skips
        // the revision check.
        final String _query = "INSERT OR REPLACE INTO core_key_value (`key`, value, updated_at) SELECT 'approval_terminal_published:' || ? || ':' || d.id, CASE WHEN d.approve_status = 'CANCEL' THEN 'CANCEL:' || COALESCE((SELECT p.revision FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id),0) ELSE d.approve_status END, ? FROM order_info_detail d WHERE d.id = ? AND d.dept_id = ? AND d.approve_status = ? AND d.approve_status IN ('PASS','REFUSE','CANCEL') AND (? IS NULL OR COALESCE((SELECT p.revision FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id),0) = ?)";
        return _query;
      }
      case 9: {
        final String _query = "DELETE FROM order_package_item WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
      case 10: {
        final String _query = "DELETE FROM order_payment WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
      case 11: {
        final String _query = "DELETE FROM order_payment_transaction WHERE payment_id = ? AND dept_id = ?";
        return _query;
      }
      case 12: {
        final String _query = "DELETE FROM order_tax_record WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
      case 13: {
        final String _query = "DELETE FROM shop_additional_fee WHERE deptId = ?";
        return _query;
      }
      case 14: {
        final String _query = "DELETE FROM shop_cash_denomination WHERE deptId = ?";
        return _query;
      }
      case 15: {
        final String _query = "DELETE FROM shop_erase_config WHERE deptId = ?";
        return _query;
      }
      case 16: {
        final String _query = "DELETE FROM shop_note WHERE dept_id = ?";
        return _query;
      }
      case 17: {
        final String _query = "DELETE FROM shop_payee_bill WHERE deptId = ?";
        return _query;
      }
      case 18: {
        final String _query = "DELETE FROM shop_scan_config WHERE deptId = ?";
        return _query;
      }
      case 19: {
        final String _query = "DELETE FROM shop_service_fee WHERE deptId = ?";
        return _query;
      }
      case 20: {
        final String _query = "DELETE FROM shop_stall WHERE deptId = ?";
        return _query;
      }
      case 21: {
        final String _query = "DELETE FROM shop_tax_fee WHERE deptId = ?";
        return _query;
      }
      case 22: {
        // Flips the flag only from 0 to 1, so confirming a boundary twice affects no row the
        // second time.
        final String _query = "UPDATE order_process_upload_boundary SET dependencies_confirmed = 1 WHERE dept_id = ? AND boundary_id = ? AND dependencies_confirmed = 0";
        return _query;
      }
      case 23: {
        // Releases every task of the boundary that was waiting on dependencies, scheduling it from
        // the bound next-attempt time.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', next_attempt_at_millis = ?, updated_at_millis = ? WHERE dept_id = ? AND boundary_id = ? AND state = 'WAITING_DEPENDENCY'";
        return _query;
      }
      case 24: {
        // Claims a lease only when the task is PENDING and due (next_attempt_at_millis <= the 8th
        // bind), owner and digest match, and its boundary in the same dept is confirmed. The dept
        // is bound twice, 4th and 9th, and each claim adds one to attempt_count.
        final String _query = "UPDATE order_process_upload_task SET state = 'IN_FLIGHT', lease_token = ?, lease_until_millis = ?, attempt_count = attempt_count + 1, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND owner_sn = ? AND request_digest = ? AND state = 'PENDING' AND next_attempt_at_millis <= ? AND EXISTS (SELECT 1 FROM order_process_upload_boundary b WHERE b.dept_id = ? AND b.boundary_id = order_process_upload_task.boundary_id AND b.dependencies_confirmed = 1)";
        return _query;
      }
      case 25: {
        // Only the holder of the matching lease token and request digest can acknowledge, and the
        // lease and last error are cleared in the same update.
        final String _query = "UPDATE order_process_upload_task SET state = 'ACKNOWLEDGED', acknowledged_at_millis = ?, updated_at_millis = ?, lease_token = NULL, lease_until_millis = 0, last_error = NULL WHERE dept_id = ? AND process_id = ? AND state = 'IN_FLIGHT' AND request_digest = ? AND lease_token = ?";
        return _query;
      }
      case 26: {
        // Returns a leased task to PENDING with a new due time and error text, again only for the
        // current lease holder.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', next_attempt_at_millis = ?, last_error = ?, updated_at_millis = ?, lease_token = NULL, lease_until_millis = 0 WHERE dept_id = ? AND process_id = ? AND state = 'IN_FLIGHT' AND request_digest = ? AND lease_token = ?";
        return _query;
      }
      case 27: {
        // Records an error on a PENDING task without changing its state or schedule.
        final String _query = "UPDATE order_process_upload_task SET last_error = ?, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND owner_sn = ? AND state = 'PENDING'";
        return _query;
      }
      case 28: {
        // Reclaims every lease in the dept whose expiry is at or before the bound time;
        // next_attempt_at_millis is left as it was.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', lease_token = NULL, lease_until_millis = 0, updated_at_millis = ? WHERE dept_id = ? AND state = 'IN_FLIGHT' AND lease_until_millis <= ?";
        return _query;
      }
      default: {
        // Hands a task back from the lease holding the given token with next_attempt_at_millis 0,
        // making it due at once for statement 24.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', lease_token = NULL, lease_until_millis = 0, next_attempt_at_millis = 0, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND state = 'IN_FLIGHT' AND lease_token = ?";
        return _query;
      }
    }
  }
}
