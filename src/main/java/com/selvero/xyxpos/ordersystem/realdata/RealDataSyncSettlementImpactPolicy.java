/*
 * Holds the fixed set of three sync tasks, covering shop setting, shop configuration and payment
 * setting, under the name settlementTasks. Membership is by enum constant.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class RealDataSyncSettlementImpactPolicy {
    public static final Set settlementTasks = ArraysKt.toSet(new RealDataSyncTask[]{
        RealDataSyncTask.SHOP_SETTING,
        RealDataSyncTask.SHOP_CONFIGURATION,
        RealDataSyncTask.PAYMENT_SETTING
    });
}
