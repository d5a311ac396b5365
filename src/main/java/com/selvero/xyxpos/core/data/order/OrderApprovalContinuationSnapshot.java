/*
 * Holds an action type string, an OrderType and the lists of goods items and package items. The
 * constructor stores the lists by reference, so later changes through the caller's lists show up
 * here and change the results of equals and hashCode.
 */
package com.selvero.xyxpos.core.data.order;

import java.util.ArrayList;

public final class OrderApprovalContinuationSnapshot {
    public final String actionType;
    public final OrderType orderType;
    /**
     * List equality compares elements in order through their own equals.
     */
    public final ArrayList<OrderGoodsItemEntity> items;
    public final ArrayList<OrderPackageItemEntity> packageItems;

    public OrderApprovalContinuationSnapshot(String actionType, OrderType orderType, ArrayList<OrderGoodsItemEntity> items, ArrayList<OrderPackageItemEntity> packageItems) {
        this.actionType = actionType;
        this.orderType = orderType;
        this.items = items;
        this.packageItems = packageItems;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof OrderApprovalContinuationSnapshot)) {
            return false;
        } else {
            OrderApprovalContinuationSnapshot that = (OrderApprovalContinuationSnapshot)other;
            // actionType is dereferenced, so equals needs it to be non-null. orderType is compared
            // by identity and may be null.
            if (!this.actionType.equals(that.actionType)) {
                return false;
            } else if (this.orderType != that.orderType) {
                return false;
            } else if (!this.items.equals(that.items)) {
                return false;
            } else {
                return this.packageItems.equals(that.packageItems);
            }
        }
    }

    public int hashCode() {
        int actionTypeHash = this.actionType.hashCode();
        OrderType type = this.orderType;
        int orderTypeHash;
        // A null orderType hashes to 0, which agrees with equals treating two null orderType
        // values as equal.
        if (type == null) {
            orderTypeHash = 0;
        } else {
            orderTypeHash = type.hashCode();
        }

        // Under the List contract an empty list hashes to 1, so with both lists empty the result
        // is ((a*31+o)*31+1)*31+1, where a and o are the actionType and orderType hashes.
        return ((actionTypeHash * 31 + orderTypeHash) * 31 + this.items.hashCode()) * 31 + this.packageItems.hashCode();
    }

    public String toString() {
        return "OrderApprovalContinuationSnapshot(actionType=" + this.actionType + ", orderType=" + this.orderType + ", items=" + this.items + ", packageItems=" + this.packageItems + ')';
    }
}
