/*
 * Abstract CoreJobIntentService subclass that adds only a static int field, set to 0.
 */
package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.background.CoreJobIntentService;

public abstract class ShopPayeeBillLogoDownloadService extends CoreJobIntentService{


    public static final int $r8$clinit;

    static {
        $r8$clinit = 0;
    }
}
