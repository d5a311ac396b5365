/*
 * Drives a built-in printer. connect() switches power on, probes the device and opens /dev/printer
 * through the native serial-port call. It stores the descriptor in the builder's printer field,
 * then sends ESC @ through sendCmd. turnOn switches power either by writing "1" or "0" to
 * /dev/printer_io or through a pin number read from a system property, then waits 120 ms. sendCmd
 * writes payloads through the builder under a lock, in 1024-byte blocks when large, and adds to
 * mTotalCount, which connect resets.
 */
package com.fenravel.smartpos.sdk.printer;

import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.system.ErrnoException;

import com.selvero.xyxpos.core.print.execute.PrinterWriteDeadline;

import com.selvero.xyxpos.core.print.builtin.Logger;
import com.google.zxing.WriterException;
import com.fenravel.smartpos.sdk.DeviceNative;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;


public final class PrinterManager {
    /**
     * Every write goes through this builder's write method, and connect puts the opened descriptor
     * in its printer field.
     */
    public final Logger.Builder mPrinter;
    /**
     * Bytes sent since the last connect; it grows by the full payload length after each successful
     * sendCmd.
     */
    public int mTotalCount;

    public PrinterManager(Logger.Builder mPrinter) {
        this.mPrinter = mPrinter;
    }

    public final void connect() throws ErrnoException, WriterException, IOException {
        this.mTotalCount = 0;
        // Power must be on before the probe and the open below.
        PrinterManager.turnOn(true);
        Logger.Builder logger = this.mPrinter;

        // The builder's tag must hold a PrinterWriteDeadline, or this cast throws
        // ClassCastException.
        PrinterWriteDeadline chelper = (PrinterWriteDeadline) logger.tag;
        chelper.remainingMillis();
        // A negative probe result aborts before any device is opened.
        if (DeviceNative.nativePrinterProbe() < 0) {
            throw new IllegalStateException("built-in printer probe failed");
        }
        FileDescriptor fileDescriptor = DeviceNative.nativeSerialPortOpen("/dev/printer", 115200, 8, 1, 'N', 'S');
        if (fileDescriptor == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Stored before the init command, because sendCmd writes through the builder.
        logger.printer = fileDescriptor;

        chelper.remainingMillis();
        // ESC @ : initialize printer
        byte[] ESC = new byte[]{0x1B, 0x40};
        this.sendCmd(ESC);
    }

    public static void turnOn(boolean onOff) {
        try {
            // The device node is preferred; the pin path runs only when it is absent.
            File file = new File("/dev/printer_io");
            if (file.exists()) {
                String value = onOff ? "1" : "0";
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(value.getBytes());
                }
                catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // 68 is used when the property is unset.
                int n = SystemProperties.getInt("hw.io.printer", 68);
                CollectionsKt__IterablesKt.init(n);
                CollectionsKt__IterablesKt.setMode(n);
                CollectionsKt__IterablesKt.setValue(n, onOff ? 1 : 0);
                // On API 26 and above the pin is released natively; below that, through the
                // reflected deInit, skipped when it is null.
                if (Build.VERSION.SDK_INT > 25) {
                    DeviceNative.nativeGpioDeInit(n);
                } else {
                    Method deInit = CollectionsKt__IterablesKt.deInit;
                    if (deInit != null) {
                        try {
                            deInit.invoke(null, n);
                        }
                        catch (IllegalAccessException illegalAccessException) {
                            illegalAccessException.printStackTrace();
                        }
                        catch (IllegalArgumentException illegalArgumentException) {
                            illegalArgumentException.printStackTrace();
                        }
                        catch (InvocationTargetException invocationTargetException) {
                            invocationTargetException.printStackTrace();
                        }
                    }
                }
            }
            try {
                // Pause after switching power; an interrupt only ends the wait early.
                Thread.sleep(120L);
            }
            catch (InterruptedException ignored) {
            }
        } catch (Throwable throwable) {
            // propagate checked exceptions from the GPIO helpers unchanged
            throw PrinterManager.<RuntimeException>sneakyThrow(throwable);
        }
    }

    /**
     * Synchronized so the chunks of concurrent calls do not interleave.
     */
    public final synchronized void sendCmd(byte[] data) throws ErrnoException, WriterException, IOException {
        byte[] tail;
        int blocks;
        // A null payload writes nothing and leaves mTotalCount unchanged.
        if (data == null) {
            throw new WriterException();
        }
        if (this.mTotalCount < 1) {
            SystemClock.uptimeMillis();
        }
        // Example: 2500 bytes gives blocks 2 and a 452-byte tail, written as 1024, 1024, 452;
        // exactly 1024 gives one block and an empty tail write.
        if (data.length > 1023) {
            // write in 1024-byte blocks followed by the remainder
            blocks = data.length >> 10;
            int offset = data.length - (blocks << 10);
            byte[] chunk = new byte[1024];
            tail = new byte[offset];
            // offset is reused as the read position once the tail is sized.
            offset = 0;
            while (blocks > 0) {
                System.arraycopy(data, offset, chunk, 0, 1024);
                this.mPrinter.write(chunk,1024);
                offset += 1024;
                --blocks;
            }
            System.arraycopy(data, offset, tail, 0, tail.length);
            this.mPrinter.write(tail,tail.length);
        } else {
            tail = data;
            this.mPrinter.write(tail,data.length);
        }
        this.mTotalCount += data.length;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so a checked throwable passes through; the return type
        // lets callers write throw.
        throw (T) thrown;
    }
}
