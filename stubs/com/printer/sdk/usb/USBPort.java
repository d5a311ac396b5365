// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: only the members the app calls.
package com.printer.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.printer.sdk.BasePrinterPort;

/** A USB printer link through the first bulk OUT endpoint of the device. */
public class USBPort extends BasePrinterPort {
    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;

    public USBPort(Context context, UsbDevice device, Handler handler) {
        this.manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        this.device = device;
        this.mHandler = handler;
    }

    @Override
    public synchronized boolean open() {
        close();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection opened = manager == null ? null : manager.openDevice(device);
                    if (opened == null || !opened.claimInterface(candidate, true)) {
                        if (opened != null) {
                            opened.close();
                        }
                        notifyState(102);
                        return false;
                    }
                    connection = opened;
                    usbInterface = candidate;
                    outEndpoint = endpoint;
                    notifyState(101);
                    return true;
                }
            }
        }
        notifyState(102);
        return false;
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        outEndpoint = null;
    }

    @Override
    public synchronized int write(byte[] data) {
        if (connection == null || outEndpoint == null || data == null) {
            return -1;
        }
        return connection.bulkTransfer(outEndpoint, data, data.length, 5000);
    }
}
