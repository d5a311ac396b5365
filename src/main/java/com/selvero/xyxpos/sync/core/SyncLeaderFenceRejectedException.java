/*
 * Illegal-state exception that carries a leader-fence rejection reason and appends that reason's
 * enum name to its message.
 */
package com.selvero.xyxpos.sync.core;

public final class SyncLeaderFenceRejectedException extends IllegalStateException {
    public final SyncLeaderFenceRejection rejection;

    public SyncLeaderFenceRejectedException(SyncLeaderFenceRejection rejection) {
        super("master identity rejected: ".concat(rejection.name()));
        this.rejection = rejection;
    }
}
