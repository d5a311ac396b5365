// Stand-in for the vendor SmartPOS SDK serial port (com.fenravel.smartpos.sdk.serialport), not in the first
// commit: only the members the app calls. The device node is opened as a file.
package com.fenravel.smartpos.sdk.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
    public FileInputStream mFileInputStream;
    public FileOutputStream mFileOutputStream;

    public SerialPort(File device) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no access to " + device);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public void close() throws IOException {
        try {
            if (mFileInputStream != null) {
                mFileInputStream.close();
            }
        } finally {
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
            }
        }
    }
}
