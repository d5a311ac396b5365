/*
 * Three reasons a master identity can be refused by the leader fence.
 */
package com.selvero.xyxpos.sync.core;

public enum SyncLeaderFenceRejection {
    MASTER_UNAVAILABLE,
    TOKEN_MISMATCH,
    SOURCE_NOT_LEADER_EDGE
}
