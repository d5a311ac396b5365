/*
 * Immutable holder of three refund options: return inventory, print a guest ticket and print a
 * kitchen ticket. It mirrors OrderCancellationInput field for field, but instances of the two
 * types never compare equal.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderRefundInput {
    public final boolean printGuestTicket;
    public final boolean printKitchenTicket;
    public final boolean returnInventory;

    /**
     * The argument order is returnInventory, printGuestTicket, printKitchenTicket; three adjacent
     * booleans compile in any order, so a swap goes unnoticed.
     */
    public OrderRefundInput(boolean returnInventory, boolean printGuestTicket, boolean printKitchenTicket) {
        this.returnInventory = returnInventory;
        this.printGuestTicket = printGuestTicket;
        this.printKitchenTicket = printKitchenTicket;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderRefundInput)) {
            return false;
        }
        OrderRefundInput orderRefundInput = (OrderRefundInput) obj;
        if (this.returnInventory != orderRefundInput.returnInventory) {
            return false;
        }
        if (this.printGuestTicket != orderRefundInput.printGuestTicket) {
            return false;
        }
        return this.printKitchenTicket == orderRefundInput.printKitchenTicket;
    }

    public int hashCode() {
        // Example: only returnInventory true gives (1231*31+1237)*31+1237 = 1222575, since
        // Boolean.hashCode(false) is 1237.
        return (((Boolean.hashCode(this.returnInventory) * 31) + Boolean.hashCode(this.printGuestTicket)) * 31) + Boolean.hashCode(this.printKitchenTicket);
    }

    public String toString() {
        return "OrderRefundInput(returnInventory=" + this.returnInventory + ", printGuestTicket=" + this.printGuestTicket + ", printKitchenTicket=" + this.printKitchenTicket + ")";
    }
}
