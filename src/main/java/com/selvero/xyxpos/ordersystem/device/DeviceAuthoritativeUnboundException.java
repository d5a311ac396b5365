/*
 * Unchecked IllegalStateException subtype that carries only a message, so callers can catch it by
 * type to handle this case separately.
 */
package com.selvero.xyxpos.ordersystem.device;

/**
 * 已确认当前设备已解绑时使用的异常。
 */
public final class DeviceAuthoritativeUnboundException extends IllegalStateException {
    public DeviceAuthoritativeUnboundException(String message) {
        super(message);
    }
}
