/*
 * Builds, once at class initialization, the list of device purposes offered when the device type
 * is switched. Five options are declared, and every option whose backendCode is "AD" is dropped,
 * which leaves four.
 */
package com.selvero.xyxpos.core.ui.device;

import com.selvero.xyxpos.ordersystem.advertisement.R;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.ArraysKt;

public abstract class CoreDevicePurposeOptionKt {

    /**
     * Order follows the declaration: CASHIER, KDS, SERVER and SELF_SERVICE.
     */
    public static final ArrayList coreDeviceTypeSwitchOptions;

    static {
        // asList gives a fixed-size list backed by the array; it is only iterated here, and the
        // result is stored in a separate ArrayList.
        Iterable options = ArraysKt.asList(new CoreDevicePurposeOption[]{
                new CoreDevicePurposeOption(R.string.device_purpose_pos, R.drawable.ic_core_device_purpose_pos, "CASHIER", "POS"),
                new CoreDevicePurposeOption(R.string.device_purpose_kds, R.drawable.ic_core_device_purpose_kds, "KDS", "KDS"),
                new CoreDevicePurposeOption(R.string.device_purpose_waiter, R.drawable.ic_core_device_purpose_waiter, "SERVER", "Pad"),
                new CoreDevicePurposeOption(R.string.device_purpose_kiosk, R.drawable.ic_core_device_purpose_kiosk, "SELF_SERVICE", "KIOSK"),
                new CoreDevicePurposeOption(R.string.core_common_digital_signage, R.drawable.ic_core_device_purpose_ad, "AD", "DISPLAY")});
        // The digital signage ("AD") purpose is not offered when switching the device type.
        ArrayList list = new ArrayList();
        for (Iterator it = options.iterator(); it.hasNext(); ) {
            Object next = it.next();
            // The match is exact and case-sensitive, so a code written as "ad" would be kept.
            if (!((CoreDevicePurposeOption) next).backendCode.equals("AD")) {
                list.add(next);
            }
        }
        coreDeviceTypeSwitchOptions = list;
    }
}
