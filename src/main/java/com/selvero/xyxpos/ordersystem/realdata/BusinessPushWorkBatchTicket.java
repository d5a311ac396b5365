/*
 * Mutable holder for a single admitted flag, which is false until a caller sets it.
 */
package com.selvero.xyxpos.ordersystem.realdata;

public final class BusinessPushWorkBatchTicket {
    public boolean admitted;
}
