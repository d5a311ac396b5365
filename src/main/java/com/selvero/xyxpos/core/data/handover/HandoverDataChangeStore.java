/*
 * Exposes a single ledger that is created once when the class initializes and shared by every
 * user.
 */
package com.selvero.xyxpos.core.data.handover;

/**
 * 交班数据变更账本。
 */
public abstract class HandoverDataChangeStore {

    public static final HandoverDataChangeLedger ledger = new HandoverDataChangeLedger();
}
