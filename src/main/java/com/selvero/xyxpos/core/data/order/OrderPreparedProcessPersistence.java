/*
 * Bundles a list of process-order link entities with one upload task entity, compared and hashed
 * on both.
 */
package com.selvero.xyxpos.core.data.order;

import java.util.ArrayList;

public final class OrderPreparedProcessPersistence {
    public final ArrayList<OrderProcessOrderLinkEntity> links;
    public final OrderProcessUploadTaskEntity task;

    /**
     * Both arguments are stored by reference, so later changes to the links list are visible in
     * equals and hashCode.
     */
    public OrderPreparedProcessPersistence(ArrayList<OrderProcessOrderLinkEntity> links, OrderProcessUploadTaskEntity task) {
        this.links = links;
        this.task = task;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderPreparedProcessPersistence)) {
            return false;
        }
        OrderPreparedProcessPersistence orderPreparedProcessPersistence = (OrderPreparedProcessPersistence) obj;
        // A null links or task throws NullPointerException here and in hashCode, since both are
        // dereferenced without a check.
        if (this.links.equals(orderPreparedProcessPersistence.links) && this.task.equals(orderPreparedProcessPersistence.task)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return (this.links.hashCode() * 31) + this.task.hashCode();
    }

    public String toString() {
        return "OrderPreparedProcessPersistence(links=" + this.links + ", task=" + this.task + ")";
    }
}
