@file:JvmName("CoreDmsEntrySupport")

package com.selvero.xyxpos.core.dms

import com.selvero.xyxpos.core.data.device.BackendDeviceType

/**
 * The device-management entry shows once the device type is resolved, for every device type.
 */
fun supportsDmsEntry(deviceType: BackendDeviceType?, deviceTypeResolved: Boolean): Boolean =
    deviceTypeResolved && deviceType != null
