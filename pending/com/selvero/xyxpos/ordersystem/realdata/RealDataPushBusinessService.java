/*
 * Abstract job-intent service base that holds one static MultipartBody$Builder, built once at
 * class load with 17.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import com.selvero.xyxpos.core.background.CoreJobIntentService;

import okhttp3.MultipartBody$Builder;

public abstract class RealDataPushBusinessService extends CoreJobIntentService {
    public static final MultipartBody$Builder workBatch = new MultipartBody$Builder(17);
}
