/*
 * Implements a Room DAO over two SQLite tables: sync_outbox_event, which tracks delivery of each
 * outgoing event to its target list and to the backend, and sync_inbox_event, which keeps a row
 * per incoming event so a redelivery can be recognised. Outbox rows move between states such as
 * REPLICATED, BACKEND_REPORTED, COMPLETED and NEEDS_REVIEW through UPDATEs that return the rows
 * changed, so a caller can tell a missing row or a guarded-out state from success. Inbox rows are
 * claimed by reserveInboxWithLease, which stamps received_at as a lease token. The
 * markInbox...WithLease methods finish a row only while that token still matches, and a FAILED row
 * or a RECEIVED row older than five minutes can be claimed again. Most writes open a transaction
 * of their own; reserveInboxWithLease runs inside the caller's, and trimInboxHistory removes
 * finished inbox rows after seven days.
 */
package com.selvero.xyxpos.core.data.sync;

import android.database.Cursor;

import java.io.IOException;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;

public final class SyncLedgerDao_Impl implements SyncLedgerDao {
  /** A RECEIVED inbox row older than this is an abandoned lease that another worker may take. */
  private static final long INBOX_LEASE_TIMEOUT_MILLIS = 300_000L;

  /** Finished inbox rows are kept this long so a redelivery is still recognised. */
  private static final long INBOX_HISTORY_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;

  /**
   * The database every method works through; each method calls assertNotSuspendingTransaction on
   * it, directly or through quarantineOutbox, before touching a statement.
   */
  public final CoreRoomDatabase_Impl __db;

  /**
   * Outbox inserter; its INSERT OR IGNORE leaves an existing row untouched, and enqueueOutbox
   * passes on the -1 that insertAndReturnId then returns.
   */
  public final EntityInsertionAdapter<SyncOutboxEntity> __insertionAdapterOfSyncOutboxEntity;

  /**
   * Inbox inserter, used only by reserveInboxWithLease, where a -1 from the ignored insert means a
   * row already blocks the new one.
   */
  public final EntityInsertionAdapter<SyncInboxEntity> __insertionAdapterOfSyncInboxEntity;

  /**
   * Each SharedSQLiteStatement below holds one SQL text, compiles it on acquire and hands the same
   * compiled statement back while it is not in use, so every acquire here is paired with a release
   * in a finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateOutboxTargets;

  /**
   * Rewrites payload_json and updated_at of one event within one shop.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateOutboxPayload;

  /**
   * Overwrites acknowledgements, state, retry time and error of one event in a single statement.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateOutboxDeliveryState;

  /**
   * Acquired only by markBackendAcknowledgedAtomically, inside the same transaction as its read of
   * the row.
   */
  public final SharedSQLiteStatement __preparedStmtOfMarkBackendAcknowledged;

  /**
   * Counts a failed dispatch and records its error, skipping finished and quarantined rows.
   */
  public final SharedSQLiteStatement __preparedStmtOfMarkDispatchFailed;

  /**
   * Counts a retry without touching last_error, with the same state guard as the dispatch-failure
   * statement.
   */
  public final SharedSQLiteStatement __preparedStmtOfScheduleOutboxRetry;

  /**
   * Moves one event to NEEDS_REVIEW; used by quarantineOutbox and, through it, by
   * markOutgoingNeedsReviewAtomically.
   */
  public final SharedSQLiteStatement __preparedStmtOfQuarantineOutbox;

  /**
   * Rewrites targets, acknowledgements and state together and clears the error.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateOutboxAfterMemberRemoved;

  /**
   * Fails every RECEIVED inbox row of a shop at once, whatever the age of its lease.
   */
  public final SharedSQLiteStatement __preparedStmtOfRecoverPreviousProcessInbox;

  /**
   * Reopens one REJECTED inbox row as FAILED when its source and error text match.
   */
  public final SharedSQLiteStatement __preparedStmtOfRecoverInboxRouteRejection;

  /**
   * Takes over a FAILED row or an expired RECEIVED lease; bound only by reserveInboxWithLease.
   */
  public final SharedSQLiteStatement __preparedStmtOfReacquireInbox;

  /**
   * The three lease-checked completions match only a RECEIVED row whose received_at equals the
   * caller's token.
   */
  public final SharedSQLiteStatement __preparedStmtOfMarkInboxProcessedWithLease;

  public final SharedSQLiteStatement __preparedStmtOfMarkInboxFailedWithLease;

  public final SharedSQLiteStatement __preparedStmtOfMarkInboxRejectedWithLease;

  /**
   * Deletes PROCESSED and REJECTED inbox rows whose processed_at lies before a bound cutoff.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteExpiredInbox;

  /**
   * Builds every adapter and shared statement up front; none of them compiles SQL until a method
   * first inserts or acquires through it.
   */
  public SyncLedgerDao_Impl(@NonNull final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncOutboxEntity = new EntityInsertionAdapter<SyncOutboxEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The seventeen placeholders follow the column list, and bind() below must fill them in
        // exactly that order.
        return "INSERT OR IGNORE INTO `sync_outbox_event` (`event_id`,`shop_id`,`source_sn`,`event_type`,`aggregate_id`,`payload_json`,`target_sns_json`,`acknowledged_sns_json`,`peer_acknowledged`,`backend_required`,`backend_acknowledged`,`state`,`retry_count`,`next_retry_at`,`last_error`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncOutboxEntity entity) {
        // Nullable String fields go in as SQL NULL, while primitive fields such as shopId are
        // bound directly.
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        statement.bindLong(2, entity.getShopId());
        if (entity.getSourceSn() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSourceSn());
        }
        if (entity.getEventType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEventType());
        }
        if (entity.getAggregateId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAggregateId());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayloadJson());
        }
        if (entity.getTargetSnsJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTargetSnsJson());
        }
        if (entity.getAcknowledgedSnsJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAcknowledgedSnsJson());
        }
        // Booleans are stored as 1 or 0; getOutbox reads any nonzero value back as true.
        final int _tmp = entity.getPeerAcknowledged() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1 = entity.getBackendRequired() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2 = entity.getBackendAcknowledged() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        if (entity.getState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getState());
        }
        statement.bindLong(13, entity.getRetryCount());
        // nextRetryAt is stored as given; quarantineOutbox later writes Long.MAX_VALUE here so the
        // row is never due.
        statement.bindLong(14, entity.getNextRetryAt());
        if (entity.getLastError() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastError());
        }
        statement.bindLong(16, entity.getCreatedAt());
        statement.bindLong(17, entity.getUpdatedAt());
      }
    };
    this.__insertionAdapterOfSyncInboxEntity = new EntityInsertionAdapter<SyncInboxEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight placeholders in column order; reserveInboxWithLease builds its entity with
        // processed_at and last_error both null.
        return "INSERT OR IGNORE INTO `sync_inbox_event` (`event_id`,`shop_id`,`source_sn`,`event_type`,`state`,`received_at`,`processed_at`,`last_error`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncInboxEntity entity) {
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        statement.bindLong(2, entity.getShopId());
        if (entity.getSourceSn() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSourceSn());
        }
        if (entity.getEventType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEventType());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getState());
        }
        statement.bindLong(6, entity.getReceivedAt());
        // processedAt is a boxed Long so a missing value is stored as NULL, which keeps the row
        // out of the processed_at < cutoff delete.
        if (entity.getProcessedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getProcessedAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastError());
        }
      }
    };
    this.__preparedStmtOfUpdateOutboxTargets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Leaves acknowledged_sns_json, peer_acknowledged and state as they are; the
        // member-removed statement is the one that rewrites them together with the targets.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET target_sns_json = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutboxPayload = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET payload_json = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutboxDeliveryState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no state guard, so a COMPLETED or NEEDS_REVIEW row is overwritten like any other,
        // and the bound last_error replaces, or with NULL clears, the stored one.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET acknowledged_sns_json = ?,\n"
                + "            peer_acknowledged = ?,\n"
                + "            state = ?,\n"
                + "            next_retry_at = ?,\n"
                + "            updated_at = ?,\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkBackendAcknowledged = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The backend_acknowledged = 0 guard makes a repeat call change 0 rows. A row already in
        // NEEDS_REVIEW keeps that state. last_error is kept when the row is already NEEDS_REVIEW
        // or the requested state, bound at both positions 1 and 3, is NEEDS_REVIEW. Any other
        // requested state clears it.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET backend_acknowledged = 1,\n"
                + "            state = CASE WHEN state = 'NEEDS_REVIEW' THEN state ELSE ? END,\n"
                + "            updated_at = ?,\n"
                + "            last_error = CASE WHEN state = 'NEEDS_REVIEW' OR ? = 'NEEDS_REVIEW' THEN last_error ELSE NULL END\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND backend_acknowledged = 0\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDispatchFailed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The NOT IN guard leaves COMPLETED and NEEDS_REVIEW rows untouched, and a row whose state
        // is NULL also fails it because NULL NOT IN (...) is not true; retry_count grows by one
        // per matching call.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET retry_count = retry_count + 1,\n"
                + "            next_retry_at = ?,\n"
                + "            last_error = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND state NOT IN ('NEEDS_REVIEW', 'COMPLETED')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfScheduleOutboxRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same guard as the dispatch-failure update, but last_error keeps its earlier value.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET retry_count = retry_count + 1,\n"
                + "            next_retry_at = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND state NOT IN ('NEEDS_REVIEW', 'COMPLETED')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfQuarantineOutbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no state guard, so a COMPLETED row is moved to NEEDS_REVIEW as well; the count is 0
        // only when no row has this event_id and shop_id.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET state = 'NEEDS_REVIEW',\n"
                + "            next_retry_at = ?,\n"
                + "            last_error = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutboxAfterMemberRemoved = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Targets, acknowledgements and state change together, and last_error is always cleared.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET target_sns_json = ?,\n"
                + "            acknowledged_sns_json = ?,\n"
                + "            peer_acknowledged = ?,\n"
                + "            state = ?,\n"
                + "            updated_at = ?,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverPreviousProcessInbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches every RECEIVED row of the shop, including a lease a worker may still hold; such
        // a holder then finds the state no longer RECEIVED, and its lease-checked update changes
        // nothing.
        final String _query = "\n"
                + "            UPDATE sync_inbox_event\n"
                + "            SET state = 'FAILED', last_error = 'previous sync process ended before import completed'\n"
                + "            WHERE shop_id = ? AND state = 'RECEIVED'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverInboxRouteRejection = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only a REJECTED row whose source_sn and last_error both equal the bound values is
        // reopened; clearing processed_at keeps it out of the history delete, and FAILED lets
        // reserveInboxWithLease take it again.
        final String _query = "UPDATE sync_inbox_event SET state = 'FAILED', processed_at = NULL WHERE event_id = ? AND shop_id = ? AND source_sn = ? AND state = 'REJECTED' AND last_error = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReacquireInbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // received_at becomes the new lease token, and the strict < against the bound cutoff means
        // a lease exactly INBOX_LEASE_TIMEOUT_MILLIS old still counts as live.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'RECEIVED',\n"
                + "            received_at = ?,\n"
                + "            processed_at = NULL,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND (state = 'FAILED' OR (state = 'RECEIVED' AND received_at < ?))\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInboxProcessedWithLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The received_at = ? term is the lease check: after another worker reacquires the row,
        // received_at holds that worker's newer stamp and this update matches nothing.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'PROCESSED',\n"
                + "            processed_at = ?,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInboxFailedWithLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Leaves processed_at NULL, so the history delete skips the row and reserveInboxWithLease
        // can reacquire it at once through the FAILED branch.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'FAILED',\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInboxRejectedWithLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Unlike the failed variant this writes processed_at, which makes the rejection final for
        // reserveInboxWithLease and lets the row be trimmed later.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'REJECTED',\n"
                + "            processed_at = ?,\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExpiredInbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // FAILED and RECEIVED rows are never removed here, and a NULL processed_at never compares
        // below the cutoff.
        final String _query = "DELETE FROM sync_inbox_event WHERE state IN ('PROCESSED', 'REJECTED') AND processed_at < ?";
        return _query;
      }
    };
  }

  /**
   * Argument order differs from placeholder order: targetSnsJson, updatedAt, eventId and shopId
   * fill positions 1 to 4. Returns rows changed, 0 when the event is not in this shop.
   */
  public int updateOutboxTargets(final long shopId, final long updatedAt, final String eventId,
      final String targetSnsJson) {
    // Rejects a call made from inside a suspending transaction, where this blocking update would
    // not join that transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxTargets.acquire();
    int _argIndex = 1;
    if (targetSnsJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, targetSnsJson);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 3;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    // The update runs in its own transaction; inside a caller's transaction it nests and commits
    // only with the outer one.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxTargets.release(_stmt);
    }
  }

  /**
   * Returns rows changed; with no state guard in the SQL, 0 means only that this shop has no row
   * with this event_id.
   */
  public int updateOutboxDeliveryState(final String eventId, final long shopId,
      final String acknowledgedSnsJson, final boolean peerAcknowledged, final String state,
      final long nextRetryAt, final String lastError, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxDeliveryState.acquire();
    int _argIndex = 1;
    // acknowledgedSnsJson goes through bindString with no null branch, unlike state and lastError,
    // so callers pass a non-null string.
    _stmt.bindString(_argIndex, acknowledgedSnsJson);
    _argIndex = 2;
    final int _tmp = peerAcknowledged ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, nextRetryAt);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 6;
    // A null lastError is bound as NULL and clears any error stored earlier.
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 7;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 8;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxDeliveryState.release(_stmt);
    }
  }

  /**
   * Argument order is shopId, updatedAt, eventId, error, while the SQL binds the error before
   * updatedAt.
   */
  public int quarantineOutbox(final long shopId, final long updatedAt, final String eventId,
      final String error) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfQuarantineOutbox.acquire();
    int _argIndex = 1;
    // quarantined events are never due for an automatic retry
    _stmt.bindLong(_argIndex, Long.MAX_VALUE);
    _argIndex = 2;
    // error is bound with bindString and no null branch, so a caller always supplies a reason.
    _stmt.bindString(_argIndex, error);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 4;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfQuarantineOutbox.release(_stmt);
    }
  }

  /**
   * Returns rows changed; targetSnsJson, acknowledgedSnsJson and state are bound with no null
   * branch, so all three must be non-null.
   */
  public int updateOutboxAfterMemberRemoved(final long shopId, final long updatedAt,
      final String eventId, final String targetSnsJson, final String acknowledgedSnsJson,
      final String state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxAfterMemberRemoved.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, targetSnsJson);
    _argIndex = 2;
    _stmt.bindString(_argIndex, acknowledgedSnsJson);
    _argIndex = 3;
    // peer_acknowledged is always set
    _stmt.bindLong(_argIndex, 1);
    _argIndex = 4;
    _stmt.bindString(_argIndex, state);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 6;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 7;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxAfterMemberRemoved.release(_stmt);
    }
  }

  /**
   * Returns the rows reopened; a null sourceSn or reason reopens nothing, since a comparison with
   * NULL is never true in SQL.
   */
  public int recoverInboxRouteRejection(final long shopId, final String eventId,
      final String sourceSn, final String reason) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverInboxRouteRejection.acquire();
    int _argIndex = 1;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 3;
    if (sourceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sourceSn);
    }
    _argIndex = 4;
    if (reason == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, reason);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecoverInboxRouteRejection.release(_stmt);
    }
  }

  /**
   * The retry falls due at once: now is both next_retry_at and updated_at.
   */
  public int markDispatchFailed(final String eventId, final long shopId, final long now,
      final String error) {
    // A result of 0 means the row is missing, COMPLETED or NEEDS_REVIEW, and its retry_count is
    // then left unchanged.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDispatchFailed.acquire();
    int _argIndex;
    _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    // A null error is stored as NULL and replaces the previous error.
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDispatchFailed.release(_stmt);
    }
  }

  /**
   * The retry falls due at once: now is both next_retry_at and updated_at.
   */
  public int scheduleOutboxRetry(final String eventId, final long shopId, final long now) {
    // Same result rules as markDispatchFailed, except that last_error keeps its value.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfScheduleOutboxRetry.acquire();
    int _argIndex;
    _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfScheduleOutboxRetry.release(_stmt);
    }
  }

  /**
   * The lease token is the received_at that reacquiring the row stamped; updatedAt becomes
   * processed_at. Returns false when the lease is no longer held and no row changed.
   */
  public boolean markInboxProcessedWithLease(final String eventId, final long shopId, final long leaseToken,
      final long updatedAt) {
    // Example: a lease taken at 1_000 is reacquired by another worker at 301_001, whose cutoff
    // 1_001 exceeds 1_000, stamping received_at = 301_001; this call with leaseToken 1_000 then
    // matches nothing and returns false.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInboxProcessedWithLease.acquire();
    int _argIndex;
    _argIndex = 1;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, leaseToken);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result > 0;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkInboxProcessedWithLease.release(_stmt);
    }
  }

  /**
   * The failed row keeps a NULL processed_at, so updatedAt is not written.
   */
  public boolean markInboxFailedWithLease(final String eventId, final long shopId, final long leaseToken,
      final String error, final long updatedAt) {
    // Returns false once the lease is lost, as markInboxProcessedWithLease does; on success the
    // FAILED row stays open to reacquisition.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInboxFailedWithLease.acquire();
    int _argIndex;
    _argIndex = 1;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, leaseToken);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result > 0;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkInboxFailedWithLease.release(_stmt);
    }
  }

  /**
   * updatedAt becomes processed_at, so the rejected row can expire.
   */
  public boolean markInboxRejectedWithLease(final String eventId, final long shopId, final long leaseToken,
      final String error, final long updatedAt) {
    // A null error is stored as NULL, and recoverInboxRouteRejection can never match such a row,
    // because it compares last_error with =.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInboxRejectedWithLease.acquire();
    int _argIndex;
    _argIndex = 1;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 2;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 3;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, leaseToken);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result > 0;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkInboxRejectedWithLease.release(_stmt);
    }
  }

  /**
   * Looks up by event_id alone, not shop_id; markBackendAcknowledgedAtomically checks the shop
   * itself after this read. Returns null when no row exists.
   */
  public SyncOutboxEntity getOutbox(final String eventId) {
    final String _sql = "SELECT * FROM sync_outbox_event WHERE event_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Columns are found by name, so the order of SELECT * does not matter, and a missing column
      // throws.
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfAggregateId = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregate_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfTargetSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "target_sns_json");
      final int _cursorIndexOfAcknowledgedSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_sns_json");
      final int _cursorIndexOfPeerAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_acknowledged");
      final int _cursorIndexOfBackendRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_required");
      final int _cursorIndexOfBackendAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_acknowledged");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final SyncOutboxEntity _result;
      // Only the first row is mapped, which LIMIT 1 already guarantees.
      if (_cursor.moveToFirst()) {
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpAggregateId;
        if (_cursor.isNull(_cursorIndexOfAggregateId)) {
          _tmpAggregateId = null;
        } else {
          _tmpAggregateId = _cursor.getString(_cursorIndexOfAggregateId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpTargetSnsJson;
        if (_cursor.isNull(_cursorIndexOfTargetSnsJson)) {
          _tmpTargetSnsJson = null;
        } else {
          _tmpTargetSnsJson = _cursor.getString(_cursorIndexOfTargetSnsJson);
        }
        final String _tmpAcknowledgedSnsJson;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedSnsJson)) {
          _tmpAcknowledgedSnsJson = null;
        } else {
          _tmpAcknowledgedSnsJson = _cursor.getString(_cursorIndexOfAcknowledgedSnsJson);
        }
        // Flags come back as ints, and any nonzero value reads as true.
        final boolean _tmpPeerAcknowledged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPeerAcknowledged);
        _tmpPeerAcknowledged = _tmp != 0;
        final boolean _tmpBackendRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendRequired);
        _tmpBackendRequired = _tmp_1 != 0;
        final boolean _tmpBackendAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBackendAcknowledged);
        _tmpBackendAcknowledged = _tmp_2 != 0;
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result = new SyncOutboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpAggregateId,_tmpPayloadJson,_tmpTargetSnsJson,_tmpAcknowledgedSnsJson,_tmpPeerAcknowledged,_tmpBackendRequired,_tmpBackendAcknowledged,_tmpState,_tmpRetryCount,_tmpNextRetryAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Unlike getOutbox, filters on both event_id and shop_id; returns null when that pair has no
   * row.
   */
  public SyncInboxEntity getInbox(final long shopId, final String eventId) {
    final String _sql = "\n"
            + "        SELECT * FROM sync_inbox_event\n"
            + "        WHERE event_id = ? AND shop_id = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfProcessedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "processed_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final SyncInboxEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        // processed_at is read into a boxed Long so NULL comes back as null rather than 0.
        final Long _tmpProcessedAt;
        if (_cursor.isNull(_cursorIndexOfProcessedAt)) {
          _tmpProcessedAt = null;
        } else {
          _tmpProcessedAt = _cursor.getLong(_cursorIndexOfProcessedAt);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        _result = new SyncInboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpState,_tmpReceivedAt,_tmpProcessedAt,_tmpLastError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * A RECEIVED row is inserted for a new event and its received_at becomes the lease token. An
   * existing row answers its final state, or is taken over when FAILED or when its lease is older
   * than INBOX_LEASE_TIMEOUT_MILLIS; a live lease answers BUSY. Runs in the caller's transaction.
   */
  @Override
  public SyncInboxLeaseReservation reserveInboxWithLease(final long shopId, final String eventId,
      final String sourceSn, final String eventType) {
    // The one now value serves as received_at, as the lease token handed back and as the base of
    // the takeover cutoff, so the token always equals the stamped column.
    __db.assertNotSuspendingTransaction();
    final long now = System.currentTimeMillis();
    // OR IGNORE returns -1 when an existing row blocks the insert; any other value means this call
    // created the RECEIVED row and holds its lease.
    final long inserted = __insertionAdapterOfSyncInboxEntity.insertAndReturnId(
        new SyncInboxEntity(eventId, shopId, sourceSn, eventType, "RECEIVED", now, null, null));
    if (inserted != -1L) {
      return new SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED, now);
    }
    // A finished row answers without any change. When no row exists for this shop, the update
    // below matches nothing and the answer is BUSY.
    final SyncInboxEntity existing = getInbox(shopId, eventId);
    if (existing != null && "PROCESSED".equals(existing.getState())) {
      return new SyncInboxLeaseReservation(SyncInboxReservation.ALREADY_PROCESSED, null);
    }
    if (existing != null && "REJECTED".equals(existing.getState())) {
      return new SyncInboxLeaseReservation(SyncInboxReservation.ALREADY_REJECTED, null);
    }
    // Only a FAILED row or a RECEIVED row with an expired lease can still be taken. Example: now =
    // 1_000_000 gives cutoff 700_000, so a lease stamped 650_000 is taken over while one stamped
    // 800_000 answers BUSY.
    final SupportSQLiteStatement _stmt = __preparedStmtOfReacquireInbox.acquire();
    _stmt.bindLong(1, now);
    if (eventId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, eventId);
    }
    _stmt.bindLong(3, shopId);
    _stmt.bindLong(4, now - INBOX_LEASE_TIMEOUT_MILLIS);
    // No transaction is opened here, but the shared statement is still released in finally.
    try {
      final int changed = _stmt.executeUpdateDelete();
      return changed > 0
          ? new SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED, now)
          : new SyncInboxLeaseReservation(SyncInboxReservation.BUSY, null);
    } finally {
      __preparedStmtOfReacquireInbox.release(_stmt);
    }
  }

  /** Deletes PROCESSED and REJECTED inbox rows older than INBOX_HISTORY_RETENTION_MILLIS. */
  @Override
  public int trimInboxHistory(final long shopId) {
    // The cutoff is now minus 604_800_000 ms; matching rows are deleted and their count returned.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredInbox.acquire();
    _stmt.bindLong(1, System.currentTimeMillis() - INBOX_HISTORY_RETENTION_MILLIS);
    // The statement is released in the outer finally, after endTransaction, whether the delete
    // succeeded or threw.
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteExpiredInbox.release(_stmt);
    }
  }

  /**
   * Returns the new rowid, or -1 when OR IGNORE skipped the entity because a conflicting row
   * exists; that existing row is not changed.
   */
  @Override
  public long enqueueOutbox(final SyncOutboxEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfSyncOutboxEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sets backend_required and, when it is switched on for a COMPLETED row the backend has not
   * acknowledged, moves the row back to REPLICATED. Example: COMPLETED with backend_acknowledged 0
   * and backendRequired true gives REPLICATED; with false the state stays COMPLETED.
   */
  @Override
  public int activateRequiredDeliveries(final long shopId, final String eventId,
      final boolean backendRequired, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    // Compiled fresh on each call instead of taken from a shared holder, so it is closed in the
    // finally below.
    final SupportSQLiteStatement _stmt = __db.compileStatement("UPDATE sync_outbox_event"
        + " SET backend_required = ?,"
        + " state = CASE WHEN state = 'COMPLETED' AND ? = 1 AND backend_acknowledged = 0 THEN 'REPLICATED' ELSE state END,"
        + " updated_at = ?"
        + " WHERE event_id = ? AND shop_id = ?");
    // The flag is bound twice, once as the new column value and once for the CASE test.
    _stmt.bindLong(1, backendRequired ? 1 : 0);
    _stmt.bindLong(2, backendRequired ? 1 : 0);
    _stmt.bindLong(3, updatedAt);
    if (eventId == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, eventId);
    }
    _stmt.bindLong(5, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Closing comes after endTransaction; an IOException from close is ignored.
      try {
        _stmt.close();
      } catch (IOException ignored) {
        // nothing further to release
      }
    }
  }

  /**
   * Fails every RECEIVED row of the shop with a fixed message; only shopId is bound, so updatedAt
   * is not written. Returns rows changed.
   */
  @Override
  public int markRunningInboxFailed(final long shopId, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverPreviousProcessInbox.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecoverPreviousProcessInbox.release(_stmt);
    }
  }

  /**
   * The read and the guarded update share one transaction, so the state chosen from the read still
   * holds when the write runs.
   */
  @Override
  public boolean markBackendAcknowledgedAtomically(final String eventId, final long shopId,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final SyncOutboxEntity current = getOutbox(eventId);
      // A missing row or another shop's row reports false; the transaction is still marked
      // successful so that, nested in a caller's transaction, it does not force the whole to roll
      // back.
      if (current == null || current.getShopId() != shopId) {
        __db.setTransactionSuccessful();
        return false;
      }
      // NEEDS_REVIEW is kept, a peer-acknowledged row becomes COMPLETED and any other row
      // BACKEND_REPORTED. Example: a REPLICATED row with peer_acknowledged 1 becomes COMPLETED and
      // its last_error is cleared.
      final String state;
      if ("NEEDS_REVIEW".equals(current.getState())) {
        state = "NEEDS_REVIEW";
      } else if (current.getPeerAcknowledged()) {
        state = "COMPLETED";
      } else {
        state = "BACKEND_REPORTED";
      }
      final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackendAcknowledged.acquire();
      try {
        _stmt.bindString(1, state);
        _stmt.bindLong(2, updatedAt);
        _stmt.bindString(3, state);
        if (eventId == null) {
          _stmt.bindNull(4);
        } else {
          _stmt.bindString(4, eventId);
        }
        _stmt.bindLong(5, shopId);
        // Returns false when backend_acknowledged was already 1, so only the first acknowledgement
        // reports true.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result > 0;
      } finally {
        __preparedStmtOfMarkBackendAcknowledged.release(_stmt);
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * True when this shop has a row with this event_id; quarantineOutbox has no state guard, so a
   * row already in NEEDS_REVIEW or COMPLETED also counts.
   */
  @Override
  public boolean markOutgoingNeedsReviewAtomically(final String eventId, final long shopId,
      final String rejection, final long updatedAt) {
    return quarantineOutbox(shopId, updatedAt, eventId, rejection) > 0;
  }
}
