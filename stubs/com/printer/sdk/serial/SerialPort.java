// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: only the members the app calls.
package com.printer.sdk.serial;

import android.os.Handler;

import com.printer.sdk.StreamPrinterPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A serial printer link; the device node is written as a file (the line speed is set by the system). */
public class SerialPort extends StreamPrinterPort {
    private final File device;
    public final int baudRate;

    public SerialPort(File device, int baudRate, Handler handler) throws SecurityException, IOException {
        this.device = device;
        this.baudRate = baudRate;
        this.mHandler = handler;
        if (!device.exists()) {
            throw new IOException("serial device not found: " + device);
        }
    }

    @Override
    public synchronized boolean open() {
        close();
        try {
            mOutputStream = new FileOutputStream(device);
            notifyState(101);
            return true;
        } catch (IOException | SecurityException e) {
            notifyState(102);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException ignored) {
                // Closing only ends the link.
            }
            mOutputStream = null;
        }
    }
}
