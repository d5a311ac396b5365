/*
 * Outcomes of reserving an inbox event; reserveInboxWithLease can answer each of the four.
 */
package com.selvero.xyxpos.core.data.sync;

public enum SyncInboxReservation { ACQUIRED, ALREADY_PROCESSED, ALREADY_REJECTED, BUSY }
