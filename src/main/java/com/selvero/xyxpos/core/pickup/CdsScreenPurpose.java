/*
 * Lists the two purposes a call screen can be set up for.
 */
package com.selvero.xyxpos.core.pickup;

public enum CdsScreenPurpose {
    /**
     * 取餐叫号屏
     */
    PICKUP,
    /**
     * 正餐叫号屏
     */
    DINING_QUEUE,
}
