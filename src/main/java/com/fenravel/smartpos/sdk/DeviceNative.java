/*
 * Declares native static methods, grouped by name into GPIO, printer probe and serial port calls;
 * the abstract class holds no state.
 */
package com.fenravel.smartpos.sdk;

import java.io.FileDescriptor;

public abstract class DeviceNative {

    public static native void nativeGpioDeInit(int i);

    public static native int nativeGpioInit(int i);

    public static native void nativeGpioSetMode(int i, int j);

    public static native void nativeGpioSetValue(int i, int j);

    public static native int nativePrinterProbe();

    public static native void nativeSerialPortClose(FileDescriptor filedescriptor);

    public static native FileDescriptor nativeSerialPortOpen(String s, int i, int j, int k, char c, char c1);

}
