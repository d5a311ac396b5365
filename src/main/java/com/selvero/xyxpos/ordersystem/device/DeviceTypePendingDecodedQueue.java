/*
 * Holds the four results of one decode pass in final fields: rows, the batch, corrupt bodies and
 * removed rows. Two instances are equal only when all four are equal, with the lists compared
 * element by element in order. hashCode folds the same four values in the same order.
 */
package com.selvero.xyxpos.ordersystem.device;

import java.util.List;

/** 一次读取的待发队列解码结果。 */
public final class DeviceTypePendingDecodedQueue {
    public final List<Object> rows;
    public final DeviceTypePendingBatch batch;
    public final List<Object> corruptBodies;
    public final List<Object> removedRows;

    public DeviceTypePendingDecodedQueue(List<Object> rows, DeviceTypePendingBatch batch, List<Object> corruptBodies, List<Object> removedRows) {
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

    /**
     * Each step multiplies by 31 before adding the next hash. With three empty lists (hash 1 each)
     * and a batch hash of 0, the steps give 31, 961 and 29822, then 29823.
     */
    @Override
    public final int hashCode() {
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
