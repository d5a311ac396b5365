// Stand-in for the vendor SmartPOS SDK cash drawer (com.fenravel.smartpos.sdk.cashdrawer), not in the first
// commit: only the members the app calls. Pulses the built-in drawer's power node when it exists.
package com.fenravel.smartpos.sdk.cashdrawer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CashDrawer {
    private static final File DRAWER_NODE = new File("/dev/cashbox_io");

    private CashDrawer() {
    }

    public static void open() {
        if (!DRAWER_NODE.exists()) {
            return;
        }
        try {
            write("1");
            Thread.sleep(100L);
            write("0");
        } catch (IOException | InterruptedException ignored) {
            // The drawer simply stays closed.
        }
    }

    private static void write(String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(DRAWER_NODE)) {
            output.write(value.getBytes());
        }
    }
}
