// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: only the members the app calls.
package com.printer.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.printer.sdk.StreamPrinterPort;

import java.io.IOException;
import java.util.UUID;

/** A Bluetooth SPP printer link. */
public class BluetoothPort extends StreamPrinterPort {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothPort(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.mHandler = handler;
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized boolean open() {
        close();
        try {
            BluetoothSocket created = device.createRfcommSocketToServiceRecord(SPP_UUID);
            created.connect();
            socket = created;
            mOutputStream = created.getOutputStream();
            notifyState(101);
            return true;
        } catch (IOException | SecurityException e) {
            notifyState(102);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        mOutputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closing a broken socket only ends the link.
            }
            socket = null;
        }
    }
}
