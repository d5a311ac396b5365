/*
 * Immutable value for one page of business-time history: the untyped list of details plus whether
 * further pages remain; equals, hashCode and toString all use both fields.
 */
package com.selvero.xyxpos.core.data.businesstime;

import java.util.ArrayList;

public final class ShopBusinessTimeHistoryPage {
    public final ArrayList details;
    public final boolean hasMore;

    public ShopBusinessTimeHistoryPage(ArrayList details, boolean hasMore) {
        this.details = details;
        this.hasMore = hasMore;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ShopBusinessTimeHistoryPage) {
                ShopBusinessTimeHistoryPage page = (ShopBusinessTimeHistoryPage) other;
                // List equality compares elements in order, so the same details in a different
                // order make the pages unequal.
                if (details.equals(page.details) && hasMore == page.hasMore) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields as details * 31 + hasMore, so pages that are equal under equals hash
        // alike.
        int result = details.hashCode() * 31;
        return Boolean.hashCode(hasMore) + result;
    }

    @Override
    public final String toString() {
        return "ShopBusinessTimeHistoryPage(details=" + details + ", hasMore=" + hasMore + ")";
    }
}
