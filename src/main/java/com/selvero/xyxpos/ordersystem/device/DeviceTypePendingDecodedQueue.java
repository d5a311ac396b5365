package com.selvero.xyxpos.ordersystem.device;

import java.util.List;

/** 一次读取的待发队列解码结果。 */
public final class DeviceTypePendingDecodedQueue {
    /**
     * rows and removedRows are typed Object, but the constructor only accepts List.
     */
    public final Object rows;
    public final DeviceTypePendingBatch batch;
    public final List corruptBodies;
    public final Object removedRows;

    /**
     * No null checks; a null argument makes equals, hashCode and toString misbehave or throw.
     */
    public DeviceTypePendingDecodedQueue(List rows, DeviceTypePendingBatch batch, List corruptBodies, List removedRows) {
        this.rows = rows;
        this.batch = batch;
        this.corruptBodies = corruptBodies;
        this.removedRows = removedRows;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeviceTypePendingDecodedQueue) {
                DeviceTypePendingDecodedQueue queue = (DeviceTypePendingDecodedQueue) other;
                if (rows.equals(queue.rows) && batch.equals(queue.batch) && corruptBodies.equals(queue.corruptBodies)
                        && removedRows.equals(queue.removedRows)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order: rows, batch, corruptBodies, removedRows, times 31 between
        // each. Element order inside the lists changes the result.
        int rowsHash = rows.hashCode() * 31;
        int batchHash = (batch.hashCode() + rowsHash) * 31;
        int corruptHash = (corruptBodies.hashCode() + batchHash) * 31;
        return removedRows.hashCode() + corruptHash;
    }

    @Override
    public final String toString() {
        return "DeviceTypePendingDecodedQueue(rows=" + rows + ", batch=" + batch + ", corruptBodies=" + corruptBodies
                + ", removedRows=" + removedRows + ")";
    }
}
