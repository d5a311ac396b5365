package com.selvero.xyxpos.core.print.service;

import com.selvero.xyxpos.core.background.CoreJobIntentService;

/**
 * 基于 JobIntentService 的通用打印后台服务基类。
 */
public abstract class CorePrintBackgroundService extends CoreJobIntentService {

    /**
     * Zero, so it sets no bits when combined with other flags.
     */
    public static final int initFlag = 0x0;

}
