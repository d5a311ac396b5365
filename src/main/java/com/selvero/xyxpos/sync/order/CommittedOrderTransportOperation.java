/*
 * Two operations on a committed order's transport: acknowledge, or compensate locally.
 */
package com.selvero.xyxpos.sync.order;

public enum CommittedOrderTransportOperation {
    ACKNOWLEDGE,
    COMPENSATE_LOCAL;

    private CommittedOrderTransportOperation() {
    }
}
