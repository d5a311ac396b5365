package com.selvero.xyxpos.ordersystem.device;

import com.selvero.xyxpos.sync.model.SyncDeviceType;

/**
 * 应用固定的设备用途。
 */
public abstract class FixedAppDevicePurposeKt {
    /**
     * Fixed constant: this build always uses the AD_DISPLAY purpose.
     */
    public static final SyncDeviceType fixedAppDevicePurpose = SyncDeviceType.AD_DISPLAY;
}
