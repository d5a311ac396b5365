package com.selvero.xyxpos.core.data.sync;

/**
 * Declares no members; SyncLedgerDao_Impl provides the ledger queries as its own public methods.
 */
public interface SyncLedgerDao {
}
