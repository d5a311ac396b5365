package com.selvero.xyxpos.core.data.sync;

/**
 * The sync outbox and inbox ledger queries that callers reach through
 * {@code CoreRoomDatabase.syncLedgerDao()}; SyncLedgerDao_Impl implements them.
 */
public interface SyncLedgerDao {
  int updateOutboxTargets(long shopId, long updatedAt, String eventId, String targetSnsJson);

  int updateOutboxDeliveryState(String eventId, long shopId, String acknowledgedSnsJson,
      boolean peerAcknowledged, String state, long nextRetryAt, String lastError, long updatedAt);

  int quarantineOutbox(long shopId, long updatedAt, String eventId, String error);

  int updateOutboxAfterMemberRemoved(long shopId, long updatedAt, String eventId,
      String targetSnsJson, String acknowledgedSnsJson, String state);

  int recoverInboxRouteRejection(long shopId, String eventId, String sourceSn, String reason);

  SyncOutboxEntity getOutbox(String eventId);

  SyncInboxEntity getInbox(long shopId, String eventId);
}
