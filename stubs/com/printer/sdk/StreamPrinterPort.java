// Stand-in for the label-printer SDK (com.printer.sdk), not served by the registry: shared stream code of the ports.
package com.printer.sdk;

import java.io.IOException;
import java.io.OutputStream;

public abstract class StreamPrinterPort extends BasePrinterPort {
    protected OutputStream mOutputStream;

    @Override
    public int write(byte[] data) {
        OutputStream output = mOutputStream;
        if (output == null || data == null) {
            return -1;
        }
        try {
            output.write(data);
            output.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }
}
