/*
 * Defines the events the top bar reports: a search click, a search text change that carries the
 * keyword, and a tap on one status item. Each type writes its own equals, hashCode and toString,
 * comparing only the value it carries.
 */
package com.selvero.xyxpos.core.ui.topbar

public sealed interface PosTopBarAction {

    public object SearchClick : PosTopBarAction {

        /**
         * SearchClick is an object, so an equal instance is always that same one; the type check
         * and the fixed hashCode keep equals and hashCode consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchClick) return false

            return true
        }

        override fun hashCode(): Int {
            return -943235733
        }

        override fun toString(): String {
            return "SearchClick"
        }
    }

    public class SearchTextChange(
        public val keyword: String,
    ) : PosTopBarAction {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchTextChange) return false

            if (keyword != other.keyword) return false

            return true
        }

        override fun hashCode(): Int {
            return keyword.hashCode()
        }

        override fun toString(): String {
            return "SearchTextChange(keyword=$keyword)"
        }
    }

    public class StatusClick(
        public val item: PosTopBarStatusUiState,
    ) : PosTopBarAction {

        /**
         * Equality is delegated to PosTopBarStatusUiState's own equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StatusClick) return false

            if (item != other.item) return false

            return true
        }

        override fun hashCode(): Int {
            return item.hashCode()
        }

        override fun toString(): String {
            return "StatusClick(item=$item)"
        }
    }
}
