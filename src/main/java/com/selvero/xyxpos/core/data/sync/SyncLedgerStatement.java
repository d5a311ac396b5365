/*
 * Chooses one SQL text per classId for a Room shared statement: 0 to 14 match the outbox and inbox
 * ledger statements, 15 and 16 delete dining queue counters, and 17 to 23 plus the default
 * reassign or delete printer rows by dept_id. The number is fixed at construction, so an instance
 * always yields the same SQL when SharedSQLiteStatement compiles it. Any classId outside 0 to 23,
 * negative ones included, falls to the printer_device_config reassignment.
 */
package com.selvero.xyxpos.core.data.sync;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/** Shared statement whose SQL is selected by {@code classId}. */
public final class SyncLedgerStatement extends SharedSQLiteStatement {
  /**
   * Final and set only in the constructor, so every compile of this instance yields the same SQL.
   */
  public final int classId;
  public SyncLedgerStatement(RoomDatabase database, int classId) {
    super(database);
    this.classId = classId;
  }

  @Override
  public String createQuery() {
    // Placeholders are bound by position, so a caller must bind in the order each text lists them.
    switch (classId) {
      // Same text as the outbox targets update, with targets, updated_at, event_id and shop_id in
      // that order.
      case 0:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET target_sns_json = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
      // Clears last_error in SQL; the five values before event_id and shop_id are all bound by the
      // caller.
      case 1:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET target_sns_json = ?,\n"
                + "            acknowledged_sns_json = ?,\n"
                + "            peer_acknowledged = ?,\n"
                + "            state = ?,\n"
                + "            updated_at = ?,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
      // Fails every RECEIVED inbox row of one shop with a fixed last_error, whatever the lease
      // age.
      case 2:
        return "\n"
                + "            UPDATE sync_inbox_event\n"
                + "            SET state = 'FAILED', last_error = 'previous sync process ended before import completed'\n"
                + "            WHERE shop_id = ? AND state = 'RECEIVED'\n"
                + "        ";
      // Reopens a REJECTED row only when source_sn and last_error both match; a NULL bound for
      // either never matches.
      case 3:
        return "UPDATE sync_inbox_event SET state = 'FAILED', processed_at = NULL WHERE event_id = ? AND shop_id = ? AND source_sn = ? AND state = 'REJECTED' AND last_error = ?";
      // Takeover of a FAILED row or of a RECEIVED lease stamped before the cutoff bound last.
      case 4:
        return "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'RECEIVED',\n"
                + "            received_at = ?,\n"
                + "            processed_at = NULL,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND (state = 'FAILED' OR (state = 'RECEIVED' AND received_at < ?))\n"
                + "        ";
      // Cases 5 to 7 end with the lease check received_at = ?, so they change nothing once another
      // worker holds the row.
      case 5:
        return "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'PROCESSED',\n"
                + "            processed_at = ?,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
      case 6:
        return "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'FAILED',\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
      case 7:
        return "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'REJECTED',\n"
                + "            processed_at = ?,\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
      // Keeps FAILED and RECEIVED rows; a NULL processed_at never falls below the cutoff.
      case 8:
        return "DELETE FROM sync_inbox_event WHERE state IN ('PROCESSED', 'REJECTED') AND processed_at < ?";
      case 9:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET payload_json = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
      // No state guard, so any row of this event and shop is overwritten.
      case 10:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET acknowledged_sns_json = ?,\n"
                + "            peer_acknowledged = ?,\n"
                + "            state = ?,\n"
                + "            next_retry_at = ?,\n"
                + "            updated_at = ?,\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
      // Positions 1 and 3 both take the target state, and backend_acknowledged = 0 makes a repeat
      // change no rows.
      case 11:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET backend_acknowledged = 1,\n"
                + "            state = CASE WHEN state = 'NEEDS_REVIEW' THEN state ELSE ? END,\n"
                + "            updated_at = ?,\n"
                + "            last_error = CASE WHEN state = 'NEEDS_REVIEW' OR ? = 'NEEDS_REVIEW' THEN last_error ELSE NULL END\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND backend_acknowledged = 0\n"
                + "        ";
      // Skips COMPLETED and NEEDS_REVIEW rows, and also rows with a NULL state.
      case 12:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET retry_count = retry_count + 1,\n"
                + "            next_retry_at = ?,\n"
                + "            last_error = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND state NOT IN ('NEEDS_REVIEW', 'COMPLETED')\n"
                + "        ";
      // Like case 12 but leaves last_error as it was.
      case 13:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET retry_count = retry_count + 1,\n"
                + "            next_retry_at = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND state NOT IN ('NEEDS_REVIEW', 'COMPLETED')\n"
                + "        ";
      // No state guard; next_retry_at is whatever the caller binds, and quarantineOutbox binds
      // Long.MAX_VALUE.
      case 14:
        return "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET state = 'NEEDS_REVIEW',\n"
                + "            next_retry_at = ?,\n"
                + "            last_error = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
      // Removes every dining queue counter of one shop.
      case 15:
        return "DELETE FROM dining_queue_counter WHERE shopId = ?";
      // Keeps only counters whose queueId has a ticket in the same shop issued at or after the
      // bound time; shopId is bound at both positions 1 and 2.
      case 16:
        return "\n"
                + "        DELETE FROM dining_queue_counter WHERE shopId = ? AND queueId NOT IN (\n"
                + "            SELECT queueId FROM dining_queue_ticket WHERE shopId = ? AND issuedAt >= ?\n"
                + "        )\n"
                + "    ";
      // Cases 17 to 19 and the default move rows from the second bound dept_id to the first.
      case 17:
        return "UPDATE printer_scene_binding SET dept_id = ? WHERE dept_id = ?";
      case 18:
        return "UPDATE printer_document_rule SET dept_id = ? WHERE dept_id = ?";
      case 19:
        return "UPDATE printer_runtime_status SET dept_id = ? WHERE dept_id = ?";
      // Cases 20 to 23 each delete every row of one dept_id from their table.
      case 20:
        return "DELETE FROM printer_document_rule WHERE dept_id = ?";
      case 21:
        return "DELETE FROM printer_scene_binding WHERE dept_id = ?";
      case 22:
        return "DELETE FROM printer_device_config WHERE dept_id = ?";
      case 23:
        return "DELETE FROM printer_runtime_status WHERE dept_id = ?";
      // Catches every classId not listed above, so an out-of-range number still yields valid SQL.
      default:
        return "UPDATE printer_device_config SET dept_id = ? WHERE dept_id = ?";
    }
  }
}
