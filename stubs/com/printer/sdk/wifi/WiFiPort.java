// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: only the members the app calls.
package com.printer.sdk.wifi;

import com.printer.sdk.StreamPrinterPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP printer link (raw port 9100 by default). */
public class WiFiPort extends StreamPrinterPort {
    public String address;
    public int port = 9100;
    private Socket socket;

    @Override
    public synchronized boolean open() {
        close();
        try {
            Socket created = new Socket();
            created.connect(new InetSocketAddress(address, port), 5000);
            created.setSoTimeout(5000);
            socket = created;
            mOutputStream = created.getOutputStream();
            notifyState(101);
            return true;
        } catch (IOException | IllegalArgumentException e) {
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
