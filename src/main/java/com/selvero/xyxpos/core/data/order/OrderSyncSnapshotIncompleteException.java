/*
 * An IllegalArgumentException carrying only a message for an incomplete order sync snapshot.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderSyncSnapshotIncompleteException extends IllegalArgumentException {
    public OrderSyncSnapshotIncompleteException(String message) {
        super(message);
    };
}
