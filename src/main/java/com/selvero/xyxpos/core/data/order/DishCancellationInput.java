/*
 * Immutable input for cancelling some quantity of one order item, which may be a package item. It
 * says whether stock returns and how many units are damaged. No ranges are checked: quantity and
 * damagedQuantity accept any int, including zero or negative values, and damagedQuantity is never
 * compared with quantity. All five fields take part in equals and hashCode.
 */
package com.selvero.xyxpos.core.data.order;

public final class DishCancellationInput {
    public final long itemId;
    public final boolean packageItem;
    public final int quantity;
    public final boolean returnInventory;
    public final int damagedQuantity;

    public DishCancellationInput(long itemId, boolean packageItem, int quantity, boolean returnInventory, int damagedQuantity) {
        this.itemId = itemId;
        this.packageItem = packageItem;
        this.quantity = quantity;
        this.returnInventory = returnInventory;
        this.damagedQuantity = damagedQuantity;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DishCancellationInput)) {
            return false;
        }
        DishCancellationInput that = (DishCancellationInput) other;
        if (this.itemId != that.itemId) {
            return false;
        }
        if (this.packageItem != that.packageItem) {
            return false;
        }
        if (this.quantity != that.quantity) {
            return false;
        }
        if (this.returnInventory != that.returnInventory) {
            return false;
        }
        return this.damagedQuantity == that.damagedQuantity;
    }

    @Override // java.lang.Object
    public int hashCode() {
        int result = Long.hashCode(this.itemId);
        // For example, itemId 7, packageItem false, quantity 2, returnInventory true and
        // damagedQuantity 0 give ((((7*31+1237)*31+2)*31+1231)*31+0) = 43356197.
        return (((((((result * 31) + Boolean.hashCode(this.packageItem)) * 31) + Integer.hashCode(this.quantity)) * 31) + Boolean.hashCode(this.returnInventory)) * 31) + Integer.hashCode(this.damagedQuantity);
    }

    @Override // java.lang.Object
    public String toString() {
        return "DishCancellationInput(itemId=" + this.itemId + ", packageItem=" + this.packageItem + ", quantity=" + this.quantity + ", returnInventory=" + this.returnInventory + ", damagedQuantity=" + this.damagedQuantity + ')';
    }
}
