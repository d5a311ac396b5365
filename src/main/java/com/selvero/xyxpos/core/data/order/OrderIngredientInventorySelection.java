/*
 * Immutable pair of an ingredient id and a count, compared and hashed on both fields.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderIngredientInventorySelection {
    public final int count;
    public final long ingredientId;

    /**
     * Takes count first and ingredientId second, the reverse of toString; with two integer
     * literals, such as new OrderIngredientInventorySelection(5, 7), a swapped call still
     * compiles.
     */
    public OrderIngredientInventorySelection(int count, long ingredientId) {
        this.ingredientId = ingredientId;
        this.count = count;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderIngredientInventorySelection)) {
            return false;
        }
        OrderIngredientInventorySelection orderIngredientInventorySelection = (OrderIngredientInventorySelection) obj;
        if (this.ingredientId != orderIngredientInventorySelection.ingredientId) {
            return false;
        }
        return this.count == orderIngredientInventorySelection.count;
    }

    public int hashCode() {
        // Example: ingredientId 10 and count 2 give Long.hashCode(10) = 10, so 10*31+2 = 312.
        return (Long.hashCode(this.ingredientId) * 31) + Integer.hashCode(this.count);
    }

    public String toString() {
        return "OrderIngredientInventorySelection(ingredientId=" + this.ingredientId + ", count=" + this.count + ")";
    }
}
