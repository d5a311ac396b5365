/*
 * Abstract job-intent service base whose only member is a static constant set to zero at class
 * load.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import com.selvero.xyxpos.core.background.CoreJobIntentService;

public abstract class RealDataPushDataService extends CoreJobIntentService {
    public static final int CLASS_INIT;

    static {
        CLASS_INIT = 0;
    }
}
