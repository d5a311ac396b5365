/*
 * Immutable holder of three option flags for an order cancellation: returnInventory,
 * printGuestTicket and printKitchenTicket. It has the same fields and constructor order as
 * OrderRefundInput, but the instanceof check in equals means instances of the two types never
 * compare equal.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderCancellationInput {
    public final boolean printGuestTicket;
    public final boolean printKitchenTicket;
    public final boolean returnInventory;

    /**
     * Three adjacent booleans compile in any order, so callers must keep returnInventory, then
     * guest ticket, then kitchen ticket.
     */
    public OrderCancellationInput(boolean returnInventory, boolean printGuestTicket, boolean printKitchenTicket) {
        this.returnInventory = returnInventory;
        this.printGuestTicket = printGuestTicket;
        this.printKitchenTicket = printKitchenTicket;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderCancellationInput)) {
            return false;
        }
        OrderCancellationInput orderCancellationInput = (OrderCancellationInput) obj;
        if (this.returnInventory != orderCancellationInput.returnInventory) {
            return false;
        }
        if (this.printGuestTicket != orderCancellationInput.printGuestTicket) {
            return false;
        }
        return this.printKitchenTicket == orderCancellationInput.printKitchenTicket;
    }

    public int hashCode() {
        // Example: all three true gives Boolean.hashCode(true) = 1231 for each field, so
        // (1231*31+1231)*31+1231 = 1222383.
        return (((Boolean.hashCode(this.returnInventory) * 31) + Boolean.hashCode(this.printGuestTicket)) * 31) + Boolean.hashCode(this.printKitchenTicket);
    }

    public String toString() {
        return "OrderCancellationInput(returnInventory=" + this.returnInventory + ", printGuestTicket=" + this.printGuestTicket + ", printKitchenTicket=" + this.printKitchenTicket + ")";
    }
}
