package com.selvero.xyxpos.ordersystem.device;

import com.selvero.xyxpos.core.base.BasePosActivity;

/**
 * 设备用途分配页面。
 */
public abstract class DeviceAssignmentActivity extends BasePosActivity {
}
