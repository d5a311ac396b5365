/*
 * IllegalStateException with no message, cause or fields; only its type carries meaning.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderAddDishBlockedException extends IllegalStateException {
}
